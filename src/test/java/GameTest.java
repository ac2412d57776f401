/*
 * Drives the game in a headless MicroEmulator instead of its own thread: setup boots Mi, waits for
 * the GameCanvas, stops its frame loop, and the helpers then paint frames by hand onto an
 * offscreen 240x320 image. press and tap hold a key or touch for exactly one painted frame, menu
 * and play jump straight to a screen or a running level, and level steps updateScript until the
 * five setup lines have run. The canvas and GameEngine's static fields persist from one test to
 * the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * 在无界面模拟器中启动 Mi, 逐帧驱动画布
 */
public class GameTest
{
	static GameCanvas c;
	static Graphics g;

	@BeforeClass
	public static void boot() throws Exception
	{
		// In-memory RMS starts the record stores empty for the run; the system class loader lets
		// the test see the same Mi and GameEngine statics the MIDlet uses.
		Headless.main( new String[] { "--appclassloader" , "system" , "--rms" , "memory" , "Mi" } );
		while ( Mi.instance == null || !( Display.getDisplay( Mi.instance ).getCurrent() instanceof GameCanvas ) )
		{
			Thread.sleep( 50 );
		}
		c = ( GameCanvas )Display.getDisplay( Mi.instance ).getCurrent();
		// Stopping the loop and sleeping well past its 66 ms pause leaves the test as the only
		// caller of paint.
		c.running = false;
		Thread.sleep( 300 );
		g = Image.createImage( 240 , 320 ).getGraphics();
	}

	static void frames( int n )
	{
		while ( n-- > 0 )
		{
			c.paint( g );
		}
	}

	static void press( int k )
	{
		c.keyPressed( k );
		frames( 1 );
		c.keyReleased( k );
	}

	static void tap( int x , int y )
	{
		c.pointerPressed( x , y );
		frames( 1 );
		c.pointerReleased( x , y );
	}

	/** 主菜单, 标题落下后 */
	static void menu()
	{
		c.changeState( 2 , false );
		frames( 30 );
	}

	/** 载入脚本并布置关卡 */
	static void level( String[] lines )
	{
		c.loadLevel( lines );
		c.initLevel();
		while ( GameEngine.loadStep != 5 )
		{
			c.updateScript();
		}
	}

	/** 开始关卡 file, 略过开场字幕与提示 */
	static void play( String file )
	{
		level( c.readFile( file ) );
		c.scriptLine = 7;
		// money lives on the shared canvas, so it is reset here.
		c.money = 0;
		GameEngine.state = 3;
		frames( 1 );
	}

	@Test
	public void logoLeadsToSoundPrompt()
	{
		GameEngine.state = 0;
		c.animFrame = 0;
		// State 0 lasts exactly 60 frames; the 61st moves to state 1.
		frames( 60 );
		assertEquals( 0 , GameEngine.state );
		frames( 1 );
		assertEquals( 1 , GameEngine.state );
	}

	@Test
	public void soundPromptSetsSound()
	{
		c.changeState( 1 , false );
		press( 5 );
		assertEquals( 1 , GameEngine.soundSetting );
		assertEquals( 2 , GameEngine.state );
		c.changeState( 1 , false );
		// (230, 310) lies in the right soft-key area and turns sound off; (120, 104) hits the
		// popup band that processKey treats as select.
		tap( 230 , 310 );
		assertEquals( 0 , GameEngine.soundSetting );
		assertEquals( 2 , GameEngine.state );
		c.changeState( 1 , false );
		tap( 120 , 104 );
		assertEquals( 1 , GameEngine.soundSetting );
	}

	@Test
	public void mainMenuMovesAndOpensItems()
	{
		menu();
		press( Canvas.KEY_NUM8 );
		assertEquals( 1 , c.menuIndex );
		tap( 70 , 285 );
		assertEquals( 0 , c.menuIndex );
		press( Canvas.KEY_NUM2 );
		// Moving up from 0 wraps to 6, so the menu has seven entries; entries 0-5 open the states
		// listed in opens.
		assertEquals( 6 , c.menuIndex );
		int[] opens = { 11 , 3 , 6 , 5 , 7 , 8 };
		for ( int i = 0; i < opens.length ; i++ )
		{
			menu();
			c.menuIndex = i;
			press( 5 );
			assertEquals( opens[ i ] , GameEngine.state );
		}
	}

	@Test
	public void soundSettingTogglesAndGoesBack()
	{
		c.changeState( 5 , true );
		GameEngine.soundSetting = 0;
		press( 5 );
		assertEquals( 1 , GameEngine.soundSetting );
		tap( 230 , 310 );
		assertEquals( 2 , GameEngine.state );
	}

