/*
 * Runs each screen of the game, from the logo, sound prompt and title menu through play, pause,
 * menus, dialog, loading and cutscenes. The constructor loads the startup resources and texts and
 * registers named constants for scripts. drawScreen is called once per frame. It draws an optional
 * top banner, then dispatches on GameEngine.state to draw that screen and act on keyAction, then
 * draws an optional bottom keypad image. setState does the loading and freeing needed when a state
 * is entered. The pointer handlers turn touches on the keypad image into key codes. keyPressed
 * normalizes each code into keyAction, which drawScreen reads on a later frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏帧画布
 */
public final class GameCanvas extends GameEngine
{	
	/**
	 * 游戏帧画布
	 */
	public GameCanvas()
	{
		// Full-screen mode is set before anything is drawn; the drawing code below works in fixed
		// 240 by 320 coordinates.
		setFullScreenMode( true );

		// Resource 0 is loaded up front because state 0 draws image 0 from the very first frame.
		GameEngine.loadResource( 0 );
		loadCommonData();
		// The texts are later read by fixed index: 2 and 3 for the sound states, 7 for pause, 13
		// to 15 for the in-game menu, 19 for loading, and 25 and 26 for help and about.
		GameEngine.texts = GameEngine.readLines( "/res/l_ch.txt" , 2 );

		// 注册脚本中使用的常量
		setValue( "GAME_SAVE" , "20" );
		setValue( "GAME_END" , "19" );
		setValue( "joinL" , "2312" );
		setValue( "joinR" , "2313" );

		// Trigger kinds are numbered 0 to 5 in the order listed.
		setValue( "自动触发" , "0" );
		setValue( "坐标触发" , "1" );
		setValue( "行列触发" , "2" );
		setValue( "时间触发" , "3" );
		setValue( "精灵触发" , "4" );
		setValue( "人数触发" , "5" );
				
		setValue( "ROLL" , "7" );
		setValue( "DEAD" , "3840" );
		setValue( "STAND" , "0" );
				
		setValue( "红兵" , "4" );
		setValue( "蓝兵" , "5" );
		setValue( "刀兵" , "6" );
		
		setValue( "门" , "21" );
		setValue( "JA", "7" );
		setValue( "火", "22" );

		setValue( "雷", "1" );
		setValue( "艾", "8" );
		setValue( "CAI", "9" );
		setValue( "JIN", "10" );
		// Several names share a value: 雷 and LEI are both 1, 艾特殊撞击 and 门被撞击 are both 533, and JA
		// and ROLL are both 7. A script using either name of a pair gets the same number.
		setValue( "LEI", "1" );

		setValue( "艾特殊撞击","533");
		setValue( "艾特殊跳" ,"534"  );
		setValue( "门被撞击" ,"533"  );
		setValue( "躲闪" ,"2560"  );
		setValue( "ATT" ,"512"  );

		setValue( "ACT_FOOT0" ,"16"  );
		setValue( "ACT_FOOT2" ,"21"  );
		setValue( "ACT_艾撞击" ,"2"  );

		setValue( "SPT_LIE_STILL" ,"1794"  );
		// The string is built from enemyCount as it stands when the constructor runs; a later
		// change to enemyCount does not update this registered value.
		setValue( "ALL_DEAD" ,   ""+enemyCount     );
		setValue( "STANDUP" ,"2048"  );

		setValue( "JA_ACT_ATT" ,"3"  );
		setValue( "躲闪2" ,"2561"  );
		setValue( "MM" ,"11"  );
	}
	
	/**
	 * 清空帮助与关于文本
	 */
	private void clearTextLists()
	{
		// The help and about arrays are dropped so they can be collected; setState rebuilds them
		// on entry to state 7 or 8.
		helpLines = null;
		aboutLines = null;
		scrollY = 0;
	}
	
	/**
	 * 清空对话数据
	 */
	private void clearDialog()
	{
		// dialogIndex is reset to 0 so the next dialog starts on its first page.
		dialogLines = null;
		dialogIndex = 0;
	}
			
