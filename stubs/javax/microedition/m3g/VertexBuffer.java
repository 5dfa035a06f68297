/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private VertexArray normals;

	/**
	 * Unlike M3G, this stub discards positions; only normals are kept.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setTexCoords(int unit, VertexArray coords, float scale, float[] bias) {
	}

	public void setNormals(VertexArray normals) {
		this.normals = normals;
	}

	public VertexArray getNormals() {
		return normals;
	}

	public void setDefaultColor(int argb) {
	}
}
