/*
 * Appends shorts into room that Application.allocBlock supplies through the HeapBlock setters; add
 * grows that room and free hands it back.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Growable short block owned by Application's allocator: data[start .. start + size), room for capacity.
 */
public final class ShortBlock implements HeapBlock {

	public short[] data;
	public int size;
	public int start;
	public int capacity;
	public int growthPercent;

	public ShortBlock(int size, int growth) {
		Application.allocBlock(this, size, false);
		growthPercent = growth;
	}

	public final void add(short value) {
		if(size >= capacity) {
			// Capacity 8 at growth 25 becomes 10; a growth that adds nothing, as from capacity 0,
			// takes one slot instead, so the write below has room.
			int cap = capacity + capacity * growthPercent / 100;
			Application.allocBlock(this, cap == capacity ? cap + 1 : cap, true);
		}
		data[start + size++] = value;
	}

	public final void free() {
		if(data != null) {
			// data becomes null after freeing, so a second free does nothing.
			size = 0;
			Application.freeBlock(this);
			data = null;
		}
	}

	public final int getType() {
		return 3;
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object data) {
		this.data = (short[])data;
	}

	public final int getStart() {
		return start;
	}

	public final void setStart(int start) {
		this.start = start;
	}

	public final int getSize() {
		return capacity;
	}

	public final void setSize(int capacity) {
		this.capacity = capacity;
	}
}