	/**
	 * 帧画布绘图
	 */
	public final void drawScreen(Graphics g)
	{
		// The banner is loaded once and cached. Translating by its height shifts everything drawn
		// in this frame below it; the translation is undone before the bottom image is drawn.
		if (showBackdrop) {
			if (topImage == null) {
				topImage = GameEngine.createImage("bt.png");
			}
			g.drawImage(topImage, 0, 0, 0);
			g.translate(0, topImage.getHeight());
		}

        // 根据游戏状态绘制屏幕
		switch ( GameEngine.state )
		{
		// Logo screen. Image 0 holds three regions stacked vertically, at y 0 with height 142, y
		// 142 with height 64, and y 206 with height 138, shown in that order.
		case 0:
		{
			GameEngine.clearScreen( g , 0xFFFFFF ) ;
			Image logoImage = GameEngine.getImage( 0 ) ;
	    	int logoWidth = logoImage.getWidth();
	    	// animFrame counts drawn frames: 0 to 19 show the first region, 20 to 39 the second,
	    	// and 40 to 60 the third.
	    	if ( animFrame < 20 )
			{
				GameEngine.drawImageRegion( g , logoImage, 0, 0, logoWidth, 142, 0, 120, 160, 3 ) ;
			} else
				if ( animFrame < 40 )
				{
					GameEngine.drawImageRegion( g , logoImage, 0, 142, logoWidth, 64, 0, 120, 160, 3 ) ;
				} else
				{
					GameEngine.drawImageRegion( g , logoImage, 0, 206, logoWidth, 138, 0, 120, 160, 3 ) ;
				}
			
			animFrame++;
						
			// animFrame passes 60 only after it has been incremented to 61, so the logo shows for
			// 61 frames before state 1 is entered.
			if ( animFrame > 60 )
			{
				animFrame = 0;
				changeState( 1 , true );
			}

			break ;
		}
		// Sound prompt. Select or the left soft key turns sound on, and back or the right soft key
		// turns it off; both choices lead to the title menu in state 2.
		case 1:
			showBackdrop = false;
				
			GameEngine.clearScreen( g , 0 ) ;

			GameEngine.drawPanel(g, 120, 104, 240, GameEngine.lineHeight + 4, null, GameEngine.panelFrame, true, 8, 8, 3);
						
			g.setColor( 0xFFFFFF ) ;
				GameEngine.drawText( g , GameEngine.texts[ 2 ] , 120 , 104 , 3 ) ;
			
			drawSoftKeys( g, 12, GameEngine.getImage( 1 ) ) ;
			processKey( keyAction ) ;
				if ( GameEngine.isSelectKey( keyAction ) || isLeftSoftPressed() )
				{
					GameEngine.soundSetting = 1 ;
					changeState( 2 , false ) ;
				} else
					if ( GameEngine.isBackKey( keyAction ) || isRightSoftPressed() )
					{
						GameEngine.soundSetting = 0 ;
						changeState( 2 , false ) ;
					}
			
			break;
		// Title menu; drawSplash draws the menu and also handles its input.
		case 2:
			showBackdrop = false;
			GameEngine.clearScreen( g , 0 );
			drawSplash(g);
			drawSoftKeys( g , 1 , GameEngine.getImage( 1 ) ) ;
			break ;
		// Gameplay. Script, actors, effects and camera are updated before anything is drawn, so
		// this frame is drawn from the updated positions.
		case 3:
		{
			showBackdrop = true;

            // 更新游戏数据
			updateScript() ;
			updateActors() ;
			updateEffects() ;
			updateCamera() ;
						
			prepareActor( player ) ;
            // The player is always placed first in visible. Troop-type actors count against
            // maxTroops and, once the limit is reached, are neither prepared nor drawn this frame.
            // For example, with maxTroops 3 and five troops, only the first three troops in actor
            // order appear.
            int troops = 0 ;
			SpriteList visible = new SpriteList() ;
			visible.add( player ) ;
			for ( int i = 1; i < getActorCount() ; i++ )
			{
				Actor actor = getActor(i) ;
				if ( GameEngine.isTroopType(actor.type) )
				{
					// 兵种精灵受同屏数量限制
					if ( troops < maxTroops )
					{
						prepareActor( actor ) ;
						visible.add( actor ) ;
						troops++ ;
					}
				} else
				{
					prepareActor( actor ) ;
					visible.add( actor ) ;
				}
			}
			updateView() ;
			drawMap( g ) ;

			// depths holds each actor's sort key, z shifted left by its depthShift. values holds
			// its index in visible, so after sorting values[i] gives the i-th actor to draw.
			int size = visible.size ;
			int[] depths = new int[ size ] ;
			int[] values = new int[ size ] ;
			for ( int i = 0; i < size ; i++ )
			{
				Actor actor = ( Actor )visible.get( i ) ;
				depths[ i ] = actor.z << actor.depthShift ;
				values[ i ] = i ;
			}
			// Adding 1 to the player's key breaks ties with an actor that has the same key, so the
			// player's draw order against it is fixed rather than left to the sort.
			depths[0]=depths[0]+1;
			// 根据深度值对精灵排序
			sortByDepth(depths, values);
						
			for ( int i = 0; i < size ; i++ )
			{
				Actor actor = ( Actor )visible.get( values[ i ] );
				
				switch ( actor.type )
				{
				// Type 0 draws a shadow at ground position z, then the sprite offset by half its
				// height, and mirrors it when bit 0 of flags is set.
				case 0:
					if ( ! actor.noShadow )
					{
						g.setColor( 0x2E2E2E ) ;
						g.fillRoundRect( actor.x - ( actor.width >> 1 ) - GameEngine.cameraX , actor.z - ( actor.height >> 1 ) - GameEngine.cameraY , actor.width , actor.height , 8 , 8 ) ;
					}

					// 闪烁时隔帧不绘制
					if ( blinking && blinkCount-- % 3 == 0 )
					{
						// The condition is only evaluated while blinking, so blinkCount drops by
						// one per frame and the sprite is skipped when the value before the
						// decrement is a multiple of 3. Blinking stops on a skipped frame once the
						// count is at or below 0 and the game is not paused. Example from 6: 6
						// skip, 5 draw, 4 draw, 3 skip, 2 draw, 1 draw, 0 skip, then blinking ends
						// and the count is 0.
						if ( ! GameEngine.isPaused() && blinkCount <= 0 )
						{
							blinking = ! blinking ;
							blinkCount = 0;
						}
					} else
					{
						drawActor( g , actor , actor.x - GameEngine.cameraX , actor.y + ( actor.height >> 1 ) - GameEngine.cameraY , false , ( actor.flags & 1 ) != 0 , false ) ;
					}
					// The rider uses the mount's x and flip flag with its own y plus 15.
					// finishHandled is set the first time the rider is seen as finished, so it
					// changes at most once.
					if ( actor.rider != null )
					{
						drawActor( g , actor.rider , actor.x - GameEngine.cameraX , actor.rider.y + 15 - GameEngine.cameraY , false , ( actor.flags & 1 ) != 0 , false ) ;
												
						if ( actor.rider.finished && ! actor.rider.finishHandled )
						{
							actor.rider.finishHandled = true ;
						}
					}
																		
					break ;
				// Type 40 has no shadow and is placed by half of its current animation frame
				// height instead of the actor's height.
				case 40:
					drawActor( g , actor , actor.x - GameEngine.cameraX , actor.y - ( actor.animation.frameHeight >> 1 ) - GameEngine.cameraY , false , ( actor.flags & 1 ) != 0 , false ) ;
					break ;
				default:
					if ( actor == null )
					{
						break ;
					}
					if ( ! actor.noShadow )
					{
						g.setColor( 0x2E2E2E ) ;
						g.fillRoundRect( actor.x - ( actor.width >> 1 ) - GameEngine.cameraX , actor.z - ( actor.height >> 1 ) - GameEngine.cameraY , actor.width , actor.height , 8 , 8 ) ;
					}
                    drawActor( g , actor , actor.x - GameEngine.cameraX , actor.y + ( actor.height >> 1 ) - GameEngine.cameraY , false , ( actor.flags & 1 ) != 0 , false ) ;
					if ( actor.rider != null )
					{
						drawActor( g , actor.rider , actor.x - GameEngine.cameraX , actor.rider.y + 15 - GameEngine.cameraY , false , ( actor.flags & 1 ) != 0 , false ) ;
						
						if ( actor.rider.finished && ! actor.rider.finishHandled )
						{
							actor.rider.finishHandled = true ;
						}
					}
					break ;
				}
			}
			
			// 208 serves as the bottom edge of the play area; the status bar sits one image-25
			// height above it.
			drawActorStatus( g , player , 0 , 208 - GameEngine.getImage( 25 ).getHeight() ) ;

			// 绘制资源
			GameEngine.drawDigits( GameEngine.getImage( 3 ) , Integer.toString( money ) , 2 , 10, 0 , g , GameEngine.getImage( 3 ).getHeight() , GameEngine.getImage( 3 ).getHeight() , 1 , 6 ) ;

			// 绘制资源变化
			if ( rewardActor != null )
			{
				// Both sizes use image 38's height, so the icon cell is square.
				int w = GameEngine.getImageHeight( 38 ) ;
				int h = GameEngine.getImageHeight( 38 ) ;
								
				// For action category 15 the icon and its status are skipped on every third frame,
				// giving a blink; any other category is drawn on every frame.
				if ( GameEngine.actionCategory( rewardActor.action ) != 15 || rewardTimer % 3 != 0 )
				{
					GameEngine.drawFrame( rewardActor.iconFrame , GameEngine.getImage( 38 ) , 174 , 5 , 0 , g , w , h ) ;
					GameEngine.drawBox( g , 173 , 4 , w + 2 , h + 2 , 0xFFFFFF , false , 0 ) ;
					
					drawActorStatus( g , rewardActor , 174 + w + 4 , ( 5 + h ) - 5 ) ;
				}
				
				// The test uses the value before the increment, so the reward shows for timer
				// values 0 to 31, which is 32 frames, and is cleared when the value compared is
				// 31.
				if ( rewardTimer++ > 30 )
				{
					rewardActor = null;
					rewardTimer = 0;
				}
			}
			
			// 绘制 飘字
			drawFloatingTexts( g ) ;
			drawEffects( g ) ;
						
			// The dialog box takes the bottom three text lines of the play area.
			drawDialog( g , 0 , 208 - 3 * GameEngine.lineHeight ) ;
			drawHud( g ) ;
						
			break ;
		}
		// Sound settings screen. The label is gray with texts[3] when sound is off and white with
		// texts[2] when it is on. Codes 6 and 7 are the soft-key values that keyPressed
		// normalizes.
		case 5:
		{
			showBackdrop = false;
				
			GameEngine.clearScreen( g , 0 ) ;

			GameEngine.drawPanel(g, 120, 104, 240, GameEngine.lineHeight + 4, null, GameEngine.panelFrame, true, 8, 8, 3);
						
			g.setColor( 0x999999 ) ;

				String soundText = GameEngine.texts[3];
				if(GameEngine.soundSetting == 1)
				{
					g.setColor( 0xFFFFFF ) ;
					soundText=GameEngine.texts[2];
				}
				GameEngine.drawText( g , soundText , 120 , 104 , 3 ) ;
			
			drawSoftKeys( g, 3, GameEngine.getImage( 1 ) ) ;
            // 检测屏幕触屏按钮点击状态
				if ( GameEngine.isSelectKey( keyAction ) || keyAction == 6 || isLeftSoftPressed() )
				{
					// XOR flips soundSetting between 0 and 1.
					GameEngine.soundSetting ^= 1;
					clearKeys();
				} else if ( keyAction == 7 || isRightSoftPressed() ) {
					menuIndex = 0 ;
					setGameState( 2 ) ;
					clearKeys() ;
				}
			
			break ;
		}
		// Info screen; drawInfo uses images 53 to 55, which setState loads on entry to state 6.
		case 6:
			showBackdrop = false;
			GameEngine.clearScreen( g , 1464650 ) ;
			drawInfo( g , GameEngine.getImage( 55 ) , GameEngine.getImage( 54 ) , GameEngine.getImage( 53 ) , 0xFF0000 ) ;
			drawSoftKeys( g , 2 , GameEngine.getImage( 1 ) ) ;
			handleInfoKey( keyAction ) ;
			break ;
		// Help and about share this code; only the array of lines differs.
		case 7:
		case 8:
		{
			showBackdrop = false;
				
			String[] menu = helpLines ;
			if ( GameEngine.state == 8 )
			{
				menu = aboutLines ;
			}
						
			g.setClip( 0 , 0 , 240 , 320 ) ;
				
			// The extra line in contentHeight leaves a blank row at the end. Example: 30 lines
			// with lineHeight 20 gives contentHeight 620 and thumbHeight 102080 / 620 = 164.
			int contentHeight = ( menu.length + 1 ) * GameEngine.lineHeight ;
			int thumbHeight = 320 * 319 / contentHeight ;
			
			int height = 319 ;
			int y = 0 ;

			// 绘制背景
			GameEngine.clearScreen( g , 0 ) ;
			g.setColor( 0xFFFFFF ) ;
			for ( int i = 0; i < menu.length ; i++ )
			{
				// scrollY is 0 or negative, so adding it moves the lines up as the view scrolls
				// down.
				g.drawString( menu[ i ] , 0 , y + scrollY + i * GameEngine.lineHeight , 0 ) ;
			}

			// 绘制滚动条
			if ( menu.length * GameEngine.lineHeight > height )
			{
				// The scrollbar appears only when the text is taller than the 319-pixel view.
				g.setColor( 0xFF0000 ) ;
				g.fillRect( 238 , y , 1 , height + 1 ) ;
				g.setColor( 255 ) ;
				// The thumb offset is the scrolled fraction of contentHeight applied to the bar
				// height. A blue bar is drawn half a thumb lower, then the yellow thumb is drawn
				// at the true offset.
				g.fillRect( 238 , y + height * -scrollY / contentHeight + ( thumbHeight >> 1 ) , 1 , thumbHeight ) ;
				g.setColor( 0xFFFF00 ) ;
				g.fillRect( 238 , y + height * -scrollY / contentHeight , 1 , thumbHeight ) ;
			}
			
			g.setClip( 0 , 0 , 240 , 320 ) ;
				drawSoftKeys( g , 2 , GameEngine.getImage( 1 ) ) ;
				// The right soft key is turned into code 7 so it takes the same exit path as the
				// back key below.
				if ( isRightSoftPressed() )
					keyAction = 7 ;
			
			switch ( keyAction )
			{
			// Code 1 scrolls toward the top; a step that would make scrollY positive is undone, so
			// 0 is the upper limit.
			case 1:
				scrollY += GameEngine.lineHeight ;
				if ( scrollY > y )
					scrollY -= GameEngine.lineHeight ;
				break ;
			// Code 2 scrolls down; a step past contentHeight minus 319 is undone. Example:
			// contentHeight 620 allows 301, so with lineHeight 20 scrollY stops at -300.
			case 2:
				scrollY -= GameEngine.lineHeight ;
				if ( Math.abs( scrollY ) > contentHeight - height )
					scrollY += GameEngine.lineHeight ;
				break ;
			case 7:
				clearTextLists();
				setGameState( 2 ) ;
								
				clearKeys() ;
				break ;
			}
						
			break;
		}
		// Pause screen; keyPressed resumes to savedState when the menu or back key is pressed.
		case 9:
			showBackdrop = false;
			GameEngine.clearScreen(g,0);

			GameEngine.drawPanel(g, 120, 104, 240, GameEngine.lineHeight + 4, null, GameEngine.panelFrame, true, 8, 8, 3);

			g.setColor( 0xFFFFFF );
				GameEngine.drawText(g,GameEngine.texts[7],120,104,3);
						
			drawSoftKeys(g,3,GameEngine.getImage( 1 ) );
				
			break ;
		// In-game menu, unless exitPrompt is set, in which case the exit confirmation below is
		// shown instead.
		case 10:
			showBackdrop = false;
				
			GameEngine.clearScreen( g , 0 ) ;

			if(!GameEngine.exitPrompt)
			{
				// The second item is whichever sound label matches the current setting.
				String[] menuItems = { GameEngine.texts[13] , GameEngine.soundSetting == 1?GameEngine.texts[2]:GameEngine.texts[3] , GameEngine.texts[14] , GameEngine.texts[15] } ;
				
				int height1 = menuItems.length * GameEngine.lineHeight ;
				// Subtraction binds tighter than the shift, so this is (320 - height1) / 2, which
				// centres the list vertically.
				int y1 = 320 - height1 >> 1 ;
				
				GameEngine.drawPanel( g , 120 , y1 , 240 , height1 + 8 , null , GameEngine.panelFrame , true , 8 , 8 , 17 ) ;
				
				g.setColor( 0xFFFFFF ) ;
				
				for ( int i = 0; i < menuItems.length ; i++ )
				{
					// The test compares references; the sound item is the same object as texts[3]
					// when sound is off, so only that item is drawn gray.
					if ( menuItems[ i ] == GameEngine.texts[3] )
					{
						g.setColor( 0x999999 ) ;
					} else
					{
						g.setColor( 0xFFFFFF ) ;
					}
					
					// As with y1, the item is centred horizontally: (240 - width) / 2.
					int x = 240 - GameEngine.textWidth(menuItems[i]) >> 1 ;
					int itemY = y1 + GameEngine.lineHeight * i + 4 ;
					GameEngine.drawText( g , menuItems[i] , x , itemY , 0 ) ;
					
					// A touch on an item selects it and sets keyAction to 5 before the key checks
					// below run in this same frame.
					if ( isTouched( x , itemY , 240 , GameEngine.lineHeight ) )
					{
						menuIndex = i ;
						keyAction = 5 ;
					}
														
					if ( i == menuIndex )
						drawCursor( g , GameEngine.getImage( 1 ) , x - GameEngine.getImage( 1 ).getHeight() + 2 - tick % 4 , y1 - 4 + menuIndex * GameEngine.lineHeight + ( GameEngine.lineHeight >> 1 ) , 0 ) ;
				}

				drawSoftKeys( g , 3,  GameEngine.getImage( 1 ) ) ;

				moveSelection( keyAction , menuItems.length - 1 , 1 ) ;
				
				// Back returns to play by assigning the state directly rather than going through
				// setGameState or changeState.
				if ( GameEngine.isBackKey( keyAction ) )
				{
					GameEngine.state = 3 ;
					clearKeys() ;
				} else
					if ( GameEngine.isSelectKey( keyAction ) )
					{
						switch ( menuIndex )
						{
						case 0:
							GameEngine.state = 3 ;
							clearKeys() ;
							break ;
						case 1:
							// Only the values 0 and 1 are toggled; any other soundSetting is left
							// unchanged.
							if(GameEngine.soundSetting == 1)
							{
								GameEngine.soundSetting = 0;
							}
							else if(GameEngine.soundSetting == 0)
							{
								GameEngine.soundSetting = 1;
							}

							break ;
						case 2:
							changeState( 2 , false ) ;
							break ;
						case 3:
							GameEngine.exitPrompt = true;
							break ;
						}
						// keyAction is cleared so the same selection is not handled again on the
						// next frame.
						keyAction = 0 ;
					}
					
				// This break ends the case, so the exit confirmation is drawn only when exitPrompt
				// is set.
				break ;
			}

			// 退出确认
			GameEngine.clearScreen( g , 0 ) ;
			// Exit confirmation. The menu key or left soft key exits; any other nonzero key clears
			// exitPrompt and returns to the menu.
			GameEngine.drawPanel(g, 120, 104, 240, GameEngine.lineHeight + 4, null, GameEngine.panelFrame, true, 8, 8, 3);
				
			g.setColor( 0xFFFFFF ) ;
				
				GameEngine.drawText(g,GameEngine.texts[15],120,104,3);
				
			drawSoftKeys( g , 9 ,  GameEngine.getImage( 1 ) ) ;
            // 检测屏幕触屏按钮点击状态
			if ( GameEngine.isMenuKey( keyAction ) || isLeftSoftPressed() )
			{
				//执行退出游戏
				GameEngine.exitPrompt =false;
				keyAction=0;
    			Mi.instance.exit();

			} else if (keyAction != 0 )
			{
				GameEngine.exitPrompt =false;
			} 
			break ;
		// Intro dialog of two pages. Each page shows two portraits and waits until dialogActive
		// turns false before it advances.
		case 11:
		{
			showBackdrop = true;
			GameEngine.clearScreen( g , 0 ) ;
			GameEngine.drawBox( g , 0 , 0 , 240 , 100 , 6250335 , true , 0 ) ;
			GameEngine.drawBox( g , 0 , 100 , 240 , 108 , 3684408 , true , 0 ) ;

			// 人物图按4帧横向排列
			int faceWidth = GameEngine.getImageWidth( 50 ) >> 2 ;
			// Image 50 holds four portraits side by side, so each frame is a quarter of its width.
			// Page 0 shows frames 1 and 2, and page 1 shows frames 0 and 3.
			int faceHeight = GameEngine.getImageHeight( 50 ) ;
			int boxHeight = 3 * GameEngine.lineHeight ;
			int boxY = 208 - boxHeight ;
			int faceY = boxY - faceHeight ;
			GameEngine.drawBox( g , 0 , boxY , 240 , 208 - boxY , 0 , true , 0 ) ;
			GameEngine.drawImageAnchored( g , GameEngine.getImage( 51 ) , 40 , faceY - GameEngine.getImageHeight( 51 ) + 20 , 0 , 0 ) ;
			switch ( dialogIndex )
			{
			case 0:
				GameEngine.drawFrame( 1 , GameEngine.getImage( 50 ) , 24 , faceY , 0 , g , faceWidth , faceHeight ) ;
				GameEngine.drawFrame( 2 , GameEngine.getImage( 50 ) , faceWidth + 16 + 24 , faceY , 0 , g , faceWidth , faceHeight ) ;
				drawDialog( g , 0 , boxY ) ;
				handleDialogKey( keyAction ) ;
				if ( !dialogActive )
				{
					// Moving to page 1 reads dialogLines[1], so resource 52 must supply at least
					// two lines.
					dialogIndex++ ;
					showDialog( "" , dialogLines[ dialogIndex ] , 236 ) ;
				}
				break ;
			case 1:
				GameEngine.drawFrame( 0 , GameEngine.getImage( 50 ) , 24 , faceY , 0 , g , faceWidth , faceHeight ) ;
				GameEngine.drawFrame( 3 , GameEngine.getImage( 50 ) , faceWidth + 16 + 24 , faceY , 0 , g , faceWidth , faceHeight ) ;
				drawDialog( g , 0 , boxY ) ;
				handleDialogKey( keyAction ) ;
				if ( !dialogActive )
				{
					dialogIndex++ ;
					// After the last page the dialog data is dropped and play starts in state 3.
					clearDialog() ;
					changeState( 3 , false ) ;
				}
				break ;
			}
			break ;
		}
		// Image 49 is shown until any key arrives, then the title menu is entered.
		case 18:
			showBackdrop =true;
			GameEngine.clearScreen( g , 0 ) ;
			GameEngine.drawImageAnchored( g , GameEngine.getImage( 49 ) , 120 , 104 , 0 , 3 );
						
			if ( keyAction != 0 )
			{
				changeState( 2 , false ) ;
			} 
			break;
		// Image 48 is shown, and any nonzero key, including the menu key, leads to the info screen
		// in state 6.
		case 19:
			showBackdrop =true;
			GameEngine.clearScreen( g , 0 ) ;
			GameEngine.drawImageAnchored( g , GameEngine.getImage( 48 ) , 120 , 104 , 0 , 3 );
			drawSoftKeys( g , 1 , GameEngine.getImage( 1 ) ) ;
			if ( GameEngine.isMenuKey( keyAction ) )
			{
				changeState( 6 , true ) ;
			} 
			else if ( keyAction != 0 )
			{
				changeState( 6 , true ) ;
			}
						
			break;
		// Loading screen driven by loadingTick.
		case 20:
			GameEngine.clearScreen( g , 0 ) ;
			
			showBackdrop = false;
						
			// On tick 0 the text is set, on tick 2 the level data is loaded, and on the first tick
			// above 30 play starts. The panel is still drawn on that last frame.
			if ( loadingTick == 0 )
			{
				loadingText = GameEngine.texts[19] ;
			} else
				if ( loadingTick == 2 )
				{
					loadLevelData() ;
				} else
					if ( loadingTick > 30 )
					{
						GameEngine.clearScreen( g , 0 ) ;
						loadingTick = 0 ;
						setGameState( 3 ) ;
						startLevel() ;
					}
			loadingTick++ ;
						
			GameEngine.drawPanel(g, 120, 104, 240, GameEngine.lineHeight + 4, null, GameEngine.panelFrame, true, 8, 8, 3);

			g.setColor( 0xFFFFFF ) ;
				GameEngine.drawText( g , loadingText,120,104, 3 ) ;
						
			break;
		case 21:
			showBackdrop = false;
			
            // The cutscene content is built on its first frame only.
            if ( cutscene.content == null )
			{
				cutscene.build() ;
			}
						
			drawCutscene( g ) ;
			
			// When playback ends, the cutscene object is dropped, so a later cutscene needs a new
			// one.
			if ( !cutscenePlaying )
			{
				setGameState( nextState ) ;

                // Music 0 is passed -1 and any other track is passed 1.
                GameEngine.playMusic( GameEngine.musicIndex , GameEngine.musicIndex == 0 ? -1 : 1 ) ;

				cutscene = null ;
			}
			break ;
		} // end switch

		g.setColor( 0xFF0000 ) ;
		
		// The bottom image is drawn in untranslated screen coordinates, aligned to the 320-pixel
		// bottom edge.
		if (showBackdrop) {
			if (bottomImage == null) {
				bottomImage = GameEngine.createImage("bb.png");
			}
			// Subtracting the current translate Y resets the translation to 0, undoing the banner
			// offset.
			g.translate(0, -g.getTranslateY());
			g.drawImage(bottomImage, 0, 320 - bottomImage.getHeight(), 0);
		}
		// keypadImage is non-null only on screens that show the backdrop; both pointer handlers
		// ignore the keypad while it is null.
		keypadImage = showBackdrop ? bottomImage : null;
	}
			
