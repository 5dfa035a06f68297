package unnamed;

/**
 * Rigid body state; tmpVec and tmpMatrix are shared scratch values for all bodies.
 */
public final class Body {
	public Group3D shape;

	public float mass;
	public float rotationX, rotationY, rotationZ;
	public float damping = .5f;

	public boolean isStatic, isKinematic, isSleeping;

	public float velocityX, velocityY, velocityZ;
	public float gripSpeed =100000000f;

	public Vec3 position = new Vec3(), torques = new Vec3(), previousPosition = new Vec3();

	public float restitution;

	public Matrix4 transform = new Matrix4();
	public boolean isCollidable, isActive;

	/** Speed along the heading; forward is the direction of motion, headingCos its cosine to the heading. */
	public float speed, headingCos, acceleration, gravity, friction;
	public Vec3 forward = new Vec3();
	/** sliding: past the grip speed. airborne: off the ground; wasAirborne: on the last update. */
	public boolean sliding, airborne, wasAirborne, collided, bumping, offTrack, braking;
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
