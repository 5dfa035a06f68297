package unnamed;

public final class Scene extends Widget2 {

	/**
	  * The currently selected child.
	  */
	public int selectedIndex;

	/**
	  * The text color of the highlighted string.
	  **/
	public int highlightColor = 0xFFFF00;

	/**
	  * The scene style.
	  */
	public int style = 0;

	public Sprite label;

	/** Packed x/y offset of the hot-key glyphs, each part biased by 10000. */
	public int packedOffset = (10000 << 16) | 10000;

	/** Focused first when the scene is navigated with a cursor. */
	public ScriptNode defaultButton;

	public Scene(int x, int y, int width, int height, int color, Texture skin, int style) {
		super();
		// x itself is fixed at 0; the given x and y are kept only as offsetX and offsetY.
		this.x = 0;
		this.offsetX = x; this.offsetY = y;
		this.width = width;
		this.height = height;
		overlayColor = color;
		imageSource = skin;
		this.style = style;
		updater = new SceneRenderer(this);
	}

	public final void dispose() {
		super.dispose();
	}

	public final Sprite findSprite(String id) {
		return (Sprite) getChild(id);
	}
}