	/**
	 * 设置游戏状态
	 * 
	 * @param t 游戏状态类型
	 */
	public final void setState( int t )
	{
		// Performs the entry work for a state: freeing memory, loading resources or building text.
		switch ( t )
		{
		case 1:
            GameEngine.freeImages() ;
			break ;
        // Title menu entry. Images and data are freed with a collection between steps, the player
        // reference is dropped, and resetGame loads the title art.
        case 2:
            collectGarbage() ;
            reloadRequired = true ;
            player = null ;
			
            GameEngine.freeImages() ;
            collectGarbage() ;
            GameEngine.freeData() ;
            collectGarbage() ;

			resetGame();
					
			menuIndex = 0 ;
            
			showBackdrop = true;
			break ;
		// New game. Money is zeroed and the first level file is loaded.
		case 3:
            GameEngine.freeImages() ;
			reloadRequired = true ;
                        
			money = 0 ;
            loadLevel( readFile( "s/0.s" ) ) ;
            initLevel() ;

			// updateScript is called repeatedly, within this call, until loadStep equals 5; this
			// loop has no other exit.
			while(GameEngine.loadStep != 5){
				updateScript();
			}

			break ;
		// Continue. Save slot 1 holds the level file as string 0, money as int 1 and player health
		// as int 2.
		case 4:
            GameEngine.freeData() ;
			GameEngine.freeImages() ;
						
			// 读取存档
			SpriteList record = readRecord( 1 ) ;
			levelFile = record.getString( 0 ) ;

			money = record.getInt( 1 ) ;
					
            collectGarbage() ;
            loadLevel( readFile( levelFile ) ) ;
            initLevel() ;

			while(GameEngine.loadStep != 5){
				updateScript();
			}
					
			collectGarbage() ;
			// Health is restored only after the load loop, once player refers to the loaded
			// level's player.
			player.health = record.getInt( 2 ) ;
			levelFile = null ;
			
			break ;
		// Loads the three images that drawInfo uses in state 6.
		case 6:
			GameEngine.loadResource( 53 ) ;
			GameEngine.loadResource( 54 ) ;
			collectGarbage() ;
			GameEngine.loadResource( 55 ) ;
			prepareInfo() ;
			collectGarbage() ;
			break ;
		// The text is wrapped at 235 pixels, with '^' as the separator, and copied into an array
		// for state 7; state 8 does the same with texts[26].
		case 7:
			SpriteList helpList = GameEngine.wrapText( GameEngine.texts[25] , GameEngine.font , 235 , '^' );
			helpLines = new String[helpList.size];
			helpList.copyInto(helpLines);
			scrollY = 0;
			break;
		case 8:
			SpriteList aboutList = GameEngine.wrapText( GameEngine.texts[26] , GameEngine.font , 235 , '^' );
			aboutLines = new String[aboutList.size];
			aboutList.copyInto(aboutLines);
			scrollY = 0;
			break;
		// The intro dialog needs images 50 and 51 and the line array from resource 52; the first
		// line is shown at once.
		case 11:
			dialogIndex = 0 ;
			GameEngine.loadResource( 50 ) ;
			GameEngine.loadResource( 51 ) ;
			GameEngine.loadResource( 52 ) ;
									
			collectGarbage() ;
									
			dialogLines = ( String[] )GameEngine.getResourceData( 52 ) ;
											
			collectGarbage() ;
			
			showDialog( "" , dialogLines[ 0 ] , 236 ) ;

			break;
		// Loads image 48, which state 19 displays.
		case 19:
            GameEngine.freeImages() ;

            GameEngine.loadResource( 48 ) ;
			break ;
		default:
			break ;
			
		} // end switch
	}
			
