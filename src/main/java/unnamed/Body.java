package unnamed;

/**
 * Rigid body state; tempForces and tempTransform are shared scratch values for all bodies.
 */
public final class Body {
	public Light2 shape;

	public float mass;
	public float rotationX, rotationY, rotationZ;
	public float damping = .5f;

	public boolean isStatic, isKinematic, isSleeping;

	public float velocityX, velocityY, velocityZ;
	public float maxDistance =100000000f;

	public Vec3 forces = new Vec3(), torques = new Vec3(), impulses = new Vec3();

	public float restitution;

	public Matrix4 transform = new Matrix4();
	public boolean isCollidable, isActive;

	public static Vec3 tempForces = new Vec3();
	public static Matrix4 tempTransform = new Matrix4();

	static {
		//forces Quaternion class initialization
		new Quaternion();
	}

	public Body() {
	}

}
