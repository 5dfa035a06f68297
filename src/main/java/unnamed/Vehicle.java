package unnamed;

/**
 * A car in a race: its body, its model and sub-meshes, its progress along the track (segments,
 * checkpoints and laps) and the controls that RaceScene drives it with.
 */
public abstract class Vehicle {

	public Body body = new Body();
	public Group3D mesh;
	public Billboard shadow;
	public Mesh chassis, frontLeftWheel, frontRightWheel, rearLeftWheel, rearRightWheel;
	public Material2 bodyMaterial, wheelMaterial;
	/** Full extents of the chassis; the wheel scale is 1 / wheel radius. */
	public float width, height, length, bodyTop, wheelScale, wheelRotation;
	public Matrix4 wheelSpin = new Matrix4();

	/** Segments passed since the start, not wrapped; segmentIndex is the wrapped one. */
	public int segmentsTraveled, segmentIndex;
	public int lapsLeft;
	/** The next of the five sector boundaries. */
	public int checkpoint;
	public boolean finished;
	/** The race time at the finish, in seconds. */
	public float finishTime;
	/** Facing against the track. */
	public boolean reverse;
	public boolean inExercise, retired, active;
	/** Above cruising speed: the car keeps accelerating while no pedal is held. */
	public boolean fast;
	/** Steering position, -1.15 (left) to 1.15 (right). */
	public float steer;

	/** intermediate values */
	protected static Vec3 tmpVecA = new Vec3(), tmpVecB = new Vec3();
	protected static Quaternion tmpQuatB = new Quaternion(), tmpQuatA = new Quaternion();
	protected static Matrix4 tmpMatrix = new Matrix4();
	protected static AxisAngle tmpAxisAngle = new AxisAngle();

	/**
	 * secs is the time step in seconds.
	 */
	public abstract void update(float secs);

	/** Direction 0 steers left, 1 right, 2 back to the centre. */
	public abstract void steer(int direction, float secs);

	public abstract void accelerate(float secs);

	public abstract void brake(float secs);

	public abstract void resetSteer();

	/** Turns the wheel to yaw about y and by the spin about x, keeping its place. */
	protected final void spinWheel(Mesh wheel, float yaw) {
		// Yaw and spin are built in the shared tmpMatrix and only their rotation reaches the
		// wheel.
		tmpMatrix.setRotationY(yaw);
		tmpMatrix.multiply(wheelSpin);
		wheel.transform.setRotationOf(tmpMatrix);
	}
}
