/*
 * Abstract canvas base that runs a repaint loop of about 15 frames per second and gives a concrete
 * game screen its tools: cached images and text resources, MIDI music, RMS records, drawing and
 * text-wrapping helpers, and a line-based level script with sprite logic. Subclasses implement
 * drawScreen, which paint calls once per frame, and setState, which changeState calls to set up a
 * screen before the global state number is assigned. Screen state, camera, player, text table and
 * resource caches are static and shared across instances, while per-frame input sits in keyAction
 * and the pointer fields, which paint resets after drawing. The level logic (updateScript,
 * updateActors, move, strike) changes the actors and effects lists, and the draw helpers render
 * them offset by the camera.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏引擎: 帧循环, 资源, 绘图, 脚本与精灵
 */
public abstract class GameEngine extends Canvas implements Runnable
{
	/**
	 * Screen state and camera offsets are static, so every instance and the tests share one value;
	 * state 9 is the value isPaused checks.
	 */
	public static int state, soundSetting, cameraX, cameraY, loadStep, musicIndex, savedState, panelFrame = 0xFFFFFF;
	public static Font font = Font.getDefaultFont();
	public static int lineHeight = font.getHeight();
	public static String[] texts;
	public static Actor player;
	public static boolean exitPrompt;
	/**
	 * Caches indexed by resource number, so numbers must stay below 90.
	 */
	static Image[] images = new Image[ 90 ];
	static Object[] data = new Object[ 90 ];
	/**
	 * Token substitution table for script lines, filled through setValue.
	 */
	static Hashtable values = new Hashtable();
	static Player music;

	public boolean running = true, blinking, reloadRequired, cutscenePlaying, dialogActive, inputLocked;
	/**
	 * keyAction holds this frame's action and is cleared after each paint, while heldKey lasts
	 * until onKeyUp; a pointer of -1 means no touch this frame.
	 */
	public int keyAction, currentKey, heldKey, pointerX = -1, pointerY = -1, tick, menuIndex;
	public int enemyCount, maxTroops, blinkCount, money, rewardTimer, loadingTick, nextState, dialogLine;
	public int scriptLine, waitTimer, mapIndex, mapWidth, groundTop, groundBottom;
	public String levelFile, loadingText, popup;
	public String[] script;
	public Actor rewardActor;
	public Image mapImage;
	public Cutscene cutscene;
	/**
	 * Effect entries are int arrays {x, y, age, damage}; touching starts at index 1, so it relies
	 * on the player sitting at index 0 of actors.
	 */
	public SpriteList actors = new SpriteList(), effects = new SpriteList(), dialog, infoLines;

	/**
	 * 过场字幕
	 */
	public static class Cutscene
	{
		public String text;
		public SpriteList content;
		/**
		 * Starts at y 240, and drawCutscene moves it up.
		 */
		public int y = 240;

		/**
		 * 按屏宽折行
		 */
		public void build()
		{
			// Wraps at 230 px with '^' forcing a break; this must run before drawCutscene reads
			// content.
			content = GameEngine.wrapText( text , GameEngine.font , 230 , '^' );
		}
	}

	public abstract void drawScreen( Graphics g );

	public abstract void setState( int s );

