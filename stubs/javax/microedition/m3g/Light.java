/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class Light extends Node {
	public static final int AMBIENT = 128;

	public void setMode(int mode) {
	}

	public void setColor(int rgb) {
	}
}