	@Test
	public void helpWrapsAndScrolls()
	{
		c.changeState( 7 , true );
		assertTrue( c.helpLines.length > GameEngine.texts[ 25 ].split( "\\^" ).length );
		for ( int i = 0; i < c.helpLines.length ; i++ )
		{
			// Each wrapped help line must fit within 235 px, and one key press scrolls by one line
			// height.
			assertTrue( GameEngine.textWidth( c.helpLines[ i ] ) <= 235 );
		}
		press( 2 );
		assertEquals( -GameEngine.lineHeight , c.scrollY );
		press( 1 );
		assertEquals( 0 , c.scrollY );
		press( 7 );
		assertEquals( 2 , GameEngine.state );
		c.changeState( 8 , true );
		assertTrue( c.aboutLines.length > 1 );
		tap( 230 , 310 );
		assertEquals( 2 , GameEngine.state );
	}

	@Test
	public void infoPageGoesBack()
	{
		c.changeState( 6 , true );
		frames( 1 );
		assertTrue( c.infoLines.size > 1 );
		press( 7 );
		assertEquals( 2 , GameEngine.state );
	}

	@Test
	public void exitSavesSettingForNextStart() throws Exception
	{
		menu();
		GameEngine.soundSetting = 1;
		c.menuIndex = 6;
		c.running = true;
		press( 5 );
		assertFalse( c.running );
		GameEngine.soundSetting = 0;
		// The new canvas must restore soundSetting from the record written on exit.
		new GameCanvas();
		assertEquals( 1 , GameEngine.soundSetting );
	}

	@Test
	public void keypadTapsActAsKeys()
	{
		play( "s/0.s" );
		int x = GameEngine.player.x;
		c.pointerPressed( 200 , 250 );
		frames( 3 );
		c.pointerReleased( 200 , 250 );
		// Three frames at the player's speed of 6 move 18 px.
		assertEquals( x + 18 , GameEngine.player.x );
		tap( 200 , 300 );
		assertEquals( 10 , GameEngine.state );
	}

	@Test
	public void newGameRunsIntroCutsceneAndPlay()
	{
		menu();
		c.menuIndex = 0;
		press( 5 );
		assertEquals( 11 , GameEngine.state );
		press( 5 );
		assertEquals( 1 , c.dialogIndex );
		press( 5 );
		assertEquals( 3 , GameEngine.state );
		assertEquals( 56 , c.mapIndex );
		frames( 1 );
		assertEquals( 21 , GameEngine.state );
		frames( 120 );
		assertEquals( 3 , GameEngine.state );
		assertNull( c.cutscene );
	}

	@Test
	public void killPaysMoneyAndEnemyGoes()
	{
		play( "s/0.s" );
		// Type 4 has 20 health, equal to the player's attack, and stands 30 px ahead, inside the
		// 50 px strike range; its bounty is 10.
		Actor e = new Actor( 4 , GameEngine.player.x + 30 , GameEngine.player.z );
		c.actors.add( e );
		press( 5 );
		frames( 5 );
		assertEquals( 15 , GameEngine.actionCategory( e.action ) );
		assertEquals( 10 , c.money );
		assertSame( e , c.rewardActor );
		// After the 20-frame death countdown the enemy is removed, leaving only the player.
		frames( 25 );
		assertEquals( 1 , c.getActorCount() );
	}

	/** 清除提示后执行一行脚本, 检查触发的提示 */
	static void fires( String popup )
	{
		c.popup = null;
		c.updateScript();
		assertEquals( popup , c.popup );
	}

	@Test
	public void triggersFireOnTheirConditions()
	{
		level( new String[] { "map 56 720" , "ground 130 200" , "player 40 165" , "music 0" , "troops 2" , "自动触发 0 popup a" ,
			"坐标触发 100 popup b" , "行列触发 2 10 popup c" , "时间触发 3 popup d" , "自动触发 0 actor 门 300 165" , "精灵触发 门 popup e" ,
			"自动触发 0 actor 红兵 500 165" , "人数触发 ALL_DEAD popup f" } );
		// Each fires call runs one script line; x 40 gives tile column 2 and z 165 row 10, so the
		// tile trigger fires there but not at x 60 (column 3), and the time trigger needs three
		// failed calls before it fires.
		fires( "a" );
		Actor p = GameEngine.player;
		fires( null );
		p.x = 100;
		fires( "b" );
		p.x = 60;
		fires( null );
		p.x = 40;
		fires( "c" );
		fires( null );
		fires( null );
		fires( null );
		fires( "d" );
		fires( null );
		fires( null );
		p.x = 300;
		// Moving onto the actor spawned at x 300 meets the touch trigger.
		fires( "e" );
		fires( null );
		c.updateActors();
		fires( null );
		// The count trigger passes only after updateActors recounts with the actor at index 2
		// dying.
		c.setAction( c.getActor( 2 ) , 3840 );
		c.updateActors();
		fires( "f" );
	}

