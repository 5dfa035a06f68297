package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Simple %LongBuffer class holding a block of long values.
 */
public final class LongBuffer
implements HeapBlock
{
	/** Holds the data of this buffer. */
	public long[] values;
	
	public int offset;
	

	
	int limit;
	
	/** Size of memory block. */
	int blockSize = 64;


	
	public int readPos;
	
	public int writePos;
	
	public LongBuffer(int initialSize, int limit)
	{
		// Storage is a 64-entry block from Application.allocBlock; values is filled through
		// setData.
		Application.allocBlock(this, 64, false);
		
		this.limit = 50;
	}
	
// implements HeapBlock -----------------------------------------

	public final int getKind() {
		return 1;
	}

	public final Object getData() {
		return values;
	}

	public final void setData(Object data) {
		this.values = (long[])data;
	}

	public final int getOffset() {
		// Offset and size given to the heap are readPos and writePos, not the offset field.
		return readPos;
	}

	public final void setOffset(int pos) {
		this.readPos = pos;
	}

	public final int getSize() {
		return writePos;
	}

	public final void setSize(int size) {
		this.writePos = size;
	}
}
