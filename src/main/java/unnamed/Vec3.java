/*
 * A float 3D vector with length, cross product, normalization, interpolation and a dot product of
 * directions.
 */
package unnamed;

public final class Vec3 extends Vector3
{
	public Vec3()
	{
		super.x = y = z = 0;
	}
	
	public Vec3(float x, float y, float z)
	{
		super(x, y, z);
	}
	
	public final float length()
	{
		return (float)Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
	}
	
	public final float lengthSquared()
	{
		return this.x * this.x + this.y * this.y + this.z * this.z;
	}
	
	public final void cross(Vec3 v1, Vec3 v2)
	{
		// All three parts are computed before any is written, so this may also be v1 or v2.
		float d1 = v1.y * v2.z - v2.y * v1.z;
		float d2 = v1.z * v2.x - v2.z * v1.x;
		float d3 = v1.x * v2.y - v2.x * v1.y;	
		this.x = d1; this.y = d2; this.z = d3;
	}

	public final void normalize()
	{
		float len = this.x * this.x + this.y * this.y + this.z * this.z;

		// The squared length is tested, so zero vectors and those within 1e-10 of unit length stay
		// unchanged.
		if (len == 0 || Math.abs(len - 1) < 1.0e-10f)
			return; // Vector has no length or is already a unit.

		len = 1 / (float)Math.sqrt(len);
		this.x *= len;
		this.y *= len;
		this.z *= len;
	}
	
	private static Vec3 temp = new Vec3();
	
	public final void lerp(Vec3 vector, float s)
	{
		// This uses one static scratch vector. With this at (0,0,0), vector at (10,0,0) and s of
		// 0.25, this becomes (2.5,0,0).
		temp.differenceOf(vector, this);
		temp.scaleInPlace(s);
		this.addInPlace(temp);
	}

	public static float dot(Vec3 v1, Vec3 v2)
	{
		// Both arguments are normalized in place, so the result is the cosine of their angle and
		// the callers' vectors change.
		v1.normalize();
		v2.normalize();
		return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
	}
}
