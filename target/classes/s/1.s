map 57 480
ground 130 200
player 40 165
music 0
troops 3
自动触发 0 cutscene 第二章^^敌营深处
自动触发 0 lock 1
自动触发 0 actor 雷 200 165 SPT_LIE_STILL
时间触发 20 act 雷 STANDUP
时间触发 10 lock 0
自动触发 0 say 雷将军 想过去？先打倒我！
坐标触发 100 actor 红兵 0 150 joinL
人数触发 ALL_DEAD say 阿杰 伙伴们，我来了！
自动触发 0 state GAME_END
