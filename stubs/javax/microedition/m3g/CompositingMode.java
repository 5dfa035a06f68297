/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	public static final int REPLACE = 68;

	public void setDepthWriteEnable(boolean enable) {
	}

	public void setBlending(int mode) {
	}

	/**
	 * Accepts any value; M3G rejects values outside 0..1.
	 */
	public void setAlphaThreshold(float threshold) {
	}

	public void setDepthOffset(float factor, float units) {
	}
}
