/*
 * Plain integer triple; setFromVector scales each float component by 65536 and truncates, so 1.5
 * becomes 98304.
 */
package unnamed;

public final class IntVector3 {
	
	public int x, y, z;

	public IntVector3() {
	}

	public IntVector3(Scene3D scene, int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The vector in 16.16 fixed point. */
	public final void setFromVector(Vector3 v) {
		set((int)(v.x * 65536f), (int)(v.y * 65536f), (int)(v.z * 65536f));
	}
}
