package unnamed;

/**
 * Frame counters shared through static fields.
 */
public final class Stats
{
	public static int frameCount;
	public static int fps;
}
