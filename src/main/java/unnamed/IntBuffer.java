/*
 * Int-array block that gets its storage only when allocate is called, not in the constructor. The
 * HeapBlock accessors expose the array, start offset and capacity.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class IntBuffer implements HeapBlock {
	
	public Object data;
	public int start;
	public int capacity;
	private int bytesPerElement = 2;
	
	public IntBuffer(int size) {
	}
	
	public final void allocate(int size) {
		capacity = size;
		Application.allocBlock(this, capacity, false);
	}

	/**
	 * A null array marks the block as released, so repeated calls do nothing more.
	 */
	public final void free() {
		if(data != null) {
			Application.freeBlock(this);
			data = null;
		}
	}

	public final int getType() {
		return bytesPerElement;
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object data) {
		this.data = (int[]) data;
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
