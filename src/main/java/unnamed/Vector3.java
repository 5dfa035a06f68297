/*
 * Mutable float 3-vector whose operations write into this instance instead of allocating. Each
 * component is computed only from the same components of the arguments, so this may also be passed
 * as an argument.
 */
package unnamed;

/**
 * 3-dimensional vector class
 */
public class Vector3 {

	public float x,y,z;

	
	public Vector3() {
		//zeroed point
		x =0;
		y =0;
		z =0;
	}

	public Vector3(float vx, float vy, float vz) {
		x =vx;
		y =vy;
		z =vz;
	}

	public final void set(float vx, float vy, float vz) {
		x =vx;
		y =vy;
		z =vz;
	}

	public final void copyFrom(Vector3 src) {
		x =src.x;
		y =src.y;
		z =src.z;
	}

	//set from 16.16 fixed point coordinates
	public final void setFixed(int fx, int fy, int fz) {
		// 16.16 fixed point: 65536 becomes 1.0, 98304 becomes 1.5.
		x = fx*(1f/65536f);
		y = fy*(1f/65536f);
		z = fz*(1f/65536f);
	}

	public final void sumOf(Vector3 src1, Vector3 src2) {
		x = src1.x+src2.x;
		y = src1.y+src2.y;
		z = src1.z+src2.z;
	}

	public final void addInPlace(Vector3 p) {
		x += p.x;
		y += p.y;
		z += p.z;
	}

	/**
	 * Order matters: this becomes src minus src1.
	 */
	public final void differenceOf(Vector3 src, Vector3 src1) {
		x = src.x-src1.x;
		y = src.y-src1.y;
		z = src.z-src1.z;
	}

	public final void subtractInPlace(Vector3 src) {
		x -= src.x;
		y -= src.y;
		z -= src.z;
	}

	public final void negate() {
		x =-x;
		y =-y;
		z =-z;
	}

	/**
	 * Sets this to src times t; src is left unchanged unless it is this.
	 */
	public final void setScaled(float t, Vector3 src) {
		x = t*src.x;
		y = t*src.y;
		z = t*src.z;
	}

	public final void scaleInPlace(float ratio) {
		x *=ratio;
		y *=ratio;
		z *=ratio;
	}

}
