/*
 * Holds the drawing state of one rectangular sprite: its position and size, the text it shows, and
 * a primary and an Alt version of its texture, fill, border, text colour and bitmap font. A table
 * of eight fonts is built once, when the class loads, and all sprites share it. dispose releases
 * everything the sprite owns and sets those fields to null, so a disposed sprite must not be drawn
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Sprite extends ScriptNode {

	public static final Font[] fonts = new Font[8];

	public int x, y;
	public int width, height;
	public int fillType = 0;
	public Texture texture;
	public Texture altTexture;
	public int fillColor = -1;
	public int fillColorAlt = -1;
	public int borderColor = -1;
	public int borderColorAlt = -1;

	public int renderMode = 64;

	public int fontIndex = 0;
	public int padding = 8;
	public int textColor = 0xFFFFFF;
	public int textColorAlt = 0xFFFFFF;
	public int shadowColor = -1;
	public int anchor = 0;

	public int offsetX;
	public int offsetY;

	public boolean multiline;

	public int layer = 0;

	public BitmapFont bitmapFont;
	public BitmapFont bitmapFontAlt;

	public Object userData;

	// The character represented by the sprite.
	public int charCode;

	// Packed x/y drawing offset of the character, each part biased by 10000.
	public int textOffset = -1;
	public boolean visible2;

	// The text displayed by the sprite.
	public TextBuffer text = TextBuffer.create();

	public Sprite() {
		this(0, 0, -1, -1);
	}

	public Sprite(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void setText(String s) {
		text.set(s);
	}

	public final void setTextObject(TextBuffer b) {
		text.copyFrom(b);
	}

	public final void dispose() {
		super.dispose();
		if (text != null) {
			text.release();
			text = null;
		}
		// userData is released only when it is a TextBuffer; any other object is simply dropped.
		if (userData != null) {
			if (userData instanceof TextBuffer) {
				((TextBuffer) userData).release();
			}
			userData = null;
		}
		if (texture != null) {
			texture.dispose();
			texture = null;
		}
		if (altTexture != null) {
			altTexture.dispose();
			altTexture = null;
		}
	}

	static {
		int fontSize = 8;
		int face = Font.FACE_PROPORTIONAL;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 2; k++) {
					// The index holds the MIDP style bits (1 bold, 2 italic, 4 underlined), so
					// fonts[3] is bold italic and fonts[0] is plain; size 8 is Font.SIZE_SMALL.
					int style = (i << 2) | (j << 1) | k;
					fonts[style] = Font.getFont(face, style, fontSize);
				}
			}
		}
	}
}
