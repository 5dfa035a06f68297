/*
 * Loads a kart model, its wheel nodes and a ground shadow into the race scene, then moves the kart
 * once per update call. The update runs fixed steps in order: track and checkpoint progress,
 * motion with grip-limited sliding and falling, optional automatic driving toward the next track
 * point, ground snapping and border handling, speed loss and yaw, and wheel poses. The steps share
 * the inherited body state and the scratch vectors, quaternions and matrix, which each step
 * overwrites, so reordering them changes results. The public steer, accelerate and brake methods
 * change the same speed and steer values that the automatic driver uses.
 */
package unnamed;

/** Class that holds the needed information for a kartcar object.  Instances of
<code>KartCar</code> represent drivers, or cars on the track. */
public final class KartCar extends Vehicle
{
	/** Current skid jitter */
	private boolean jitter;

	/** Seconds spent in the air. */
	private float airTime;

	/** Lateral offset on the track, checked against the race borders. */
	private int lateralOffset;

	/** Reference to current race */
	private RaceScene race;

	/** Loads the kart model, its textures and its shadow. */
	public KartCar( String path, String dirname, String name, RaceScene race )
	{
		this.race = race;
		body.mass = 15.0f;
		body.gripSpeed = 37.52f;
		body.damping = 0.6f;
		// When true, update drives the car with updateDriver, and a border hit turns the car
		// instead of stopping it.
		inExercise = race.app.isInExercise;
		airTime = 0;
		checkpoint = 0;
		// Counts down in updateProgress once per full lap of five checkpoints; reaching zero
		// finishes the race for this car.
		lapsLeft = race.minLaps;

		mesh = race.resourceCache.load( StringUtil.resolvePath( dirname, name + ".3DS" ), 3.2f, race.textureCache );
		mesh.userData = this;
		mesh.cullMode = 0;
		race.scene3D.addNode( name, mesh );
		mesh.find( "dummy" ).enabled = false;

		// Find important nodes.
		chassis = mesh.find( "body" );
		frontLeftWheel = mesh.find( "flwheel" );
		frontRightWheel = mesh.find( "frwheel" );
		rearLeftWheel = mesh.find( "rlwheel" );
		rearRightWheel = mesh.find( "rrwheel" );
		bodyMaterial = mesh.getMaterial( "body" );
		wheelMaterial = mesh.getMaterial( "wheel" );
		bodyMaterial.texture = race.textureCache.load( StringUtil.resolvePath( dirname, name + "_body.gif" ), true );
		Texture texture = race.textureCache.load( StringUtil.resolvePath( dirname, "common/wheel.gif" ), true );
		wheelMaterial.alphaTexture = texture;
		wheelMaterial.texture = texture;
		wheelMaterial.frame = wheelMaterial.texture.frame.width;
		wheelMaterial.alphaTested = true;

		mesh.setEnabled( true );
		mesh.buildRenderBuffers( true );
		TextureUtil.uploadTextures( mesh );
		mesh.unload();
		// The chassis extents size the shadow and set bodyTop below.
		width = chassis.extent.x;
		height = chassis.extent.y;
		length = chassis.extent.z;
		// updateTrack adds bodyTop to the ground height to place the body; for example, a height
		// of 1.0 puts the body 0.6 above the ground.
		bodyTop = ( height * 0.6f );
		// Turns distance travelled into wheel angle by dividing it by half the wheel's y extent;
		// an extent of 0.5 gives a wheelScale of 4.
		wheelScale = 1.0f / (frontLeftWheel.extent.y * 0.5f);

		// Other initialization.
		Texture t = race.textureCache.load( StringUtil.resolvePath( dirname, "common/shadow.gif" ), true );
		// The sizes are truncated to ints; for example, a width of 0.5 gives 30.
		shadow = new Billboard( 0.01f, (int)(width * 60.0f), (int)(length * 55.0f), 1, null, t );
		shadow.cullMode = 0;
		shadow.setDepthOffset( 65536.0f );
		shadow.buildRenderBuffers( true );
		Material2 stats = shadow.getMaterial();
		stats.transparency = 0;
		stats.alphaTested = true;
		// updateTrack rewrites the shadow transform on each step while the mesh is visible.
		race.scene3D.addNode( "shadow", shadow );
	}

