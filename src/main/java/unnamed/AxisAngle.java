package unnamed;

/**
 * A rotation by angle (radians) about the axis (x, y, z).
 */
public final class AxisAngle {
	public float x, y, z, angle;
}