	/**
	 * The keypad is a grid of 3 columns, each 80 wide, and 4 rows, each a quarter of the keypad
	 * image height, starting at y 214; each hit box is 28 high. The touch point is tested as a 1
	 * by 1 rectangle.
	 */
	public final void pointerReleased( int mousex , int mousey )
	{
		if ( keypadImage == null )
		{
			return ;
		}

		// 触屏按钮按 3 列 4 行排列
		for ( int i = 0; i < 12; i++ )
		{
			if ( GameEngine.rectsIntersect(mousex,mousey, 1, 1 , ( i % 3 * 80 ) , ( i / 3 * ( keypadImage.getHeight() / 4 ) ) + 208 + 6 , 80 , 28)
		    )
			{
				// Cells 0 to 8 map to KEY_NUM1 to KEY_NUM9, cell 9 to 7, cell 10 to KEY_NUM0, and
				// cell 11 to 6. Example: a touch at x 100 in row 1 is cell 4, which gives
				// KEY_NUM5.
				int s = Canvas.KEY_NUM1 + i;
                if(i == 9){
        			s = 7;
                }else if(i == 11){
                	s = 6;
                }else if(i == 10){
                	s = Canvas.KEY_NUM0;
                }
				keyReleased( s );
				return;
			}
			} 
	}

