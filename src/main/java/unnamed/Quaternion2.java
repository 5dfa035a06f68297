package unnamed;

/**
 * The four components of a quaternion; w is the scalar.
 */
public class Quaternion2 {
	public float w, x, y, z;
}
