map 56 720
ground 130 200
player 40 165
music 0
troops 2
自动触发 0 cutscene 第一章^^城外^敌军拦住了去路
自动触发 0 popup 方向键移动，5键攻击
坐标触发 150 actor 红兵 0 150 joinR
自动触发 0 actor 蓝兵 0 180 joinL
自动触发 0 actor 刀兵 0 165 joinR
人数触发 ALL_DEAD say 阿杰 前面有火堆，过去看看。
自动触发 0 actor 火 408 168
行列触发 25 10 say 阿杰 火堆后面好像有人！
自动触发 0 actor JA 640 165 STAND 火
时间触发 30 popup 打倒JA
人数触发 ALL_DEAD actor 门 700 160
精灵触发 门 state GAME_SAVE s/1.s