	public final void pointerPressed( int mousex , int mousey )
	{
		System.out.println( "x=" + mousex + " y=" + mousey );
		pointerX = mousex;
		pointerY = mousey;

	    if(keypadImage != null)
	    for ( int i = 0; i < 12; i++ )
	    {
	    	if ( GameEngine.rectsIntersect(mousex,mousey, 1, 1 , ( i % 3 * 80 ) , ( i / 3 * ( keypadImage.getHeight() / 4 ) ) + 208 + 6 , 80 , 28)
		    )
	    	{
			int s = Canvas.KEY_NUM1 + i;
            if(i == 9){
    			s = 7;
            }else if(i == 11){
            	s = 6;
            }else if(i == 10){
            	s = Canvas.KEY_NUM0;
            }
    				
	    		keyPressed( s );
    		    return;
	    	}
	    } 
	    // A touch outside the keypad, or any touch while keypadImage is null, still reaches
	    // keyPressed, with code 0.
	    keyPressed( 0 ) ;
    }

	/**
	 * Maps a raw key code to the internal codes. 1 to 4 are up, down, left and right; 5 to 7 are
	 * the soft and select keys. Digit codes are kept as they are.
	 */
	public final void keyPressed( int keyCode )
	{
		// Negative codes are folded to positive.
		currentKey = Math.abs(keyCode);

		int key = currentKey;

                try{
                	 // getGameAction is given the original code. It can throw for a code that is
                	 // not valid, such as the 0 sent by pointerPressed, and the exception is
                	 // ignored.
                	 int keyCodeGameAction = getGameAction(keyCode);
                  switch (keyCodeGameAction) {
                  case Canvas.UP:
                	  currentKey = 1;
                    break;
                  case Canvas.LEFT:
                	  currentKey = 3;
                    break;
                  case Canvas.RIGHT:
                	  currentKey = 4;
                    break;
                  case Canvas.DOWN:
                	  currentKey = 2;
                    break;
                 }
            } catch(Exception e) {
            }
		// 统一软键键值
		switch ( currentKey )
		{
		// 20, 22 and 21 are folded into 5, 6 and 7.
		case 5:
		case 20:
            currentKey = 5 ;
			break;
		case 6:
		case 22:
            currentKey = 6;
			break ;
		case 7:
		case 21:
            currentKey = 7;
			break ;
		}

		// While paused, only the menu or back key resumes; every other key is ignored. Music 0
		// restarts unless the state being resumed is the cutscene.
		if(GameEngine.state == 9){
			if(GameEngine.isMenuKey(currentKey) || GameEngine.isBackKey(currentKey)){
				if(GameEngine.musicIndex == 0 && GameEngine.savedState != 21)
				{
					GameEngine.playMusic( GameEngine.musicIndex , - 1 ) ;
				}
				
    			setGameState( GameEngine.savedState );
				if(GameEngine.savedState == 21)
					collectGarbage();
			}
			return;
		}
		else if ( inputLocked || cutscenePlaying )
		{
			// Input is dropped while locked or while a cutscene plays.
			currentKey = 0 ;
			return;
		}

		// 数字键保留原始键值
		switch ( key )
		{
		// The directions set from getGameAction are undone for 2, 4, 6 and 8, so those number keys
		// keep their own codes. The raw value kept in key is used for this check.
		case Canvas.KEY_NUM2:
            currentKey = Canvas.KEY_NUM2 ;
			break ;
		case Canvas.KEY_NUM4:
            currentKey = Canvas.KEY_NUM4 ;
			break ;
		case Canvas.KEY_NUM6:
            currentKey = Canvas.KEY_NUM6 ;
			break ;
		case Canvas.KEY_NUM8:
            currentKey = Canvas.KEY_NUM8 ;
			break ;
		}

		onKeyDown( currentKey ) ;
		
        // drawScreen acts on keyAction on its next frame; only gameplay also reacts here right
        // away.
        keyAction = currentKey ;
		switch ( GameEngine.state )
		{
		// An open dialog takes keys first, then a popup, then the player. Menu opens state 10, and
		// back pauses with savedState 3; both stop the music, and handleGameKey still receives the
		// key.
		case 3:
			if ( dialogActive )
			{
				handleDialogKey( keyAction ) ;
			} else
				if ( popup != null )
				{
					handleMenuKey( keyAction ) ;
				} else if ( player != null )
				{
					if ( GameEngine.isMenuKey( keyAction ) )
                    {
						setGameState( 10 );
                        GameEngine.stopMusic( 0 ) ;
                    } else
						if ( GameEngine.isBackKey( keyAction ) )
                        {
							setGameState( 9 );
							GameEngine.savedState = 3;
                            GameEngine.stopMusic( 0 ) ;
                        }
					handleGameKey(keyAction);
				}
			break;
		} 
	}

