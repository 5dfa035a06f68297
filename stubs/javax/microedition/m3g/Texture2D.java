/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;

	/**
	 * M3G rejects a null or non-power-of-two image; this stub accepts any.
	 */
	public Texture2D(Image2D image) {
	}

	public void setBlending(int func) {
	}
}
