package unnamed;

public final class ListNode implements Playable {

	Object value;

	public Object data;

	public int priority;

	public ListNode next;

	public final void stop() {
	}

	public final boolean isFinished() {
		// A node counts as finished while it holds no value.
		if (value == null) {
			return true;
		}
		return false;
	}
}