	/**
	 * Release clears currentKey but leaves keyAction as it is.
	 */
	public final void keyReleased( int keyCode )
	{
		currentKey = 0 ;

		// onKeyUp runs only while a key is recorded as held.
		if ( heldKey != 0 )
		{
			onKeyUp() ;
		}
		switch ( GameEngine.state )
		{
		case 3:
			if ( player != null )
			{
				// When the key is released, the player returns from action 1 or 2 to action 0.
				if ( player.action == 1 || player.action == 2 )
				{
					setAction( player , 0 ) ;
				}
			}
			break;
		}
	}
    
	/**
	 * The banner images are loaded the first time they are needed and then kept.
	 */
	public Image topImage, bottomImage;
	public Image keypadImage;

	/**
	 * Set on entry to states 7 and 8 and cleared by clearTextLists.
	 */
	public String[] helpLines;
	public String[] aboutLines;
	/**
	 * Scroll offset of the help and about text; it ranges from 0 down to about minus
	 * (contentHeight - 319).
	 */
	public int scrollY;

	public String[] dialogLines;

	/**
	 * logoY, logoSpeed and logoStage drive the title animation in drawSplash, and resetGame resets
	 * them.
	 */
	public int logoY;
	public int logoSpeed = 8;
	private int logoStage;

