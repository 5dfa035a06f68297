package unnamed;

/**
 * Linear fog of a Scene3D: its colour and the distances where it starts and ends.
 */
public final class FogSettings {
	public int color;
	public float near, far;
}