	/** Perform update for current time step. */
	public final void update( float secs )
	{
		// Progress is computed from the position left by the last step, so the driver and the
		// track checks below use the current segmentIndex.
		updateProgress();
		updateBody( secs );
		// Airborne cars get no driver input.
		if (inExercise && race.running && !body.airborne) updateDriver( secs );
		updateTrack( secs );
		updateHandling( secs );
		updateTransform( secs );
	}

	/** Moves the body along its heading and lets it fall while in the air. */
	private void updateBody( float secs )
	{
		// Climbing shortens the step and descending lengthens it: forward.y of 0.2 gives 0.9 and
		// -0.2 gives 1.1.
		float slopeFactor = 1.0f - 0.5f * body.forward.y;
		float distance = body.speed * slopeFactor * secs;
		Body.tmpVec.set( 0.0f, 0.0f, 1.0f );
		// tmpVec now holds the heading, the body's local +Z in world space.
		body.transform.rotate( Body.tmpVec );
		float speed = Math.abs( body.speed );
		if (!body.airborne && body.gripSpeed > 0.0f && speed > body.gripSpeed)
		{
			// Above the grip limit the direction of motion only partly follows the heading.
			float grip = MathUtil.clamp( secs * body.gripSpeed / (speed * body.damping), 0.03f, 1.0f );
			body.forward.lerp( Body.tmpVec, grip );
			// A lower headingCos means a wider slide; updateHandling brakes harder below 0.985.
			body.headingCos = Vec3.dot( body.forward, Body.tmpVec );
			body.sliding = true;
		}
		else
		{
			body.forward.copyFrom( Body.tmpVec );
			body.sliding = false;
		}
		// The car moves along forward, not along the heading, and a negative speed moves it
		// backwards.
		Body.tmpVec.set( body.forward.x * distance, body.forward.y * distance, body.forward.z * distance );
		body.position.addInPlace( Body.tmpVec );
		if (body.airborne)
		{
			if (!body.wasAirborne)
			{
				// Fall speed restarts from zero on the first airborne step.
				body.fallSpeed = 0.0f;
			}
			// mass acts as the downward acceleration, so after one second in the air fallSpeed is
			// 15.
			body.fallSpeed += body.mass * secs;
			body.position.y += -body.fallSpeed * secs;
		}
		body.wasAirborne = body.airborne;
		body.collided = false;
	}

	/** Turns the car towards the next track point and controls its speed. */
	private void updateDriver( float secs )
	{
		// Both directions are flattened to the XZ plane, so the turn is about the vertical axis
		// only.
		tmpVecA.copyFrom( body.forward );
		tmpVecB.copyFrom( race.getTrackPoint( segmentIndex + 1 ) );
		tmpVecB.subtractInPlace( body.position );
		tmpVecB.y = 0.0f;
		tmpVecA.y = 0.0f;
		quaternionFromAxes( tmpQuatA, tmpVecA, tmpVecB );
		tmpQuatB.setIdentity();
		// Only part of the turn is applied per step, for example 6% when secs is 0.02; the cap of
		// 30% applies from secs 0.1 up.
		tmpQuatB.slerp( tmpQuatA, Math.min( secs * 3.0f, 0.3f ) );
		tmpMatrix.setRotation( tmpQuatB );
		// Premultiplying applies the turn in world space.
		body.transform.setProduct( tmpMatrix, body.transform );
		// A finished car holds its speed near 10.
		if (finished)
		{
			if (body.speed > 10.0f) brake( secs );
			else accelerate( secs );
		}
		else
		{
			// The y part of the partial turn measures how sharp the bend is; exactly 0.015 neither
			// brakes nor accelerates.
			float turn = Math.abs( tmpQuatB.y );
			if (turn > 0.015f) brake( secs );
			else if (turn < 0.015f) accelerate( secs );
		}
		float steerSecs = secs * 0.12f;
		// Direction 1 raises steer, 0 lowers it, and 2 recentres it inside the ±0.004 dead zone.
		if (tmpQuatB.y > 0.004f) steer( 1, steerSecs );
		else if (tmpQuatB.y < -0.004f) steer( 0, steerSecs );
		else steer( 2, steerSecs );
		// The driver has already turned the transform directly, so updateHandling adds no yaw;
		// steer still leans the body and turns the front wheels.
		body.steerAngle = 0.0f;
	}

