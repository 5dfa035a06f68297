package unnamed;

/**
 * Row-major 4x4 float matrix acting on column vectors, p' = M * p, with the translation in
 * m03, m13 and m23. A new matrix is the identity.
 */
public final class Matrix4 {

	public float m00 = 1, m01, m02, m03;
	public float m10, m11 = 1, m12, m13;
	public float m20, m21, m22 = 1, m23;
	public float m30, m31, m32, m33 = 1;

	/** intermediate values */
	public static Vec3 tempVectorA = new Vec3(), tempVectorB = new Vec3(), tempVectorC = new Vec3();

	public final void set(Matrix4 m) {
		m00 = m.m00; m01 = m.m01; m02 = m.m02; m03 = m.m03;
		m10 = m.m10; m11 = m.m11; m12 = m.m12; m13 = m.m13;
		m20 = m.m20; m21 = m.m21; m22 = m.m22; m23 = m.m23;
		m30 = m.m30; m31 = m.m31; m32 = m.m32; m33 = m.m33;
	}

	public final void setIdentity() {
		m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = m30 = m31 = m32 = 0;
		m00 = m11 = m22 = m33 = 1;
	}

	/** this = a * b; either may be this. */
	public final void setProduct(Matrix4 a, Matrix4 b) {
		// All sixteen results go into locals before any field is written. This is what lets a or b
		// be this.
		float t00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20 + a.m03 * b.m30;
		float t01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21 + a.m03 * b.m31;
		float t02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22 + a.m03 * b.m32;
		float t03 = a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + a.m03 * b.m33;
		float t10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20 + a.m13 * b.m30;
		float t11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21 + a.m13 * b.m31;
		float t12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22 + a.m13 * b.m32;
		float t13 = a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + a.m13 * b.m33;
		float t20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20 + a.m23 * b.m30;
		float t21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21 + a.m23 * b.m31;
		float t22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22 + a.m23 * b.m32;
		float t23 = a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + a.m23 * b.m33;
		float t30 = a.m30 * b.m00 + a.m31 * b.m10 + a.m32 * b.m20 + a.m33 * b.m30;
		float t31 = a.m30 * b.m01 + a.m31 * b.m11 + a.m32 * b.m21 + a.m33 * b.m31;
		float t32 = a.m30 * b.m02 + a.m31 * b.m12 + a.m32 * b.m22 + a.m33 * b.m32;
		float t33 = a.m30 * b.m03 + a.m31 * b.m13 + a.m32 * b.m23 + a.m33 * b.m33;
		m00 = t00; m01 = t01; m02 = t02; m03 = t03;
		m10 = t10; m11 = t11; m12 = t12; m13 = t13;
		m20 = t20; m21 = t21; m22 = t22; m23 = t23;
		m30 = t30; m31 = t31; m32 = t32; m33 = t33;
	}

	/** this = this * m */
	public final void multiply(Matrix4 m) {
		setProduct(this, m);
	}

	/** The rotation of a unit quaternion (w is the scalar), with no translation. */
	public final void setRotation(Quaternion q) {
		float x = q.x, y = q.y, z = q.z, w = q.w;
		// setIdentity clears the translation and the bottom row, and the lines below overwrite the
		// 3x3.
		setIdentity();
		// q is not normalized here. A non-unit quaternion gives a scaled, non-orthogonal matrix.
		m00 = 1 - 2 * (y * y + z * z); m01 = 2 * (x * y - w * z); m02 = 2 * (x * z + w * y);
		m10 = 2 * (x * y + w * z); m11 = 1 - 2 * (x * x + z * z); m12 = 2 * (y * z - w * x);
		m20 = 2 * (x * z - w * y); m21 = 2 * (y * z + w * x); m22 = 1 - 2 * (x * x + y * y);
	}

	/** Copies the 3x3 rotation of m and keeps this translation. */
	public final void setRotationOf(Matrix4 m) {
		m00 = m.m00; m01 = m.m01; m02 = m.m02;
		m10 = m.m10; m11 = m.m11; m12 = m.m12;
		m20 = m.m20; m21 = m.m21; m22 = m.m22;
	}

	public final void setRotationX(float a) {
		setIdentity();
		// Positive a turns +y toward +z. At a quarter turn, (0,1,0) maps to (0,0,1).
		m11 = m22 = MathUtil.cos(a);
		m21 = MathUtil.sin(a);
		m12 = -m21;
	}

	public final void setRotationY(float a) {
		setIdentity();
		// Positive a turns +z toward +x.
		m00 = m22 = MathUtil.cos(a);
		m02 = MathUtil.sin(a);
		m20 = -m02;
	}

	public final void getTranslation(Vector3 v) {
		v.set(m03, m13, m23);
	}

	/** Sets the translation and keeps the rotation. */
	public final void setTranslation(Vector3 v) {
		m03 = v.x;
		m13 = v.y;
		m23 = v.z;
	}

	public final void setToTranslation(Vector3 v) {
		setIdentity();
		setTranslation(v);
	}

	/** Turns a direction by the 3x3 rotation only. */
	public final void rotate(Vector3 v) {
		// The translation column is ignored, so this fits directions, not points.
		v.set(m00 * v.x + m01 * v.y + m02 * v.z, m10 * v.x + m11 * v.y + m12 * v.z, m20 * v.x + m21 * v.y + m22 * v.z);
	}

	public final void transformPoint(Vector3 v) {
		// Rotation first, then translation, which is M * p with w = 1.
		rotate(v);
		v.x += m03;
		v.y += m13;
		v.z += m23;
	}

	/** A GL-style projection looking down -z; fov is the vertical angle in degrees. */
	public final void makePerspective(float fov, float aspect, float near, float far) {
		// 0.017453292 is pi/180, so fov 90 gives f = 1/tan(45 degrees) = 1. fov must lie strictly
		// between 0 and 180.
		float f = 1f / (float) Math.tan(fov * 0.017453292f * 0.5f);
		setIdentity();
		m00 = f / aspect;
		m11 = f;
		// Maps z = -near to -1 and z = -far to +1 after the divide by w, so near must differ from
		// far.
		m22 = (far + near) / (near - far);
		m23 = 2 * far * near / (near - far);
		// w' = -z, which makes the divide use the distance in front of the camera.
		m32 = -1;
		m33 = 0;
	}
}
