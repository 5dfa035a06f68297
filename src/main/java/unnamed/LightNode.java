/*
 * Holds a light's direction, copied in and normalized, its color, and a name buffer.
 */
package unnamed;

public final class LightNode
{	
	public Vec3 direction =new Vec3( 0 ,-1,  0);
	public int color;
	public TextBuffer name=TextBuffer.create();
	
	public LightNode(Vec3 direction, int color, int length )
	{
		this(direction, color, length, 320, 120);
	}
	
	private LightNode(
		Vec3 direction,
		int color, int height,
		int length, int res )
	{
		this.direction.copyFrom(direction);
		this.direction.normalize();
		
		this.color= color;
	}
	
	public final boolean equals(Object obj)
	{
		// A String argument matches when the name buffer compares equal to it; any other object
		// matches only this same instance.
		if (obj instanceof String) {
			if( name.compareTo((String) obj)==0) return true;
			return false;
		}
		if (this==obj) return true;
		return false;
	}
}