	/** Keeps the car on the ground and inside the track borders. */
	private void updateTrack( float secs )
	{
		Vec3[] points = race.trackPoints;
		Vector3 previous = body.previousPosition;
		Vector3 pos = body.position;
		Vec3 localDirection = race.trackDirections[segmentIndex];
		Matrix4 bodyMatrix = body.transform;
		// forwardAngle is the dot product of the motion direction with the reversed segment
		// direction; it decides below whether a border hit stops the car, how much speed survives
		// a border turn, and reverse.
		tmpVecA.set( -localDirection.x, -localDirection.y, -localDirection.z );
		float forwardAngle = Vec3.dot( body.forward, tmpVecA );
		tmpVecA.copyFrom( pos );
		// The ground query starts 10 units above the car; afterwards tmpVecA.y is used as the
		// ground height and tmpVecB as the direction the body is tilted onto.
		tmpVecA.y += 10f;
		TriangleGrid grid = race.ground;
		Mesh area = grid.findGround( tmpVecA, tmpVecB, true );
		if (area != null)
		{
			// The index of the ground triangle hit selects a value from 5 down to -4 in steps of
			// one every two triangles, cycling every 20, then a positive result is lowered by one;
			// any non-zero result turns on jitter below.
			lateralOffset = 5 - ((grid.lastHit.index % 20) >> 1);
			// For example, triangle 0 gives 5 then 4, triangle 10 gives 0, and triangle 19 gives
			// -4.
			if (lateralOffset > 0) lateralOffset--;
			float aboveY = tmpVecA.y;
			float y = aboveY + bodyTop;
			float yDelta = y - pos.y;
			boolean wasInAir = body.airborne;
			// The body counts as airborne only when it is more than 0.1 above its ground height.
			if (yDelta < -0.1f)
			{
				body.airborne = true;
			}
			else
			{
				body.airborne = false;
			}
			boolean onGround = !body.airborne;
			// Hidden cars skip tilting and shadow placement, but their height is still snapped
			// below.
			if (mesh.visible)
			{
				tmpVecA.set( 0, 1, 0 );
				bodyMatrix.rotate( tmpVecA );
				// tmpQuatA tilts the body's up vector onto the ground direction.
				quaternionFromAxes( tmpQuatA, tmpVecA, tmpVecB );
				Matrix4 rotate = tmpMatrix;
				rotate.setRotation( tmpQuatA );
				Matrix4 shadowMatrix = shadow.transform;
				shadowMatrix.set( bodyMatrix );
				shadowMatrix.setProduct( rotate, shadowMatrix );
				float spaceOffset = 0.2f;
				shadowMatrix.m03 = pos.x;
				// The shadow sits 0.2 above the ground under the car, whatever the car's height.
				shadowMatrix.m13 = aboveY + spaceOffset;
				shadowMatrix.m23 = pos.z;
				if (onGround)
				{
					if (!wasInAir)
					{
						tmpQuatB.setIdentity();
						// On a grounded step after a grounded step, only secs * 10 of the tilt is
						// kept, for example 20% at secs 0.02; on the landing step the full tilt
						// applies.
						tmpQuatA.slerp( tmpQuatB, Math.max( 1.0f - secs * 10.0f, 0.0f ) );
					}
					airTime = 0.0f;
					tmpMatrix.setRotation( tmpQuatA );
					bodyMatrix.setProduct( tmpMatrix, bodyMatrix );
					// Lean grows with speed and is 0.08 at the top speed of 46.9; steer 1 at that
					// speed gives a lean of 0.04.
					float angle = 0.08f * body.speed / 46.9f;
					float max = 0.25f;
					float horizAngle = MathUtil.clamp( (steer * angle * 0.5f), -max, max );
					if (jitter) horizAngle += MathUtil.randomFloat( -angle, angle );
					// Lean the body into the turn.
					float sinLean = MathUtil.sin( horizAngle );
					float cosLean = MathUtil.cos( horizAngle );
					tmpMatrix.m00 = cosLean;
					tmpMatrix.m01 = -sinLean;
					tmpMatrix.m02 = 0.0f;
					tmpMatrix.m03 = 0.0f;
					tmpMatrix.m10 = sinLean;
					tmpMatrix.m11 = cosLean;
					tmpMatrix.m12 = 0.0f;
					tmpMatrix.m13 = 0.0f;
					tmpMatrix.m20 = 0.0f;
					tmpMatrix.m21 = 0.0f;
					tmpMatrix.m22 = 1.0f;
					tmpMatrix.m23 = 0.0f;
					tmpMatrix.m30 = 0.0f;
					tmpMatrix.m31 = 0.0f;
					tmpMatrix.m32 = 0.0f;
					tmpMatrix.m33 = 1.0f;
					// Post-multiplying rolls the body about its own Z axis.
					bodyMatrix.multiply( tmpMatrix );
					if (jitter)
					{
						float vertAngle = MathUtil.randomFloat( -angle, angle );
						// Jitter also adds a random pitch about the body's X axis.
						tmpMatrix.setRotationX( vertAngle );
						bodyMatrix.multiply( tmpMatrix );
					}
					body.elapsedSpin = 0;
				}
				else
				{
					airTime += secs;
					tmpVecB.set( 0, 1, 0 );
					// tmpVecA still holds the body's up vector, so this rotation levels the body
					// toward world up, by secs * 2 per step.
					quaternionFromAxes( tmpQuatA, tmpVecA, tmpVecB );
					tmpQuatB.setIdentity();
					tmpQuatA.slerp( tmpQuatB, Math.max( 1.0f - secs * 2.0f, 0.0f ) );
					tmpMatrix.setRotation( tmpQuatA );
					bodyMatrix.setProduct( tmpMatrix, bodyMatrix );
				}
			}
			// Airborne bodies are left to fall in updateBody.
			if (onGround) pos.y = y;
		}
		else
		{
			tmpVecA.differenceOf( pos, points[segmentIndex] );
			tmpVecA.cross( localDirection, tmpVecA );
			// Without ground, the sign of the cross product picks the side of the segment, giving
			// an offset of ±5 after the shift.
			lateralOffset = (tmpVecA.y < 0) ? 10 : -10;
			lateralOffset >>= 1;
		}
		// Any non-zero offset sets jitter, which adds braking and lean noise on the next step.
		jitter = Math.abs( lateralOffset ) > 0;
		if (lateralOffset <= race.borderLeft || lateralOffset >= race.borderRight)
		{
			fast = body.speed > 10.0f;
			tmpVecA.differenceOf( pos, points[segmentIndex] );
			tmpVecA.cross( localDirection, tmpVecA );
			float oldAngle = tmpVecA.y;
			tmpVecA.copyFrom( body.forward );
			if (body.speed < 0) tmpVecA.scaleInPlace( -1 );
			tmpVecA.cross( localDirection, tmpVecA );
			// Acts only when the motion, sign-corrected for reversing, points to the same side the
			// car is already on.
			if (oldAngle * tmpVecA.y > 0)
			{
				// Returns early without updating previous or reverse, so the car stays at its last
				// position.
				if (!inExercise && !(forwardAngle > 0.26f))
				{
					// Driving into the border: stop at the previous position.
					body.speed = 0.0f;
					pos.copyFrom( previous );
					return;
				}
				tmpVecA.set( 0, 0, -1 );
				bodyMatrix.rotate( tmpVecA );
				tmpVecB.copyFrom( race.trackDirections[segmentIndex] );
				quaternionFromAxes( tmpQuatA, tmpVecA, tmpVecB );

				// Axis and angle of the rotation towards the track direction.
				Quaternion q = tmpQuatA;
				float qLen;
				// Converts tmpQuatA to axis and angle; for w > 0 the angle is 2 * atan(qLen / w),
				// so w = cos(0.25) and qLen = sin(0.25) give 0.5.
				if ((qLen = (float)Math.sqrt( q.x * q.x + q.y * q.y + q.z * q.z )) < 1e-10f)
				{
					tmpAxisAngle.x = 0.0f;
					tmpAxisAngle.y = 0.0f;
					tmpAxisAngle.z = 0.0f;
				}
				else
				{
					float inv = 1.0f / qLen;
					tmpAxisAngle.x = q.x * inv;
					tmpAxisAngle.y = q.y * inv;
					tmpAxisAngle.z = q.z * inv;
				}
				float w = q.w;
				tmpAxisAngle.angle = 2.0f * (qLen == 0.0 && w == 0.0 ? 0.0f
						: w > 0.0 ? MathUtil.atan( qLen / w )
						: w < 0.0 ? qLen < 0.0 ? -(3.1415927f - MathUtil.atan( qLen / w )) : 3.1415927f - MathUtil.atan( -qLen / w )
						: qLen < 0.0 ? -1.5707964f : 1.5707964f);
				// Faster cars turn further, for example 0.04 extra at speed 20.
				tmpAxisAngle.angle += body.speed * 0.002f;

				// Rotation matrix from the axis and angle.
				Matrix4 rotation = tmpMatrix;
				float axisLen;
				if ((axisLen = (float)Math.sqrt( tmpAxisAngle.x * tmpAxisAngle.x + tmpAxisAngle.y * tmpAxisAngle.y + tmpAxisAngle.z * tmpAxisAngle.z )) < 1e-10f)
				{
					rotation.m00 = 1.0f;
					rotation.m01 = 0.0f;
					rotation.m02 = 0.0f;
					rotation.m10 = 0.0f;
					rotation.m11 = 1.0f;
					rotation.m12 = 0.0f;
					rotation.m20 = 0.0f;
					rotation.m21 = 0.0f;
					rotation.m22 = 1.0f;
				}
				else
				{
					float inv = 1.0f / axisLen;
					float ax = tmpAxisAngle.x * inv;
					float ay = tmpAxisAngle.y * inv;
					float az = tmpAxisAngle.z * inv;
					float sin = MathUtil.sin( tmpAxisAngle.angle );
					float cos = MathUtil.cos( tmpAxisAngle.angle );
					float oneMinusCos = 1.0f - cos;
					float xz = ax * az;
					float xy = ax * ay;
					float yz = ay * az;
					rotation.m00 = oneMinusCos * ax * ax + cos;
					rotation.m01 = oneMinusCos * xy - sin * az;
					rotation.m02 = oneMinusCos * xz + sin * ay;
					rotation.m10 = oneMinusCos * xy + sin * az;
					rotation.m11 = oneMinusCos * ay * ay + cos;
					rotation.m12 = oneMinusCos * yz - sin * ax;
					rotation.m20 = oneMinusCos * xz - sin * ay;
					rotation.m21 = oneMinusCos * yz + sin * ax;
					rotation.m22 = oneMinusCos * az * az + cos;
				}
				rotation.m03 = 0.0f;
				rotation.m13 = 0.0f;
				rotation.m23 = 0.0f;
				rotation.m30 = 0.0f;
				rotation.m31 = 0.0f;
				rotation.m32 = 0.0f;
				rotation.m33 = 1.0f;
				bodyMatrix.setProduct( tmpMatrix, bodyMatrix );
				// A forwardAngle of 0.5 keeps 30% of the speed; values below 0.2 flip its sign.
				body.speed *= forwardAngle - 0.2f;
			}
		}
		// updateProgress uses reverse to count checkpoints downwards.
		if (!inExercise) reverse = forwardAngle < 0.0f;
		// Keeps this step's position for the next border stop.
		previous.copyFrom( pos );
	}

