package unnamed;

public final class IntVector3 {
	
	public int x, y, z;

	/**
	 * The scene argument is not used.
	 */
	public IntVector3(Scene3D scene, int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
}
