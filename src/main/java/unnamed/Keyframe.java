package unnamed;

/**
 * Where a decoration stands along the track.
 */
final class Keyframe
{
	int segment;
	int offset;
	float fraction;
	float angle;
	float offsetRandom;
	float heightOffset;
	
	Keyframe(Object unused) { }
}