	/** Sets dst to the rotation that turns a towards b. */
	private static void quaternionFromAxes( Quaternion dst, Vec3 a, Vec3 b )
	{
		float angle;
		Vector3 axis;
		{
			float d = a.x * b.x + a.y * b.y + a.z * b.z;
			float cos = d / (a.length() * b.length());
			// Clamping keeps acos inside its domain despite rounding.
			if (cos < -1) cos = -1;
			if (cos > 1) cos = 1;
			angle = MathUtil.acos( cos );
		}
		if (angle > 1e-10f)
		{
			// Nearly opposite vectors have no usable cross product, so world up is used as the
			// axis.
			if (angle >= 3.141592653489793) Quaternion.tmpAxis.set( 0.0f, 1.0f, 0.0f );
			else Quaternion.tmpAxis.cross( a, b );
			axis = Quaternion.tmpAxis;
			Quaternion.tmpAxisAngle.x = axis.x;
			Quaternion.tmpAxisAngle.y = axis.y;
			Quaternion.tmpAxisAngle.z = axis.z;
			Quaternion.tmpAxisAngle.angle = angle;
			float factor;
			// For a = (1,0,0) and b = (0,0,1) the angle is π/2 and the axis is (0,-1,0), giving w
			// and y of about 0.707 and -0.707.
			float len = factor = (float)Math.sqrt( Quaternion.tmpAxisAngle.x * Quaternion.tmpAxisAngle.x + Quaternion.tmpAxisAngle.y * Quaternion.tmpAxisAngle.y + Quaternion.tmpAxisAngle.z * Quaternion.tmpAxisAngle.z );
			if (len < 1e-10f)
			{
				dst.w = 0;
				dst.x = 0;
				dst.y = 0;
				dst.z = 0;
			}
			else
			{
				factor = 1.0f / factor;
				float sin = MathUtil.sin( Quaternion.tmpAxisAngle.angle * 0.5f );
				dst.w = MathUtil.cos( Quaternion.tmpAxisAngle.angle * 0.5f );
				dst.x = Quaternion.tmpAxisAngle.x * factor * sin;
				dst.y = Quaternion.tmpAxisAngle.y * factor * sin;
				dst.z = Quaternion.tmpAxisAngle.z * factor * sin;
			}
		}
		else
		{
			dst.setIdentity();
		}
	}

