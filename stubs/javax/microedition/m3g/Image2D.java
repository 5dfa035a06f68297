/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
	public static final int ALPHA = 96;
	public static final int RGBA = 100;

	public Image2D(int format, int width, int height, byte[] image) {
	}

	public Image2D(int format, Object image) {
	}
}
