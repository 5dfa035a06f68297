package unnamed;

public final class LightNode
{	
	public Vec3 up =new Vec3( 0 ,-1,  0);
	public int mode;
	public TextBuffer text=TextBuffer.create();
	
	public LightNode(Vec3 surface, int pos, int length )
	{
		this(surface, pos, length, 320, 120);
	}
	
	private LightNode(
		Vec3 dimension,
		int width, int height,
		int length, int res )
	{
		up.copyFrom(dimension);
		up.normalize();
		
		mode= width;
	}
	
	/**
	 * Equal to a String with matching text, or to this same object; another LightNode with the
	 * same text is not equal.
	 */
	public final boolean equals(Object obj)
	{
		if (obj instanceof String) {
			if( text.compareTo((String) obj)==0) return true;
			return false;
		}
		if (this==obj) return true;
		return false;
	}
}