	/** Slows the car down and applies its position and steering to the body transform. */
	private void updateHandling( float secs )
	{
		float brakeSpeed = 0.2f;
		// Extra braking applies when the slide is more than about 10 degrees off the heading.
		if (body.sliding && body.headingCos < 0.985f) brakeSpeed += 0.3f;
		if (jitter) brakeSpeed += 0.4f;
		// With every term active (0.9) and secs 0.02, speed is multiplied by 0.982.
		body.speed *= 1.0f - secs * brakeSpeed;
		if (body.airborne) body.steerAngle = 0;
		// Position goes into the transform only after updateTrack may have reset it.
		body.transform.setTranslation( body.position );
		if (body.steerAngle != 0)
		{
			// Yaws about the body's own Y axis by secs * steerAngle.
			Body.tmpMatrix.setRotationY( secs * body.steerAngle );
			body.transform.multiply( Body.tmpMatrix );
		}
		body.shape.transform.set( body.transform );
	}

	/** Update wheel transform matrices. */
	private void updateTransform( float secs )
	{
		// Front wheels turn by 0.3 of steer, at most 0.345, and the angle is flipped when
		// reversing.
		float angle = steer * 0.3f;
		if (body.speed < 0) angle = -angle;
		wheelRotation += body.speed * secs * wheelScale;
		wheelSpin.setRotationX( wheelRotation );
		spinWheel( frontLeftWheel, angle );
		spinWheel( frontRightWheel, angle );
		spinWheel( rearLeftWheel, 0.0f );
		// The rear right wheel copies the rear left wheel's rotation.
		rearRightWheel.transform.setRotationOf( rearLeftWheel.transform );
	}

