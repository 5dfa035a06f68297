/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class Fog extends Object3D {
	public static final int LINEAR = 81;

	public void setMode(int mode) {
	}

	public void setColor(int rgb) {
	}

	public void setLinear(float near, float far) {
	}
}
