/*
 * Tests a segment against a triangle and writes the hit point into the caller's vector. All
 * intermediate vectors are static scratch fields shared by every call.
 */
package unnamed;

public final class TriangleMath {

	static {
		new Vec3();
		new Vec3();
		new Vec3();
		new Matrix4();
	}

	private static Vec3 scratchA = new Vec3();
	private static Vec3 scratchB = new Vec3();
	private static Vec3 scratchC = new Vec3();
	private static Vec3 scratchD = new Vec3();
	private static Vec3 scratchE = new Vec3();
	private static Vec3 scratchF = new Vec3();
	private static Vec3 scratchG = new Vec3();
	private static Vec3 scratchH = new Vec3();
	private static Vec3 scratchI = new Vec3();
	private static Vec3 scratchJ = new Vec3();
	private static Vec3 scratchK = new Vec3();
	private static Vec3 scratchL = new Vec3();
	private static Vec3 scratchM = new Vec3();
	private static Vec3 scratchN = new Vec3();

	public static boolean intersectTriangle(Vec3 segStart, Vec3 segEnd, Vec3 hit, Vec3 v0, Vec3 v1, Vec3 v2, Vec3 normal, int major) {
		
		// major == -1: intersect the segment with the triangle plane and test barycentric coordinates;
		// otherwise: test segEnd against the edges projected along the given axis and project it onto the plane
		
		if(major == -1) {
			// Plane test, with triangle (0,0,0), (1,0,0), (0,1,0), normal (0,0,1) and a segment
			// from (0.25,0.25,1) to (0.25,0.25,-1). D = -1 and N = -2, so r = 0.5 and hit =
			// (0.25,0.25,0).
			scratchA.differenceOf(v1, v0);
			scratchB.differenceOf(v2, v0);
			scratchC.differenceOf(segEnd, segStart);
			scratchD.differenceOf(segStart, v0);
			float D = -(normal.x * scratchD.x + normal.y * scratchD.y + normal.z * scratchD.z);
			float N =  normal.x * scratchC.x + normal.y * scratchC.y + normal.z * scratchC.z;
			// A segment parallel to the plane counts as a hit only when its start lies in the
			// plane, and then hit is segEnd.
			if(Math.abs(N) < 1e-10f) {
				if(Math.abs(D) < 1e-10f) {
					hit.copyFrom(segEnd);
					return true;
				}
				return false;
			}
			float r = D / N;
			hit.x = segStart.x + r * scratchC.x;
			hit.y = segStart.y + r * scratchC.y;
			hit.z = segStart.z + r * scratchC.z;
			
			float d00 = scratchA.x * scratchA.x + scratchA.y * scratchA.y + scratchA.z * scratchA.z;
			float d01 = scratchA.x * scratchB.x + scratchA.y * scratchB.y + scratchA.z * scratchB.z;
			float d11 = scratchB.x * scratchB.x + scratchB.y * scratchB.y + scratchB.z * scratchB.z;
			scratchE.differenceOf(hit, v0);
			float d0p = scratchE.x * scratchA.x + scratchE.y * scratchA.y + scratchE.z * scratchA.z;
			float d1p = scratchE.x * scratchB.x + scratchE.y * scratchB.y + scratchE.z * scratchB.z;
			// denom and both numerators share one sign flip, so u and v are the usual barycentric
			// weights. In the example d00 = d11 = 1, d01 = 0 and d0p = d1p = 0.25, which gives u =
			// v = 0.25. hit already holds the plane point even if the range test then rejects it.
			float denom = (d01 * d01) - (d00 * d11);
			float u = ((d01 * d1p) - (d11 * d0p)) / denom;
			float v = ((d01 * d0p) - (d00 * d1p)) / denom;
			// A plane point beyond either segment end is no hit.
			if(r < 0.0f || r > 1.0f || u < 0.0f || v < 0.0f || (u + v) > 1.0f)
				return false;
		} else {
			// This branch uses only segEnd and ignores normal. Each edge is crossed with the
			// vector from its start vertex to segEnd in the two axes other than major: 1 drops y,
			// 0 drops x, and any other value drops z. The point fails if the first value's sign
			// opposes either of the others beyond 1e-10.
			scratchF.differenceOf(v1, v0);
			scratchG.differenceOf(v2, v1);
			scratchH.differenceOf(v0, v2);
			scratchI.differenceOf(segEnd, v0);
			scratchJ.differenceOf(segEnd, v1);
			scratchK.differenceOf(segEnd, v2);
			
			if(major == 1) {
				scratchL.y = scratchF.z * scratchI.x - scratchI.z * scratchF.x;
				scratchM.y = scratchG.z * scratchJ.x - scratchJ.z * scratchG.x;
				scratchN.y = scratchH.z * scratchK.x - scratchK.z * scratchH.x;
		
				if(scratchL.y * scratchM.y < -1e-10f || scratchL.y * scratchN.y < -1e-10f)
					return false;
			} else if(major == 0) {
				scratchL.x = scratchF.y * scratchI.z - scratchI.y * scratchF.z;
				scratchM.x = scratchG.y * scratchJ.z - scratchJ.y * scratchG.z;
				scratchN.x = scratchH.y * scratchK.z - scratchK.y * scratchH.z;
		
				if(scratchL.x * scratchM.x < -1e-10f || scratchL.x * scratchN.x < -1e-10f)
					return false;
				
			} else {
				// With the triangle above and segEnd (0.25,0.25,5), the three values are 0.25, 0.5
				// and 0.25, so the test passes.
				scratchL.z = scratchF.x * scratchI.y - scratchI.x * scratchF.y;
				scratchM.z = scratchG.x * scratchJ.y - scratchJ.x * scratchG.y;
				scratchN.z = scratchH.x * scratchK.y - scratchK.x * scratchH.y;
		
				if(scratchL.z * scratchM.z < -1e-10f || scratchL.z * scratchN.z < -1e-10f)
					return false;
			}
			
			float ax = v0.x;
			float ay = v0.y;
			float az = v0.z;
			float bx = v1.x;
			float by = v1.y;
			float bz = v1.z;
			float cx = v2.x;
			float cy = v2.y;
			float cz = v2.z;
			float e1x = bx - ax;
			float e1y = by - ay;
			float e1z = bz - az;
			float e2x = cx - ax;
			float e2y = cy - ay;
			float e2z = cz - az;
			// (a,b,c) is e1 x e2 and d is -(a*ax + b*ay + c*az), giving the plane a*x + b*y + c*z
			// + d = 0. The major coordinate is solved from it, with the other two taken from
			// segEnd; in the example a = b = 0, c = 1, d = 0, so hit = (0.25,0.25,0). A plane
			// edge-on to that axis returns false and leaves hit untouched.
			float a = (e1y * e2z) - (e1z * e2y);
			float b = (e1z * e2x) - (e1x * e2z);
			float c = (e1x * e2y) - (e1y * e2x);
			float d = (ax * ((e1z * e2y) - (e1y * e2z))) + (ay * ((e1x * e2z) - (e1z * e2x))) + (az * ((e1y * e2x) - (e1x * e2y)));
			if(major == 1) {
				if(Math.abs(b) < 1e-10f)
					return false;
				hit.x = segEnd.x;
				hit.y = ((- d - a * segEnd.x - c * segEnd.z) / b);
				hit.z = segEnd.z;
			} else if(major == 0) {
				if(Math.abs(a) < 1e-10f)
					return false;
				hit.x = (- d - b * segEnd.y - c * segEnd.z) / a;
				hit.y = segEnd.y;
				hit.z = segEnd.z;
			} else {
				if(Math.abs(c) < 1e-10f)
					return false;
				hit.x = segEnd.x;
				hit.y = segEnd.y;
				hit.z = (- d - a * segEnd.x - b * segEnd.y) / c;
			}
		}
		return true;
	}
	
}
