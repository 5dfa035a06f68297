/*
 * Stand-in for the JSR-184 API (javax.microedition.m3g), which no registry serves. It draws nothing:
 * it keeps only the classes, constants and methods that the game calls.
 */
package javax.microedition.m3g;

public class Transform {
	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	/** Row-major 4x4 matrix. */
	public void set(float[] matrix) {
		// Short arrays throw ArrayIndexOutOfBoundsException here, not M3G's
		// IllegalArgumentException.
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void setIdentity() {
		for(int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1f : 0f;
	}

	public void postScale(float sx, float sy, float sz) {
		for(int r = 0; r < 4; r++) {
			m[r * 4] *= sx;
			m[r * 4 + 1] *= sy;
			m[r * 4 + 2] *= sz;
		}
	}

	public void postTranslate(float tx, float ty, float tz) {
		for(int r = 0; r < 4; r++)
			m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
	}

	/** this = this * t */
	public void postMultiply(Transform t) {
		float[] p = new float[16];
		for(int r = 0; r < 4; r++)
			for(int c = 0; c < 4; c++)
				for(int k = 0; k < 4; k++) p[r * 4 + c] += m[r * 4 + k] * t.m[k * 4 + c];
		System.arraycopy(p, 0, m, 0, 16);
	}
}
