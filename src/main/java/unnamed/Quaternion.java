package unnamed;

/**
 * Unit quaternion class
 */
public final class Quaternion {

	/** The four components; w is the scalar. */
	public float w, x, y, z;

	/**intermediate value*/
	public static Vec3 tmpAxis = new Vec3();
	/**intermediate value*/
	public static AxisAngle tmpAxisAngle = new AxisAngle();


	public Quaternion() {
		w =1f;
		z =0f;
		x =0f;
		y =0f;
	}

	public final void setIdentity() {
		w =1f;
		z =0f;
		x =0f;
		y =0f;
	}

	/**Spherical linear interpolation from this orientation towards src1
	 * @param alpha Degree of interpolation to apply (0.5 to mix equally)*/
	public final void slerp(Quaternion src1, float alpha) {
		float angle, cosomega, sinomega, scale1, scale2;
		if((cosomega=w *src1.w +x *src1.x +y *src1.y +z *src1.z)<0f) {
			//flip src1 to take the shorter path
			src1.w = -src1.w;
			src1.x = -src1.x;
			src1.y = -src1.y;
			src1.z = -src1.z;
			cosomega = -cosomega;
		}
		//interpolate using spherical lerp
		if(1.0f-Math.abs(cosomega)>1e-10f) { //epsilon
			angle = MathUtil.acos(cosomega);
			sinomega = MathUtil.sin(angle);
			scale1 = MathUtil.sin((1.0f-alpha)*angle)/sinomega;
			scale2 = MathUtil.sin(alpha*angle)/sinomega;
		} else {
			//angle too small, linear interpolate as approximation
			scale1 = 1.0f-alpha;
			scale2 = alpha;
		}
		z = scale1 *z +scale2 *src1.z;
		w = scale1 *w +scale2 *src1.w;
		x = scale1 *x +scale2 *src1.x;
		y = scale1 *y +scale2 *src1.y;
	}

}
