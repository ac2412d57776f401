/*
 * Entry MIDlet that creates one GameCanvas on first start, runs it on its own thread and shows it,
 * reusing the canvas on later starts; destroyApp ends the loop through running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口
 */
public class Mi extends MIDlet
{
	public static Mi instance;
	private GameCanvas canvas;

	/**
	 * 创建画布并启动游戏线程
	 */
	protected void startApp()
	{
		instance = this;
		if ( canvas == null )
		{
			canvas = new GameCanvas();
			new Thread( canvas ).start();
		}
		Display.getDisplay( this ).setCurrent( canvas );
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean b )
	{
		canvas.running = false;
	}

	/**
	 * 退出游戏
	 */
	public void exit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}
