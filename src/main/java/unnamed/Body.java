package unnamed;

/**
 * Rigid body state; tempForces and tempTransform are shared scratch values for all bodies.
 */
public final class Body {
	public Group3D shape;

	public float mass;
	public float rotationX, rotationY, rotationZ;
	public float damping = .5f;

	public boolean isStatic, isKinematic, isSleeping;

	public float velocityX, velocityY, velocityZ;
	public float maxDistance =100000000f;

	public Vec3 checkpointPos = new Vec3(), torques = new Vec3(), impulses = new Vec3();

	public float restitution;

	public Matrix4 transform = new Matrix4();
	public boolean isCollidable, isActive;

	/** Speed along the heading; forward is the direction of motion, forward2 its cosine to the heading. */
	public float speed, forward2, acceleration, gravity, friction;
	public Vec3 forward = new Vec3();
	/** wheelY: sliding past the grip limit. isSideways: off the ground; wasSideways: on the last update. */
	public boolean wheelY, isSideways, wasSideways, collided, bumping, offTrack, braking;
	public float fallSpeed, steerAngle, elapsedSpin;

	public static Vec3 tmpVec = new Vec3();
	public static Matrix4 tmpMatrix = new Matrix4();

	static {
		//forces Quaternion class initialization
		new Quaternion();
	}

	public Body() {
	}

}
