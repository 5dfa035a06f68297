/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;

	public static Graphics3D getInstance() {
		if(instance == null) instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
	}

	public void releaseTarget() {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void resetLights() {
	}

	/**
	 * Always 0 here; M3G returns the index of each light added.
	 */
	public int addLight(Light light, Transform transform) {
		return 0;
	}

	public void setLight(int index, Light light, Transform transform) {
	}

	public void setViewport(int x, int y, int width, int height) {
	}

	/** Draws nothing. */
	public void clear(Background background) {
	}

	/** Draws nothing. */
	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
	}
}
