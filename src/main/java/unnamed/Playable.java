package unnamed;

/**
 * Something that can be halted and asked whether it has finished.
 */
public interface Playable {
	void stop();
	boolean isFinished();
}