	@Test
	public void troopsWalkInWithinTheLimit()
	{
		level( new String[] { "map 56 720" , "ground 130 200" , "player 40 165" , "music 0" , "troops 2" , "自动触发 0 actor 红兵 0 150 joinR" ,
			"自动触发 0 actor 蓝兵 0 150 joinL" , "自动触发 0 actor 刀兵 0 150 joinR" } );
		GameEngine.state = 3;
		frames( 30 );
		assertNotEquals( 9 , GameEngine.actionCategory( c.getActor( 1 ).action ) );
		assertNotEquals( 9 , GameEngine.actionCategory( c.getActor( 2 ).action ) );
		// With troops 2, the third troop stays frozen at its walk-in start, x 260, which is
		// cameraX 0 plus 260.
		assertEquals( 9 , GameEngine.actionCategory( c.getActor( 3 ).action ) );
		assertEquals( 260 , c.getActor( 3 ).x );
	}

	@Test
	public void blinkingPlayerTakesOneHitThenGameOver()
	{
		play( "s/0.s" );
		Actor e = new Actor( 6 , GameEngine.player.x + 30 , GameEngine.player.z );
		c.actors.add( e );
		c.blinking = false;
		frames( 10 );
		// Type 6 attacks for 7, taking the player from 100 to 93; blinking then blocks further
		// hits.
		assertEquals( 93 , GameEngine.player.health );
		assertTrue( c.blinking );
		frames( 25 );
		assertEquals( 93 , GameEngine.player.health );
		GameEngine.player.health = 5;
		// With 5 health the next strike kills, and the death countdown leads to state 18.
		frames( 80 );
		assertEquals( 18 , GameEngine.state );
		press( 5 );
		assertEquals( 2 , GameEngine.state );
	}

	@Test
	public void inGameMenuAndPause()
	{
		play( "s/0.s" );
		GameEngine.soundSetting = 0;
		press( 6 );
		assertEquals( 10 , GameEngine.state );
		c.menuIndex = 0;
		press( Canvas.KEY_NUM8 );
		press( 5 );
		assertEquals( 1 , GameEngine.soundSetting );
		press( 7 );
		assertEquals( 3 , GameEngine.state );
		press( 7 );
		assertEquals( 9 , GameEngine.state );
		press( 6 );
		assertEquals( 3 , GameEngine.state );
		// hideNotify pauses play, reported as state 9.
		c.hideNotify();
		assertEquals( 9 , GameEngine.state );
		press( 7 );
		assertEquals( 3 , GameEngine.state );
		press( 6 );
		c.menuIndex = 3;
		press( 5 );
		assertTrue( GameEngine.exitPrompt );
		press( 7 );
		assertFalse( GameEngine.exitPrompt );
		c.menuIndex = 2;
		press( 5 );
		assertEquals( 2 , GameEngine.state );
	}

	@Test
	public void levelEndSavesAndLoadsNextLevel()
	{
		play( "s/0.s" );
		c.money = 77;
		GameEngine.player.health = 55;
		c.scriptLine = c.script.length - 2;
		// Type 21 actors are skipped by updateActors and strike but can still be touched.
		c.actors.add( new Actor( 21 , GameEngine.player.x , GameEngine.player.z ) );
		frames( 2 );
		assertEquals( 20 , GameEngine.state );
		frames( 31 );
		assertEquals( 3 , GameEngine.state );
		// The first field of record 1 holds the next level file.
		assertEquals( "s/1.s" , GameEngine.readRecord( 1 ).getString( 0 ) );
		assertEquals( 57 , c.mapIndex );
		assertEquals( 77 , c.money );
		assertEquals( 55 , GameEngine.player.health );
	}

	@Test
	public void continueRestoresSavedGame() throws Exception
	{
		// Written in the save format: level file, money and health.
		GameEngine.writeRecord( 1 , "s/1.s\n88\n42" );
		menu();
		c.menuIndex = 1;
		press( 5 );
		assertEquals( 3 , GameEngine.state );
		assertEquals( 57 , c.mapIndex );
		assertEquals( 88 , c.money );
		assertEquals( 42 , GameEngine.player.health );
		// Without the store, continuing falls back to the first level with no money.
		RecordStore.deleteRecordStore( "r1" );
		menu();
		c.menuIndex = 1;
		press( 5 );
		assertEquals( 56 , c.mapIndex );
		assertEquals( 0 , c.money );
	}

	@Test
	public void endingLeadsToInfoPage()
	{
		play( "s/1.s" );
		c.scriptLine = c.script.length - 2;
		frames( 1 );
		assertEquals( 19 , GameEngine.state );
		press( 5 );
		assertEquals( 6 , GameEngine.state );
		press( 7 );
		assertEquals( 2 , GameEngine.state );
	}
}
