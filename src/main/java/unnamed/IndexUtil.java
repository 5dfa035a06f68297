package unnamed;

public final class IndexUtil
{
	/**
	 * Wraps an index into the range 0 to size-1.
	 * @return wrapped index
	 */
	public static int wrap(int idx, int viewIdx, int size) {
		if (idx >= 0 && idx < size)
			return idx;
		
		// Size must be positive; idx 7 with size 5 gives 2, idx -1 gives 4.
		int len = size;
		for (; idx > len-1; idx -= len) {}
		for (; idx < 0; idx += len) {}
		return idx;
	}
}
