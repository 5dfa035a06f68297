package unnamed;

public final class Config {

	public static String label;

	/**
	 * Set to true when the display runs in full-screen mode.
	 */
	public static boolean fullscreen;

	public static boolean paused;
	public static boolean muted;
	public static boolean running;
}
