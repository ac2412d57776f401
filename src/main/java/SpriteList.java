/**
 * 可增长列表
 */
public class SpriteList
{
	public Object[] items = new Object[8];
	public int size;

	/**
	 * 追加元素
	 */
	public void add( Object o )
	{
		if ( size == items.length )
		{
			// Capacity doubles when full, starting from 8.
			Object[] a = new Object[ size * 2 ];
			System.arraycopy( items , 0 , a , 0 , size );
			items = a;
		}
		items[ size++ ] = o;
	}

	/**
	 * 移除元素
	 */
	public void remove( int i )
	{
		// Shifts later items down one place; callers looping forward step their index back after
		// removing, as updateActors and updateEffects do.
		System.arraycopy( items , i + 1 , items , i , --size - i );
	}

	public Object get( int i )
	{
		return items[ i ];
	}

	public String getString( int i )
	{
		return ( String )items[ i ];
	}

	public int getInt( int i )
	{
		// Throws NumberFormatException on non-numeric text.
		return Integer.parseInt( getString( i ) );
	}

	public void copyInto( String[] a )
	{
		System.arraycopy( items , 0 , a , 0 , size );
	}
}
