package unnamed;

/**
 * Something that can be halted and asked whether it still runs.
 */
public interface Playable {
	void stop();
	boolean isActive();
}
