/*
 * Growable list of objects kept contiguously at data[start] through data[start + size - 1], inside
 * a block from Application.allocBlock whose array, offset and capacity pass through the HeapBlock
 * accessors. Lookups call each stored element's equals, so ScriptNode elements can be found by a
 * String name. add grows the block when it is full, and removals shift the tail left.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class ObjectBuffer implements HeapBlock {
	
	public Object[] data;
	public int size;
	public int start;
	public int capacity;
	public String name;
	private int growthPercent;
	public int blockSize;
	
	public ObjectBuffer(int blockSize) {
		this(256, 50, "");
	}
	
	public ObjectBuffer(int blockSize, String name) {
		this(blockSize, 50, name);
	}
	
	public ObjectBuffer(int blockSize, int growth, String name) {
		this.name = name;
		this.blockSize = blockSize;
		Application.allocBlock(this, blockSize, false);
		growthPercent = 50;
	}
	
	public final void free() {
		if(data != null) {
			size = 0;
			Application.freeBlock(this);
			data = null;
		}
	}
	
	public final boolean contains(Object o) {
		int i = start;
		Object d;
		for(int e = 0; e < size; e++) {
			if((d = data[i++]).equals(o))
				return true;
		}
		return false;
	}
	
	public final int indexOf(Object o) {
		int i = start;
		Object d;
		for(int e = 0; e < size; e++) {
			if((d = data[i++]).equals(o))
				return e;
		}
		return -1;
	}
	
	/**
	 * Hands a String to indexOf, so a match depends on the stored element's equals accepting a
	 * String, as ScriptNode's does.
	 */
	public final Object get(String u) {
		int n;
		if((n = indexOf(u)) == -1)
			return null;
		return data[start + n];
	}
	
	public final Object getAt(int i) {
		if(i < 0 || i > capacity - 1)
			return null;
		return data[start + i];
	}
	
	public final void clear() {
		size = 0;
	}
	
	/**
	 * Shifts the elements after i left by one; for size 5 and i 1 that copies the three elements
	 * at offsets 2 to 4.
	 */
	public final void removeAt(int i) {
		System.arraycopy(data, start + i + 1, data, start + i, size - (i + 1));
		size--;
	}
	
	public final boolean remove(Object o) {
		int i = start;
		Object d;
		for(int e = 0; e < size; e++) {
			if((d = data[i++]).equals(o)) {
				System.arraycopy(data, start + e + 1, data, start + e, size - (e + 1));
				size--;
				return true;
			}
		}
		return false;
	}
	
	public final void add(Object obj) {
		if(size >= capacity) {
			ObjectBuffer buffer = this;
			int cap = capacity;
			// New capacity is the old one plus half: 10 becomes 15. For 1 or 0 integer division
			// adds nothing, so the increment makes the request 2 or 1.
			if((cap = cap + cap * buffer.growthPercent / 100) == capacity)
				cap++;
			Application.allocBlock(buffer, cap, true);
		}
		data[start + size] = obj;
		size++;
	}
	
	public final void set(int index, Object obj) {
		data[start + index] = obj;
	}
	
	public final Object[] copyTo(Object[] targetData) {
		System.arraycopy(data, start, targetData, 0, size);
		return targetData;
	}

	public final int getType() {
		return 0;
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object data) {
		this.data = (Object[]) data;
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
