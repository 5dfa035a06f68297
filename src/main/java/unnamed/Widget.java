/*
 * The base for GUI widgets, with position, size, depth and image, and a text buffer created at
 * construction and freed in release.
 */
package unnamed;

public abstract class Widget
{
	public int x, y, width, height, depth;
	public Texture image;
	public boolean dirty;
	public int color = 0x808080;
	public TextBuffer text;

	public int frame;
	public Texture currentImage;

	public Widget()
	{
		frame = 0;
		text = TextBuffer.create();
	}

	//convenience method
	public final void update()
	{
		// Only an animated image becomes current. The widget is then marked dirty and frame is set
		// to the image's frame count.
		if(image != null && image.animated)
		{
			currentImage = image;
			dirty = true;
			frame = currentImage.frameCount;
		}
	}

	public boolean equals(Object o)
	{
		if(o instanceof String)
		{
			TextBuffer sb1 = text;
			String sb2 = ((String)o);

			//compares the text with the string character by character, like String.compareTo
			int i = -1, n, m = Math.min(sb1.length, sb2.length());

			for(n = 0; n < m && sb1.chars[sb1.offset + n] == sb2.charAt(n); n++);

			if(n == m)
				i = sb1.length - sb2.length();
			else i = sb1.chars[sb1.offset + n] - sb2.charAt(n);

			if(i == 0) return true;
			
			return false;
		}
		else if(this == o) return true;
		
		return false;
	}

	public void release()
	{
		if(this.text != null)
		{
			this.text.release();
			this.text = null;
		}
	}
}
