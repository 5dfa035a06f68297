/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	public void setGeneric(Transform t) {
	}
}
