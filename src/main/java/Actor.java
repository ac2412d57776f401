/**
 * 精灵
 */
public class Actor
{
	/** 各类型: 生命, 攻击, 速度, 赏金 (12 号为道具) */
	static final int[][] TYPES = { { 100 , 20 , 6 , 0 } , { 120 , 12 , 3 , 100 } , {} , {} , { 20 , 4 , 2 , 10 } , { 30 , 5 , 2 , 15 } , { 40 , 7 , 3 , 20 } ,
		{ 60 , 8 , 3 , 50 } , { 60 , 9 , 3 , 50 } , { 70 , 9 , 3 , 60 } , { 80 , 10 , 3 , 70 } , { 90 , 10 , 3 , 80 } , { 1 , 0 , 0 , 0 } };

	/**
	 * Bit 0 of flags means facing left; timer is both attack cooldown and death countdown; y is
	 * copied from z each frame.
	 */
	public int type, x, y, z, width = 32, height = 10, depthShift = 1, flags, action, iconFrame, health, timer;
	public boolean noShadow, finished, finishHandled;
	public Actor rider;
	public Animation animation = new Animation();

	/**
	 * 帧动画
	 */
	public static class Animation
	{
		public int frame, frameWidth, frameHeight;
	}

	public Actor( int type , int x , int z )
	{
		this.type = iconFrame = type;
		this.x = x;
		this.y = this.z = z;
		health = stat( 0 );
		// Types above 20 get no shadow and are skipped by the actor logic.
		noShadow = type > 20;
	}

	/**
	 * 查类型数值
	 */
	public int stat( int i )
	{
		// Types above 12 share row 12; rows 2 and 3 are empty, so querying those types throws.
		return TYPES[ Math.min( type , 12 ) ][ i ];
	}
}
