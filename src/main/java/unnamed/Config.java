package unnamed;

public final class Config {

	public static String platform;

	/** The platform flags, which Application sets from the lower-cased platform name. */
	public static boolean isNokia;

	public static boolean isSonyEricsson;
	public static boolean isIntent;
	public static boolean isEmulator;
}
