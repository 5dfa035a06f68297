/*
 * Appends ints into room that Application.allocBlock supplies through the HeapBlock setters; add,
 * trim and copy ask it for room, and free hands the room back and leaves data null.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Growable int block owned by Application's allocator: data[start .. start + size), room for capacity.
 */
public final class IntBlock implements HeapBlock {

	public int[] data;
	public int size;
	public int start;
	public int capacity;
	public int growthPercent;

	public IntBlock(int size, int growth) {
		Application.allocBlock(this, size, false);
		growthPercent = growth;
	}

	public final void add(int value) {
		if(size >= capacity) {
			// Grows by growthPercent, so capacity 10 at 50 gives 15; when that adds nothing, as
			// from 0 or from 1 at 50, one slot is added instead.
			int cap = capacity + capacity * growthPercent / 100;
			Application.allocBlock(this, cap == capacity ? cap + 1 : cap, true);
		}
		data[start + size++] = value;
	}

	/** A new block with the same elements. */
	public final IntBlock copy() {
		IntBlock c = new IntBlock(size, growthPercent);
		// Each block is read from its own start offset.
		System.arraycopy(data, start, c.data, c.start, size);
		c.size = size;
		return c;
	}

	/** Shrinks the capacity to the size. */
	public final void trim() {
		if(capacity != size)
			Application.allocBlock(this, size, true);
	}

	public final void free() {
		if(data != null) {
			size = 0;
			Application.freeBlock(this);
			data = null;
		}
	}

	public final int getType() {
		return 2;
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object data) {
		this.data = (int[])data;
	}

	public final int getStart() {
		return start;
	}

	public final void setStart(int start) {
		this.start = start;
	}

	/**
	 * The HeapBlock size is the capacity, not the element count.
	 */
	public final int getSize() {
		return capacity;
	}

	public final void setSize(int capacity) {
		this.capacity = capacity;
	}
}
