package unnamed;

/**
 * The content size in design-scaled pixels, shared through static fields, and the calls that
 * the game makes on the screen manager, which GameCanvas carries out.
 */
public final class GuiManager
{
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Scaling is done by GameCanvas; this only forwards the value.
	 */
	public static int scale(int v)
	{
		return GameCanvas.scale(v);
	}

	/** Gives the screen the focus. */
	public static void setCurrent(Anchor screen)
	{
		GameCanvas.setFocusedWidget(screen);
	}
}
