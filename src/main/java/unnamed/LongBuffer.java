package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Simple %LongBuffer class holding a block of long values.
 */
public final class LongBuffer
implements HeapBlock
{
	/** Holds the data of this buffer. */
	public long[] data;
	
	public int size;
	

	
	int growthPercent;
	
	/** Size of memory block. */
	int initialCapacity = 64;


	
	public int start;
	
	public int capacity;
	
	public LongBuffer(int initialSize, int limit)
	{
		// Storage is a 64-entry block from Application.allocBlock; data is filled through
		// setData.
		Application.allocBlock(this, 64, false);
		
		this.growthPercent = limit;
	}
	
// implements HeapBlock -----------------------------------------

	public final int getType() {
		return 1;
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object data) {
		this.data = (long[])data;
	}

	public final int getStart() {
		return start;
	}

	public final void setStart(int pos) {
		this.start = pos;
	}

	public final int getSize() {
		return capacity;
	}

	public final void setSize(int size) {
		this.capacity = size;
	}
}