	/**
	 * Frame counter for the logo screen.
	 */
	public int animFrame;

    /**
     * Current page of the intro dialog, 0 or 1.
     */
    public int dialogIndex ;

	/**
	 * Set by each state's case in drawScreen and read at the end of the frame to draw the bottom
	 * image and set keypadImage.
	 */
	public boolean showBackdrop;

	/**
	 * Loads the title art used by drawSplash: background 40, menu frames 9, titles 41 and 42, and
	 * buttons 43 and 44.
	 */
	private void resetGame(){
		collectGarbage() ;
        GameEngine.loadResource( 40 ) ;
        GameEngine.loadResource( 9 ) ;
        GameEngine.loadResource( 41 ) ;
        GameEngine.loadResource( 42 ) ;
        GameEngine.loadResource( 43 ) ;
        GameEngine.loadResource( 44 ) ;
        collectGarbage();
                    
        GameEngine.getImageWidth( 41 ) ;
        // The animation state is reset so the title drop plays again each time the menu is
        // entered.
        logoY = 0 ;
        GameEngine.getImageWidth( 42 ) ;
        logoSpeed = 8 ;
        logoStage = 0 ;
                    
        collectGarbage();

	}
	
    /**
     * Called when the canvas is hidden.
     */
    public final void hideNotify()
	{
        // 保存当前正在播放的背景音乐
        if ( GameEngine.player != null )
        {
            GameEngine.stopMusic( GameEngine.musicIndex ) ;
        }
        
		// savedState is stored only when the game is not already paused, so a second hide does not
		// overwrite the state to resume with 9.
		if ( GameEngine.state != 9 )
		{
			GameEngine.savedState = GameEngine.state;
			GameEngine.state = 9;
		}
    }

