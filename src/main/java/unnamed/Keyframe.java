package unnamed;

/**
 * Only a private constructor is declared, so instances can be created only from within this class.
 */
final class Keyframe
{
	int frame;
	int index;
	float time;
	float value;
	float tangentIn;
	float tangentOut;
	
	private Keyframe() { }
}
