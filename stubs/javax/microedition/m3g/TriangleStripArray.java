/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	private final int[] indices;
	private final int[] stripLengths;

	/** Copies both arrays, as the real class does: the callers reuse theirs. */
	public TriangleStripArray(int[] indices, int[] stripLengths) {
		// No checks here; M3G rejects strip lengths below three.
		this.indices = indices.clone();
		this.stripLengths = stripLengths.clone();
	}
}