	/**
	 * 帧循环: 约每秒 15 帧
	 */
	public void run()
	{
		// Each pass paints one frame synchronously, then sleeps 66 ms, which gives about 15 frames
		// per second plus drawing time.
		while ( running )
		{
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep( 66 );
			} catch ( InterruptedException e )
			{
			}
		}
	}

	/**
	 * 绘制一帧, 之后清除本帧按键与触点
	 */
	public void paint( Graphics g )
	{
		// Clearing keyAction and the pointer after drawScreen makes a press or tap act in exactly
		// one frame.
		g.setFont( font );
		drawScreen( g );
		tick++;
		keyAction = 0;
		pointerX = pointerY = -1;
	}

	/**
	 * 切换状态
	 */
	public void changeState( int s , boolean b )
	{
		changeStateWithArg( s , s , b );
	}

	/**
	 * 按 s 初始化, 进入 next 状态; b 时先释放缓存
	 */
	public void changeStateWithArg( int s , int next , boolean b )
	{
		// Caches are released before setState, so the new screen's setup reloads what it needs.
		if ( b )
		{
			releaseAll();
		}
		setState( s );
		// Assigned after setState, so next overrides any state the setup chose; clearing keys
		// stops the press that caused the change from reaching the new screen.
		state = next;
		clearKeys();
	}

	public void setGameState( int s )
	{
		state = s;
	}

	public void clearKeys()
	{
		keyAction = currentKey = heldKey = 0;
		pointerX = pointerY = -1;
	}

	public void onKeyDown( int k )
	{
		heldKey = k;
	}

	public void onKeyUp()
	{
		heldKey = 0;
	}

	public static boolean isSelectKey( int k )
	{
		return k == 5 || k == Canvas.KEY_NUM5;
	}

	public static boolean isMenuKey( int k )
	{
		return k == 6;
	}

	public static boolean isBackKey( int k )
	{
		return k == 7;
	}

	/**
	 * 上下键循环移动菜单光标
	 */
	public void moveSelection( int k , int max , int step )
	{
		if ( k == 1 || k == Canvas.KEY_NUM2 )
		{
			menuIndex -= step;
		} else if ( k == 2 || k == Canvas.KEY_NUM8 )
		{
			menuIndex += step;
		}
		// Wrapping jumps to the far end: with max 6, moving up from 0 gives -1, which becomes 6,
		// and moving down from 6 gives 0.
		menuIndex = menuIndex < 0 ? max : menuIndex > max ? 0 : menuIndex;
	}

	public boolean isTouched( int x , int y , int w , int h )
	{
		// The pointer is a 1x1 box; with no touch it sits at (-1, -1) and misses any box that
		// starts at 0 or more.
		return GameEngine.rectsIntersect( pointerX , pointerY , 1 , 1 , x , y , w , h );
	}

	public boolean isLeftSoftPressed()
	{
		// The soft-key areas are the bottom 20 px corners of the 240x320 screen: x 0-59 on the
		// left, 180-239 on the right.
		return isTouched( 0 , 300 , 60 , 20 );
	}

	public boolean isRightSoftPressed()
	{
		return isTouched( 180 , 300 , 60 , 20 );
	}

	/**
	 * 点击提示框视为确定键
	 */
	public void processKey( int k )
	{
		// The band is centered near y 104, where drawHud draws the popup, so tapping the popup
		// counts as the select action.
		if ( isTouched( 0 , 102 - lineHeight / 2 , 240 , lineHeight + 4 ) )
		{
			keyAction = 5;
		}
	}

	public static boolean rectsIntersect( int x1 , int y1 , int w1 , int h1 , int x2 , int y2 , int w2 , int h2 )
	{
		// Edges are exclusive, so boxes that only touch do not intersect.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * 读取 UTF-8 文本
	 */
	static String readText( String name )
	{
		try
		{
			// Any failure, including a missing resource whose null stream throws on read, is
			// logged and yields an empty string, which readLines turns into one empty line.
			InputStream in = GameEngine.class.getResourceAsStream( name );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for ( int c = in.read(); c != -1 ; c = in.read() )
			{
				out.write( c );
			}
			in.close();
			return new String( out.toByteArray() , "UTF-8" );
		} catch ( Exception e )
		{
			GameEngine.logError( e , name );
			return "";
		}
	}

	/**
	 * 按行读取文本 (enc 2: UTF-8)
	 */
	public static String[] readLines( String name , int enc )
	{
		// Splits on newlines only; a trailing newline adds a final empty line.
		SpriteList l = GameEngine.wrapText( readText( name ) , null , 0 , '\n' );
		String[] s = new String[ l.size ];
		l.copyInto( s );
		return s;
	}

	public String[] readFile( String name )
	{
		return GameEngine.readLines( "/" + name , 2 );
	}

	public static Image createImage( String name )
	{
		try
		{
			return Image.createImage( "/res/" + name );
		} catch ( Exception e )
		{
			GameEngine.logError( e , name );
			return null;
		}
	}

	public static Image getImage( int n )
	{
		if ( images[ n ] == null )
		{
			// A failed load stays null and is tried again on the next call.
			images[ n ] = GameEngine.createImage( n + ".png" );
		}
		return images[ n ];
	}

	public static int getImageWidth( int n )
	{
		return GameEngine.getImage( n ).getWidth();
	}

	public static int getImageHeight( int n )
	{
		return GameEngine.getImage( n ).getHeight();
	}

	/**
	 * 预载资源: 图片, 无图片时为文本行
	 */
	public static void loadResource( int n )
	{
		// Resource n is either /res/n.png or /res/n.txt; the PNG is probed first and its stream
		// closed before getImage caches it, otherwise the text lines go to data.
		InputStream in = GameEngine.class.getResourceAsStream( "/res/" + n + ".png" );
		if ( in == null )
		{
			data[ n ] = GameEngine.readLines( "/res/" + n + ".txt" , 2 );
		} else
		{
			try
			{
				in.close();
			} catch ( Exception e )
			{
			}
			GameEngine.getImage( n );
		}
	}

	public static Object getResourceData( int n )
	{
		return data[ n ];
	}

	public static void freeImages()
	{
		// Replacing the array drops the cached references so the old images can be collected.
		images = new Image[ 90 ];
	}

	public static void freeData()
	{
		data = new Object[ 90 ];
	}

	public void collectGarbage()
	{
		System.gc();
	}

	/**
	 * 停止音乐并释放缓存
	 */
	public void releaseAll()
	{
		GameEngine.stopMusic( 0 );
		GameEngine.freeImages();
		GameEngine.freeData();
	}

	public static void logError( Exception e , String where )
	{
		System.out.println( where + ": " + e );
	}

	/**
	 * 开启音效时播放音乐, loops -1 为循环
	 */
	public static void playMusic( int i , int loops )
	{
		// The current player is closed first even when sound is off, so turning sound off and
		// calling this again silences music.
		GameEngine.stopMusic( i );
		if ( soundSetting == 1 )
		{
			try
			{
				// Loads /res/m<i>.mid; a loop count of -1 repeats without end.
				music = Manager.createPlayer( GameEngine.class.getResourceAsStream( "/res/m" + i + ".mid" ) , "audio/midi" );
				music.setLoopCount( loops );
				music.start();
			} catch ( Exception e )
			{
				GameEngine.logError( e , "music" );
			}
		}
	}

	public static void stopMusic( int i )
	{
		if ( music != null )
		{
			music.close();
			music = null;
		}
	}

	public static boolean isPaused()
	{
		return state == 9;
	}

	/**
	 * 读记录 n, 各字段一行; 无记录时为 null
	 */
	public static SpriteList readRecord( int n )
	{
		try
		{
			// Record n lives in store "r"+n as record id 1; a missing store makes openRecordStore
			// throw, so the result is null.
			RecordStore rs = RecordStore.openRecordStore( "r" + n , false );
			String s = new String( rs.getRecord( 1 ) , "UTF-8" );
			rs.closeRecordStore();
			return GameEngine.wrapText( s , null , 0 , '\n' );
		} catch ( Exception e )
		{
			return null;
		}
	}

	public static boolean hasRecord( int n )
	{
		return GameEngine.readRecord( n ) != null;
	}

	/**
	 * 写记录 n
	 */
	static void writeRecord( int n , String s )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( "r" + n , true );
			byte[] b = s.getBytes( "UTF-8" );
			// A newly created store gets its first record as id 1, which later writes overwrite.
			if ( rs.getNumRecords() == 0 )
			{
				rs.addRecord( b , 0 , b.length );
			} else
			{
				rs.setRecord( 1 , b , 0 , b.length );
			}
			rs.closeRecordStore();
		} catch ( Exception e )
		{
			GameEngine.logError( e , "rms" );
		}
	}

	public void saveSettings()
	{
		// Record 0 holds only the sound setting.
		GameEngine.writeRecord( 0 , "" + soundSetting );
	}

	public void loadCommonData()
	{
		SpriteList r = GameEngine.readRecord( 0 );
		if ( r != null )
		{
			soundSetting = r.getInt( 0 );
		}
	}

	/**
	 * 存档 (关卡, 金钱, 生命) 并载入下一关
	 */
	public void loadLevelData()
	{
		// Record 1 holds level file, money and health on three lines, for example s/1.s, 88 and
		// 42.
		GameEngine.writeRecord( 1 , levelFile + "\n" + money + "\n" + player.health );
		setState( 4 );
	}

	public void startLevel()
	{
		GameEngine.playMusic( musicIndex , -1 );
	}

	public static void clearScreen( Graphics g , int color )
	{
		g.setColor( color );
		g.fillRect( 0 , 0 , 240 , 320 );
	}

	public static void drawImageRegion( Graphics g , Image img , int sx , int sy , int sw , int sh , int t , int x , int y , int anchor )
	{
		g.drawRegion( img , sx , sy , sw , sh , t , x , y , anchor );
	}

	public static void drawImageAnchored( Graphics g , Image img , int x , int y , int t , int anchor )
	{
		GameEngine.drawImageRegion( g , img , 0 , 0 , img.getWidth() , img.getHeight() , t , x , y , anchor );
	}

	/**
	 * 绘制 w x h 网格中的第 frame 帧
	 */
	public static void drawFrame( int frame , Image img , int x , int y , int t , Graphics g , int w , int h )
	{
		// Frames run row by row: for a 64 px wide image and w 16 there are 4 columns, so frame 5
		// comes from (16, h).
		int cols = img.getWidth() / w;
		GameEngine.drawImageRegion( g , img , frame % cols * w , frame / cols * h , w , h , t , x , y , 0 );
	}

	public static void drawBox( Graphics g , int x , int y , int w , int h , int color , boolean fill , int arc )
	{
		g.setColor( color );
		if ( fill )
		{
			g.fillRoundRect( x , y , w , h , arc , arc );
		} else
		{
			g.drawRoundRect( x , y , w , h , arc , arc );
		}
	}

	/**
	 * 绘制面板: 可选背景, 底色与边框
	 */
	public static void drawPanel( Graphics g , int x , int y , int w , int h , Image bg , int frame , boolean fill , int cw , int ch , int anchor )
	{
		// Center anchors become a top-left corner, and sizes shrink by 1 so the outline stays
		// inside w by h.
		x -= ( anchor & Graphics.HCENTER ) != 0 ? w / 2 : 0;
		y -= ( anchor & Graphics.VCENTER ) != 0 ? h / 2 : 0;
		if ( bg != null )
		{
			g.drawImage( bg , x , y , 0 );
		}
		if ( fill )
		{
			GameEngine.drawBox( g , x , y , w - 1 , h - 1 , 0x203060 , true , cw );
		}
		GameEngine.drawBox( g , x , y , w - 1 , h - 1 , frame , false , cw );
	}

	/**
	 * 绘制文字, 垂直居中改为顶部对齐
	 */
	public static void drawText( Graphics g , String s , int x , int y , int anchor )
	{
		// MIDP text drawing rejects VCENTER, so it is swapped for TOP and y raised by half a line:
		// anchor 3 (HCENTER|VCENTER) becomes 17 (HCENTER|TOP).
		if ( ( anchor & Graphics.VCENTER ) != 0 )
		{
			y -= lineHeight / 2;
			anchor += Graphics.TOP - Graphics.VCENTER;
		}
		g.drawString( s , x , y , anchor );
	}

	public static int textWidth( String s )
	{
		return font.stringWidth( s );
	}

	/**
	 * 按分隔符与宽度折行 (逐字); f 为 null 时只按分隔符
	 */
	public static SpriteList wrapText( String s , Font f , int width , char br )
	{
		SpriteList l = new SpriteList();
		int start = 0;
		// The loop runs one past the end so the last segment is emitted; an empty string therefore
		// yields one empty line.
		for ( int i = 0; i <= s.length() ; i++ )
		{
			if ( i == s.length() || s.charAt( i ) == br )
			{
				l.add( s.substring( start , i ) );
				// The break character itself is dropped.
				start = i + 1;
			} else if ( f != null && i > start && f.substringWidth( s , start , i - start + 1 ) > width )
			{
				// Width is measured through character i; on overflow the line ends before i and i
				// starts the next line, while i > start keeps at least one character per line even
				// if it alone is too wide.
				l.add( s.substring( start , i ) );
				start = i;
			}
		}
		return l;
	}

	public static void drawDigits( Image img , String s , int x , int y , int anchor , Graphics g , int w , int h , int gap , int n )
	{
		for ( int i = 0; i < s.length() ; i++ )
		{
			// Characters index frames by their digit value, so s must hold only 0-9.
			GameEngine.drawFrame( s.charAt( i ) - '0' , img , x + i * ( w + gap ) , y , 0 , g , w , h );
		}
	}

	public void drawCursor( Graphics g , Image img , int x , int y , int anchor )
	{
		GameEngine.drawImageAnchored( g , img , x , y , 0 , anchor );
	}

	/**
	 * 底部软键文字: 1 左确定, 2 右返回, 4 左是, 8 右否
	 */
	public void drawSoftKeys( Graphics g , int mask , Image img )
	{
		g.setColor( 0xFFFFFF );
		// Bits 1 and 4 share the left slot and 2 and 8 the right, with bits 1 and 2 winning when
		// both are set; anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM.
		if ( ( mask & 5 ) != 0 )
		{
			GameEngine.drawText( g , texts[ ( mask & 1 ) != 0 ? 0 : 4 ] , 2 , 318 , 36 );
		}
		if ( ( mask & 10 ) != 0 )
		{
			GameEngine.drawText( g , texts[ ( mask & 2 ) != 0 ? 1 : 5 ] , 238 , 318 , 40 );
		}
	}

	public void prepareInfo()
	{
		// drawInfo reads these lines, so this must run first.
		infoLines = GameEngine.wrapText( texts[ 6 ] , font , 200 , '^' );
	}

	/**
	 * 信息页: 背景, 边框, 标题与文字
	 */
	public void drawInfo( Graphics g , Image back , Image title , Image frame , int color )
	{
		g.drawImage( back , 0 , 0 , 0 );
		// Anchor 17 is HCENTER|TOP.
		g.drawImage( frame , 120 , 50 , 17 );
		g.drawImage( title , 120 , 10 , 17 );
		g.setColor( color );
		for ( int i = 0; i < infoLines.size ; i++ )
		{
			GameEngine.drawText( g , infoLines.getString( i ) , 120 , 60 + i * lineHeight , 17 );
		}
	}

	public void handleInfoKey( int k )
	{
		if ( GameEngine.isBackKey( k ) || GameEngine.isSelectKey( k ) || isRightSoftPressed() )
		{
			// Returns to state 2 and releases the caches.
			changeState( 2 , true );
		}
	}

	/**
	 * 注册脚本常量
	 */
	public void setValue( String name , String value )
	{
		values.put( name , value );
	}

	public void loadLevel( String[] lines )
	{
		script = lines;
		scriptLine = 0;
	}

	/**
	 * 清空关卡状态
	 */
	public void initLevel()
	{
		actors = new SpriteList();
		effects = new SpriteList();
		dialogActive = cutscenePlaying = inputLocked = false;
		popup = null;
		rewardActor = null;
		cameraX = cameraY = loadStep = waitTimer = 0;
	}

	/**
	 * 执行脚本: 前五行布置关卡, 之后每行在触发条件满足时执行
	 */
	public void updateScript()
	{
		// An empty line or the end of the script halts execution, because the index is not
		// advanced.
		if ( scriptLine >= script.length || script[ scriptLine ].length() == 0 )
		{
			return;
		}
		// Tokens are split on spaces, and a token registered with setValue is replaced by its
		// value, so names can stand for numbers.
		SpriteList t = GameEngine.wrapText( script[ scriptLine ] , null , 0 , ' ' );
		for ( int i = 0; i < t.size ; i++ )
		{
			Object v = values.get( t.items[ i ] );
			t.items[ i ] = v != null ? v : t.items[ i ];
		}
		int c = 0;
		// The first five executed lines are setup commands with the command at token 0 and no
		// trigger.
		if ( loadStep < 5 )
		{
			loadStep++;
		} else if ( dialogActive || popup != null || cutscenePlaying )
		{
			// While a dialog, popup or cutscene is up, triggered lines wait without advancing
			// waitTimer.
			return;
		} else
		{
			// Later lines start with a trigger kind and a parameter p; kind 2 takes a second
			// parameter, so its command sits at token 3 instead of 2.
			int k = t.getInt( 0 ) , p = t.getInt( 1 );
			c = k == 2 ? 3 : 2;
			// Kinds: 0 fires at once, 1 when player.x reaches p, 2 when the player's 16 px tile is
			// (p, token 2), 3 after p waiting calls, 4 when the player touches a live actor of
			// type p, 5 when enemyCount is at most p.
			if ( !( k == 0 || k == 1 && player.x >= p || k == 2 && player.x / 16 == p && player.z / 16 == t.getInt( 2 )
				|| k == 3 && waitTimer >= p || k == 4 && touching( p ) || k == 5 && enemyCount <= p ) )
			{
				// waitTimer counts failed calls since the last line fired, which kind 3 relies on:
				// with p 3 the first three calls fail and the fourth fires.
				waitTimer++;
				return;
			}
		}
		waitTimer = 0;
		scriptLine++;
		String s = t.getString( c );
		if ( s.equals( "map" ) )
		{
			mapIndex = t.getInt( c + 1 );
			mapWidth = t.getInt( c + 2 );
			// Makes updateView fetch the new map image.
			reloadRequired = true;
		} else if ( s.equals( "ground" ) )
		{
			groundTop = t.getInt( c + 1 );
			groundBottom = t.getInt( c + 2 );
		} else if ( s.equals( "player" ) )
		{
			player = new Actor( 0 , t.getInt( c + 1 ) , t.getInt( c + 2 ) );
			actors.add( player );
		} else if ( s.equals( "music" ) )
		{
			musicIndex = t.getInt( c + 1 );
		} else if ( s.equals( "troops" ) )
		{
			maxTroops = t.getInt( c + 1 );
		} else if ( s.equals( "actor" ) )
		{
			Actor a = new Actor( t.getInt( c + 1 ) , t.getInt( c + 2 ) , t.getInt( c + 3 ) );
			// Optional fifth and sixth arguments set the action and add a rider at the same spot.
			if ( t.size > c + 4 )
			{
				setAction( a , t.getInt( c + 4 ) );
			}
			if ( t.size > c + 5 )
			{
				a.rider = new Actor( t.getInt( c + 5 ) , a.x , a.z );
			}
			if ( GameEngine.actionCategory( a.action ) == 9 )
			{
				// Walk-in actors (category 9) start off screen: 260 right of the camera when
				// action bit 0 is set, otherwise 20 left of it.
				a.x = ( a.action & 1 ) != 0 ? cameraX + 260 : cameraX - 20;
			}
			actors.add( a );
		} else if ( s.equals( "say" ) )
		{
			showDialog( t.getString( c + 1 ) , t.getString( c + 2 ) , 236 );
		} else if ( s.equals( "popup" ) )
		{
			popup = t.getString( c + 1 );
		} else if ( s.equals( "cutscene" ) )
		{
			cutscene = new Cutscene();
			cutscene.text = t.getString( c + 1 );
			cutscenePlaying = true;
			nextState = 3;
			// State is assigned directly rather than through changeState, so keys and caches stay
			// as they are.
			state = 21;
		} else if ( s.equals( "act" ) )
		{
			for ( int i = 0; i < actors.size ; i++ )
			{
				// Applies to every actor of the given type, the player included.
				if ( getActor( i ).type == t.getInt( c + 1 ) )
				{
					setAction( getActor( i ) , t.getInt( c + 2 ) );
				}
			}
		} else if ( s.equals( "lock" ) )
		{
			inputLocked = t.getInt( c + 1 ) == 1;
		} else if ( s.equals( "state" ) )
		{
			// An optional third argument names the level file that loadLevelData saves; otherwise
			// levelFile becomes null.
			levelFile = t.size > c + 2 ? t.getString( c + 2 ) : null;
			changeState( t.getInt( c + 1 ) , false );
		}
	}

	/**
	 * 主角是否碰到该类型的活精灵
	 */
	boolean touching( int type )
	{
		// Index 0, the player, is skipped; boxes are 32x12 around the player's feet and the
		// actor's width by 12, and dying actors (category 15) do not count.
		for ( int i = 1; i < actors.size ; i++ )
		{
			Actor a = getActor( i );
			if ( a.type == type && GameEngine.actionCategory( a.action ) != 15
				&& GameEngine.rectsIntersect( player.x - 16 , player.z - 6 , 32 , 12 , a.x - a.width / 2 , a.z - 6 , a.width , 12 ) )
			{
				return true;
			}
		}
		return false;
	}

	public Actor getActor( int i )
	{
		return ( Actor )actors.get( i );
	}

	public int getActorCount()
	{
		return actors.size;
	}

	public static boolean isTroopType( int t )
	{
		return t >= 4 && t <= 6;
	}

	public static int actionCategory( int a )
	{
		// The high bits give the category: 512 is 2 (attack), 2304 is 9 (walk-in) and 3840 is 15
		// (dying); bit 0 sets walk-in direction.
		return a >> 8;
	}

	public void setAction( Actor a , int action )
	{
		// Restarts the animation; walking assigns action 1 directly instead, which keeps the
		// current frame running.
		a.action = action;
		a.animation.frame = 0;
		a.finished = a.finishHandled = false;
	}

	/**
	 * 精灵逻辑: 主角行走, 敌人追击与攻击, 死亡, 统计存活敌人
	 */
	public void updateActors()
	{
		// All actor logic freezes while a dialog or popup is shown.
		if ( dialogActive || popup != null )
		{
			return;
		}
		// n counts living non-player actors and becomes enemyCount; l counts troop-type actors in
		// list order.
		int n = 0 , l = 0;
		for ( int i = 0; i < actors.size ; i++ )
		{
			Actor a = getActor( i );
			int c = GameEngine.actionCategory( a.action ) , sp = a.stat( 2 ) , k = heldKey;
			if ( a.type > 20 )
			{
				continue;
			}
			if ( a != player && c != 15 )
			{
				// Counted before the troop limit, so frozen troops still count as enemies.
				n++;
			}
			// Troops past maxTroops are skipped: with a limit of 2, the third troop finds l at 2
			// >= 2 and stays where it is.
			if ( GameEngine.isTroopType( a.type ) && l++ >= maxTroops )
			{
				continue;
			}
			if ( c == 15 )
			{
				// The countdown comes from strike (20); once below zero the player leads to state
				// 18 with caches released, while others are removed and i steps back so the next
				// actor is not skipped.
				if ( --a.timer < 0 )
				{
					if ( a == player )
					{
						changeState( 18 , true );
					} else
					{
						actors.remove( i-- );
					}
				}
			} else if ( c == 2 )
			{
				// An attack lands when its animation finishes, then the actor idles with a
				// 20-frame cooldown.
				if ( a.finished )
				{
					strike( a );
					setAction( a , 0 );
					a.timer = 20;
				}
			} else if ( a == player )
			{
				// Depth moves at half speed, so speed 6 gives 6 px sideways and 3 px in depth per
				// frame.
				int dx = k == 3 || k == Canvas.KEY_NUM4 ? -sp : k == 4 || k == Canvas.KEY_NUM6 ? sp : 0;
				int dz = k == 1 || k == Canvas.KEY_NUM2 ? -sp / 2 : k == 2 || k == Canvas.KEY_NUM8 ? sp / 2 : 0;
				if ( dx != 0 || dz != 0 )
				{
					a.action = 1;
					move( a , dx , dz );
				}
			} else if ( c == 9 )
			{
				// Action bit 0 walks left; the walk-in ends once the actor is inside x 30-210 of
				// the view.
				move( a , ( a.action & 1 ) != 0 ? -sp : sp , 0 );
				if ( a.x > cameraX + 30 && a.x < cameraX + 210 )
				{
					setAction( a , 0 );
				}
			} else if ( c > 2 )
			{
				// Other categories above 2 return to idle when finished, except category 7, which
				// stays.
				if ( c != 7 && a.finished )
				{
					setAction( a , 0 );
				}
			} else if ( a.timer > 0 )
			{
				a.timer--;
			} else if ( GameEngine.actionCategory( player.action ) != 15 )
			{
				// Enemies chase only while the player is not dying.
				int dx = player.x - a.x , dz = player.z - a.z;
				a.flags = dx < 0 ? 1 : 0;
				// Within 45 px across and 8 px in depth the enemy attacks; otherwise it closes in,
				// holding still across within 30 px and stepping 1 px per frame in depth.
				if ( Math.abs( dx ) < 45 && Math.abs( dz ) < 8 )
				{
					setAction( a , 512 );
				} else
				{
					a.action = 1;
					move( a , dx > 30 ? sp : dx < -30 ? -sp : 0 , dz > 0 ? 1 : dz < 0 ? -1 : 0 );
				}
			}
		}
		enemyCount = n;
	}

	/**
	 * 移动精灵, 限制在地面带与地图内
	 */
	void move( Actor a , int dx , int dz )
	{
		a.x += dx;
		// Depth is clamped to the ground band; only the player is kept 10 px inside the map
		// horizontally.
		a.z = Math.max( groundTop , Math.min( groundBottom , a.z + dz ) );
		if ( dx != 0 )
		{
			// Facing changes only with horizontal motion.
			a.flags = dx < 0 ? 1 : 0;
		}
		if ( a == player )
		{
			a.x = Math.max( 10 , Math.min( mapWidth - 10 , a.x ) );
		}
	}

	/**
	 * 攻击结算: 打中面前范围内的对手
	 */
	void strike( Actor a )
	{
		for ( int i = 0; i < actors.size ; i++ )
		{
			Actor o = getActor( i );
			// d is the distance along the attacker's facing; facing left flips the sign, so
			// targets behind give a negative d.
			int d = ( o.x - a.x ) * ( ( a.flags & 1 ) != 0 ? -1 : 1 ) , dmg = a.stat( 1 );
			// The player hits non-players and the reverse, so enemies never hit each other; a
			// target must be alive, below type 21, in front within 50 px, within 12 px of depth
			// and not a blinking player.
			if ( ( o == player ) != ( a == player ) && o.type < 21 && GameEngine.actionCategory( o.action ) != 15
				&& d >= 0 && d < 50 && Math.abs( o.z - a.z ) < 12 && !( o == player && blinking ) )
			{
				o.health -= dmg;
				// Starts 40 px above the target's feet with age 0.
				effects.add( new int[] { o.x , o.z - 40 , 0 , dmg } );
				if ( o == player )
				{
					blinking = true;
					// Blinking makes the player immune to strikes, with blinkCount starting at 30.
					blinkCount = 30;
				} else
				{
					rewardActor = o;
					rewardTimer = 0;
				}
				if ( o.health <= 0 )
				{
					o.health = 0;
					setAction( o , 3840 );
					o.timer = 20;
					// Bounty is paid per kill, for example 10 for type 4; the player's bounty is
					// 0.
					money += o.stat( 3 );
				}
			}
		}
	}

	/**
	 * 推进动画帧, 坐骑上的精灵随之移动
	 */
	public void prepareActor( Actor a )
	{
		Actor.Animation n = a.animation;
		Image img = GameEngine.getImage( 60 + a.type );
		// Sheets hold 4 columns and 3 rows of frames; the image number is 60 plus the type.
		n.frameWidth = img.getWidth() >> 2;
		n.frameHeight = img.getHeight() / 3;
		if ( ++n.frame > 3 )
		{
			// After frame 3 the animation loops to 0, or holds on 3 while dying, and marks the
			// action finished for updateActors.
			n.frame = GameEngine.actionCategory( a.action ) == 15 ? 3 : 0;
			a.finished = true;
		}
		a.y = a.z;
		if ( a.rider != null )
		{
			prepareActor( a.rider );
			a.rider.x = a.x;
			// The rider advances in the same call and sits on top of the mount's frame.
			a.rider.y = a.y - n.frameHeight;
		}
	}

	/**
	 * 以脚底 (x, y) 绘制当前帧: 行 0 站立行走, 1 攻击, 2 倒地
	 */
	public void drawActor( Graphics g , Actor a , int x , int y , boolean b1 , boolean mirror , boolean b2 )
	{
		Actor.Animation n = a.animation;
		int c = GameEngine.actionCategory( a.action );
		// Row 1 for attacks, row 2 for categories 7 and 15, otherwise row 0; anchor 33 is
		// HCENTER|BOTTOM, putting the feet at (x, y).
		GameEngine.drawImageRegion( g , GameEngine.getImage( 60 + a.type ) , n.frame * n.frameWidth , ( c == 2 ? 1 : c == 7 || c == 15 ? 2 : 0 ) * n.frameHeight ,
			n.frameWidth , n.frameHeight , mirror ? Sprite.TRANS_MIRROR : 0 , x , y , 33 );
	}

	/**
	 * 状态栏与血条
	 */
	public void drawActorStatus( Graphics g , Actor a , int x , int y )
	{
		Image img = GameEngine.getImage( 25 );
		g.drawImage( img , x , y , 0 );
		g.setColor( 0xFF0000 );
		// Multiplication comes first: a 104 px image leaves 100 px inside, and 93 of 100 health
		// gives 100 * 93 / 100 = 93 px.
		g.fillRect( x + 2 , y + 2 , ( img.getWidth() - 4 ) * a.health / a.stat( 0 ) , img.getHeight() - 4 );
	}

	/**
	 * 排序深度值, values 随之移动
	 */
	public void sortByDepth( int[] keys , int[] values )
	{
		// Insertion sort; equal keys keep their order, and values moves in step with keys.
		for ( int i = 1; i < keys.length ; i++ )
		{
			for ( int j = i; j > 0 && keys[ j - 1 ] > keys[ j ] ; j-- )
			{
				int t = keys[ j ];
				keys[ j ] = keys[ j - 1 ];
				keys[ j - 1 ] = t;
				t = values[ j ];
				values[ j ] = values[ j - 1 ];
				values[ j - 1 ] = t;
			}
		}
	}

	public void updateCamera()
	{
		// Keeps the player at screen x 120 within the map: mapWidth 720 and player.x 500 give
		// min(380, 480) = 380, and a map narrower than 240 gives 0.
		cameraX = Math.max( 0 , Math.min( player.x - 120 , mapWidth - 240 ) );
	}

	public void updateView()
	{
		if ( reloadRequired )
		{
			// Loaded lazily once the map script command sets reloadRequired.
			mapImage = GameEngine.getImage( mapIndex );
			reloadRequired = false;
		}
	}

	public void drawMap( Graphics g )
	{
		g.drawImage( mapImage , -cameraX , -cameraY , 0 );
	}

	/**
	 * 特效与飘字随时间消失
	 */
	public void updateEffects()
	{
		for ( int i = 0; i < effects.size ; i++ )
		{
			// Age lives in slot 2; an effect survives 12 updates and is removed on the 13th, with
			// i stepping back after removal.
			if ( ++( ( int[] )effects.get( i ) )[ 2 ] > 12 )
			{
				effects.remove( i-- );
			}
		}
	}

	public void drawEffects( Graphics g )
	{
		g.setColor( 0xFFFF00 );
		for ( int i = 0; i < effects.size ; i++ )
		{
			int[] e = ( int[] )effects.get( i );
			// The flash shows only for ages 0-3.
			if ( e[ 2 ] < 4 )
			{
				g.fillArc( e[ 0 ] - 10 - cameraX , e[ 1 ] - 10 - cameraY , 20 , 20 , 0 , 360 );
			}
		}
	}

	public void drawFloatingTexts( Graphics g )
	{
		g.setColor( 0xFF0000 );
		for ( int i = 0; i < effects.size ; i++ )
		{
			int[] e = ( int[] )effects.get( i );
			// Damage text rises 2 px per age step.
			GameEngine.drawText( g , "-" + e[ 3 ] , e[ 0 ] - cameraX , e[ 1 ] - 2 * e[ 2 ] - cameraY , 17 );
		}
	}

	/**
	 * 主角攻击
	 */
	public void handleGameKey( int k )
	{
		// Attacks start only from category 0 (idle, or walking as action 1), so an attack or a
		// death cannot be restarted.
		if ( GameEngine.isSelectKey( k ) && GameEngine.actionCategory( player.action ) == 0 )
		{
			setAction( player , 512 );
		}
	}

	/**
	 * 提示框
	 */
	public void drawHud( Graphics g )
	{
		if ( popup != null )
		{
			// Centered (anchor 3) at (120, 104), the area processKey treats as a tap target.
			GameEngine.drawPanel( g , 120 , 104 , 240 , lineHeight + 4 , null , panelFrame , true , 8 , 8 , 3 );
			g.setColor( 0xFFFFFF );
			GameEngine.drawText( g , popup , 120 , 104 , 3 );
		}
	}

	public void handleMenuKey( int k )
	{
		// Any key dismisses the popup, which lets updateScript resume.
		if ( k != 0 )
		{
			popup = null;
		}
	}

	/**
	 * 对话折行分页
	 */
	public void showDialog( String name , String text , int width )
	{
		// A name is prefixed with a full-width colon and '^' so it gets its own line.
		dialog = GameEngine.wrapText( name.length() > 0 ? name + "：^" + text : text , font , width , '^' );
		dialogLine = 0;
		dialogActive = true;
	}

	/**
	 * 对话框: 每页三行
	 */
	public void drawDialog( Graphics g , int x , int y )
	{
		if ( dialogActive )
		{
			GameEngine.drawBox( g , x , y , 239 , 3 * lineHeight , 0 , true , 0 );
			GameEngine.drawBox( g , x , y , 239 , 3 * lineHeight , 0xFFFFFF , false , 0 );
			// Shows up to three lines from dialogLine.
			for ( int i = 0; i < 3 && dialogLine + i < dialog.size ; i++ )
			{
				GameEngine.drawText( g , dialog.getString( dialogLine + i ) , x + 2 , y + i * lineHeight , 0 );
			}
		}
	}

	/**
	 * 按键翻页, 最后一页后关闭
	 */
	public void handleDialogKey( int k )
	{
		if ( k != 0 && ( dialogLine += 3 ) >= dialog.size )
		{
			dialogActive = false;
		}
	}

	/**
	 * 字幕上滚, 滚出屏幕后结束
	 */
	public void drawCutscene( Graphics g )
	{
		GameEngine.clearScreen( g , 0 );
		g.setColor( 0xFFFFFF );
		for ( int i = 0; i < cutscene.content.size ; i++ )
		{
			GameEngine.drawText( g , cutscene.content.getString( i ) , 120 , cutscene.y + i * lineHeight , 17 );
		}
		// Scrolls 3 px per frame: with 4 lines of 20 px it ends at frame 107, the first k where
		// 240 - 3k + 80 drops below 0.
		if ( ( cutscene.y -= 3 ) + cutscene.content.size * lineHeight < 0 )
		{
			cutscenePlaying = false;
		}
	}
}
