package unnamed;

/**
 * The camera of a Scene3D: its viewport and projection, its view (position, target and up, built
 * into matrix while dirty) and the chase state that RaceScene drives each frame: a mode, the
 * transform it follows, an offset, a distance and a lag.
 */
public abstract class CameraBase {

	public Scene3D scene;
	/** Set while the finish view is shown. */
	public RaceScene finishScene;

	public int viewportWidth, viewportHeight;
	/** Width / height in 22.10 fixed point. */
	public int aspectFixed;
	/** tan(fov / 2) in 22.10 fixed point. */
	public int tanHalfFovFixed;
	public float fov, near, far;

	/**
	 * Starts dirty so that matrix is built before the first use.
	 */
	public boolean dirty = true;
	public Matrix4 matrix = new Matrix4();
	public Vec3 position = new Vec3(), target = new Vec3(), up = new Vec3(0, 1, 0);

	/** -2: no chase. */
	public int mode = -2;
	public Matrix4 targetTransform;
	public Vec3 offset = new Vec3(), targetOffset = new Vec3();
	public float distance, lag, baseLag;

	/** intermediate values */
	public static Vec3 tmpA = new Vec3(), tmpB = new Vec3(), tmpC = new Vec3(), tmpD = new Vec3();

	/**
	 * parentGroupId is not kept here.
	 */
	public CameraBase(Scene3D scene, int parentGroupId) {
		this.scene = scene;
	}

	public abstract void setPerspective(float fov, float near, float far);

	public void release() {
		// Drops the scene and the chased transform so a released camera holds neither.
		scene = null;
		finishScene = null;
		targetTransform = null;
	}

	public final void setPosition(Vec3 v) {
		position.copyFrom(v);
		dirty = true;
	}

	public final void setTarget(Vec3 v) {
		target.copyFrom(v);
		dirty = true;
	}

	public final void setUp(Vec3 v) {
		up.copyFrom(v);
		dirty = true;
	}

	/** Chases transform from offset * distance; lag is the percentage of the way not taken per frame. */
	public final void follow(int mode, Matrix4 transform, float distance, float lag, Vec3 offset, Vec3 targetOffset) {
		this.mode = mode;
		targetTransform = transform;
		this.distance = distance;
		// baseLag keeps the lag passed here.
		this.lag = baseLag = lag;
		this.offset.copyFrom(offset);
		this.targetOffset.copyFrom(targetOffset);
	}

	public final void follow(int mode, Matrix4 transform, float distance, float lag, Vec3 offset) {
		// The target offset is zero.
		follow(mode, transform, distance, lag, offset, new Vec3());
	}

	/** Puts the camera back at offset * distance from the chased transform. */
	public final void reset() {
		// tmpA is shared scratch. follow must have run first, since targetTransform is used. An
		// offset of (0, 1, -2) at distance 3 puts the camera at (0, 3, -6) in the chased space.
		tmpA.copyFrom(offset);
		tmpA.scaleInPlace(distance);
		targetTransform.transformPoint(tmpA);
		setPosition(tmpA);
	}
}
