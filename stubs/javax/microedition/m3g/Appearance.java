/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	public void setMaterial(Material m) {
	}

	public void setPolygonMode(PolygonMode p) {
	}

	public void setFog(Fog f) {
	}

	public void setCompositingMode(CompositingMode c) {
	}

	public void setTexture(int unit, Texture2D t) {
	}
}