	/** Advance segment and checkpoint progress for this car based on current position. */
	private void updateProgress( )
	{
		Vec3[] points = race.trackPoints;
		int next = IndexUtil.wrap( segmentIndex + 1, 0, race.segmentCount );
		tmpVecA.differenceOf( points[next], body.position );
		// Only horizontal squared distances are compared, so height is ignored and no square root
		// is needed.
		float nextDistance = tmpVecA.x * tmpVecA.x + tmpVecA.z * tmpVecA.z;
		tmpVecA.differenceOf( points[segmentIndex], body.position );
		float currentDistance = tmpVecA.x * tmpVecA.x + tmpVecA.z * tmpVecA.z;
		// The segment moves by at most one per call.
		if (nextDistance < currentDistance)
		{
			segmentIndex = next;
			segmentsTraveled++;
		}
		else if (!inExercise)
		{
			int previous = IndexUtil.wrap( segmentIndex - 1, 0, race.segmentCount );
			tmpVecA.differenceOf( points[previous], body.position );
			float previousDistance = tmpVecA.x * tmpVecA.x + tmpVecA.z * tmpVecA.z;
			if (previousDistance < currentDistance)
			{
				segmentIndex = previous;
				segmentsTraveled--;
			}
		}
		if (!retired && race.running)
		{
			mesh.visible = shadow.visible = race.isSegmentVisible( segmentIndex );
		}
		// Five checkpoints make a lap; for example, passing checkpoint 4 moves to 5, which resets
		// to 0 and takes lapsLeft from 3 to 2.
		if (race.sectorIndices[checkpoint] == segmentIndex && body.speed > 0 && !finished)
		{
			System.out.println( "Passed checkpoint " + checkpoint + " at segment " + segmentIndex );
			if (reverse) checkpoint--;
			else checkpoint++;
			if (checkpoint < 0)
			{
				checkpoint = 4;
				lapsLeft++;
			}
			else if (checkpoint >= 5)
			{
				checkpoint = 0;
				lapsLeft--;
				System.out.println( "Finished one lap.\n" );
				if (lapsLeft == 0)
				{
					// Finishing hands the car to updateDriver, which then cruises near speed 10.
					finishTime = race.app.playTime;
					inExercise = true;
					finished = true;
				}
			}
		}
	}

