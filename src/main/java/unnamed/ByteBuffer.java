/*
 * Byte-array block handed to Application.allocBlock and freeBlock. Its array, start offset and
 * capacity are exposed through the HeapBlock accessors. The used length in size is kept apart from
 * the capacity that getSize reports.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class ByteBuffer implements HeapBlock {
	
	public byte[] data;
	public int size;
	public int start;
	public int capacity;
	public int growthPercent;
	
	public ByteBuffer(int size, int growth) {
		Application.allocBlock(this, size, false);
		growthPercent = 50;
	}

	/**
	 * Only acts while an array is held, so a second call does nothing.
	 */
	public final void free() {
		if(data != null) {
			size = 0;
			Application.freeBlock(this);
			data = null;
		}
	}

	public final int getType() {
		return 5;
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object data) {
		this.data = (byte[])data;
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