	/**
	 * Draws the title menu. Stage 0 drops the title; stages 1 to 3 each last one frame and
	 * alternate images; stage 4 shows the menu and handles selection.
	 */
	private void drawSplash (Graphics g){
		int itemWidth = GameEngine.getImageWidth(9);
		int itemHeight = GameEngine.getImageHeight(9) / 7;
		// (240 - width) / 2 centres image 9.
		int bbX = 240 - GameEngine.getImageWidth(9) >> 1;
		// The buttons sit 16 pixels above the bottom of the screen.
		int bbY = 320 - GameEngine.getImageHeight(44) - 16;
		GameEngine.drawImageAnchored(g,GameEngine.getImage(40),0,0,0,0);
		// logoY grows by logoSpeed each frame until it passes titleHeight + 20, then settles at
		// titleHeight + 16. Example: titleHeight 60 and speed 8 go 8, 16, ..., 80, 88; 88 passes
		// 80, so logoY becomes 76.
		if (logoStage == 0) {
			// 标题下落动画
			int titleHeight = GameEngine.getImageHeight(41);
			GameEngine.drawImageAnchored(g,GameEngine.getImage(41),120,logoY - titleHeight,0,17);
			logoY += logoSpeed;
			// logoSpeed is increased here and reset to 8 only by resetGame.
			if (logoY > titleHeight + 20) {
				logoY = titleHeight + 16;
				logoSpeed += 1;
				logoStage = 1;
			}
		} else if (logoStage == 1) {
			// Stages 1 and 3 show images 42 and 44, and stage 2 shows 41 and 43, giving a
			// two-frame flash before the menu settles.
			int titleHeight = GameEngine.getImageHeight(41);
			GameEngine.drawImageAnchored(g,GameEngine.getImage(42),120,logoY - titleHeight,0,17);
			GameEngine.drawImageAnchored(g,GameEngine.getImage(44),120,bbY,0,17);
			logoStage++;
		} else if (logoStage == 2) {
			int titleHeight = GameEngine.getImageHeight(41);
			GameEngine.drawImageAnchored(g,GameEngine.getImage(41),120,logoY - titleHeight,0,17);
			GameEngine.drawImageAnchored(g,GameEngine.getImage(43),120,bbY,0,17);
			logoStage++;
		} else if (logoStage == 3) {
			int titleHeight = GameEngine.getImageHeight(41);
			GameEngine.drawImageAnchored(g,GameEngine.getImage(42),120,logoY - titleHeight,0,17);
			GameEngine.drawImageAnchored(g,GameEngine.getImage(44),120,bbY,0,17);
			logoStage++;
		} else if (logoStage == 4) {
			int titleHeight = GameEngine.getImageHeight(41);
			GameEngine.drawImageAnchored(g,GameEngine.getImage(41),120,logoY - titleHeight,0,17);
			GameEngine.drawImageAnchored(g,GameEngine.getImage(43),120,bbY,0,17);
			GameEngine.drawFrame(menuIndex,GameEngine.getImage(9),bbX,bbY + (GameEngine.getImageHeight(44) - itemHeight - 8 >> 1),0,g,itemWidth,itemHeight);
			// Three touch areas at y 270: the left one gives KEY_NUM2, the right one KEY_NUM8, and
			// the middle one KEY_NUM5.
			if ( isTouched(58,270,30,30) )
			{
				keyAction = Canvas.KEY_NUM2;
			} else if ( isTouched(152,270,30,30) )
			{
				keyAction = Canvas.KEY_NUM8;
			} else if ( isTouched(90,270, 60,30) )
			{
				keyAction = Canvas.KEY_NUM5;
			}
			// Image 9 holds seven stacked frames, one per menu item, so indexes 0 to 6 match the
			// seven cases below.
			moveSelection( keyAction , 6 , 1 ) ;
			if (GameEngine.isSelectKey(keyAction))
			{
				switch ( menuIndex )
				{
					//开始游戏
					case 0:
						changeState( 11 , false ) ;
						break;
					//继续游戏
					case 1:
						try
						{
							// Continue loads slot 1 through state 4 if a record exists; otherwise,
							// or if the check throws, a new game starts.
							if(GameEngine.hasRecord(1))
								changeStateWithArg( 4 , 3 , false ) ;
							else
								changeState( 3 , false ) ;
						}catch ( Exception e )
						{
							GameEngine.logError(e, "load");
							changeState( 3 , false ) ;
						}
						break;
					case 2:
						changeState( 6, true ) ;
						break;
					case 3:
						changeState( 5, true ) ;
						break;
					case 4:
						changeState( 7, true ) ;
						break;
					case 5:
						changeState( 8, true ) ;
						break;
					//退出游戏
					case 6:
						// Settings are saved and resources released before exiting.
						saveSettings();
						releaseAll();
						Mi.instance.exit();
						break;
					}
	                // menuIndex is reset after any selection, so the menu reopens on its first
	                // item.
	                menuIndex = 0;
	            }
	        }
		}
}