	/**
	 * Direction 0 lowers steer and 1 raises it at race.steerRate per second, within ±1.15; 2
	 * returns it toward zero.
	 */
	public final void steer( int direction, final float secs )
	{
		float speed = Math.abs( body.speed );
		if (direction != 2)
		{
			// Left and right swap when driving backwards.
			if (body.speed < 0.0f)
			{
				if (direction == 0) direction = 1;
				else direction = 0;
			}
			if (direction == 0)
			{
				steer += -secs * race.steerRate;
				if (steer < -1.15f) steer = -1.15f;
			}
			else if (direction == 1)
			{
				steer += secs * race.steerRate;
				if (steer > 1.15f) steer = 1.15f;
			}
			// Below speed 0.1, steer changes but the body gets no yaw.
			body.steerAngle = speed > 0.1f ? steer : 0;
		}
		else
		{
			if (speed > 0.1f)
			{
				if (Math.abs( steer ) < 0.005f) steer = 0.0f;
				else steer *= Math.max( 1.0f - secs * 10.0f, 0.0f );
				body.steerAngle = steer;
			}
			else body.steerAngle = 0;
		}
	}

	public final void resetSteer( )
	{
		body.steerAngle = 0;
		steer = 0;
	}

	/**
	 * Adds 15 per second, up to 46.9; fast means a speed above 10.
	 */
	public final void accelerate( final float secs )
	{
		body.speed += secs * 15.0f;
		if (body.speed > 46.9f) body.speed = 46.9f;
		fast = body.speed > 10.0f;
	}

	/**
	 * Removes 15 per second down to -8, so holding brake drives the car backwards.
	 */
	public final void brake( final float secs )
	{
		body.speed -= secs * 15.0f;
		if (body.speed < -8.0f) body.speed = -8.0f;
		fast = false;
	}
}
