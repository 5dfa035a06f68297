package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Sub-allocator over one typed backing array: free space is kept as packed longs, allocated blocks
 * as HeapBlock objects.
 */
public final class HeapAllocator {

	// ///////////////////////////////////////////////////////////////////////////

	public LongBuffer freeList;
	public ObjectBuffer usedBlocks;
	public Object data;
	public int type;
	public int evictThreshold;
	public int blockSize;
	/**
	 * Total size of the blocks added to the free list.
	 */
	public int freeSize;
	private Application application;
	private long stamp = 0;

	public static final String TYPE_NAMES[] = { "Obj", "Long", "Int", "Short", "Char", "Byte" };
	/**
	 * Per-type size values in the same order as TYPE_NAMES and the newArray type indexes.
	 */
	public static final int TYPE_SIZES[] = { 2, 3, 2, 1, 1, 0 };

	public HeapAllocator(Application app, int type, int blocksize) {
		this(app, type, blocksize, 0);
	}

	private HeapAllocator(Application app, int type, int blocksize, int UNUSED) {
		this.application = app;
		this.type = type;
		blockSize = blocksize;
		evictThreshold = 0;
		data = newArray(this.type, blockSize);
		freeList = new LongBuffer(64, 50);
		usedBlocks = new ObjectBuffer(64, 50, "XBufHeap.usedBlocks");
		// The whole array starts as a single free block.
		addFreeSpace(0, blockSize);
	}

	/**
	 * Create a new array of the given type index (see TYPE_NAMES).
	 */
	public static Object newArray(int type, int size) {
		Object array = null;
		switch (type) {
		case 0:
			array = new Object[size];
			break;
		case 1:
			array = new long[size];
			break;
		case 2:
			array = new int[size];
			break;
		case 3:
			array = new short[size];
			break;
		case 4:
			array = new char[size];
			break;
		case 5:
			array = new byte[size];
			break;
		}
		return array;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// memory
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Find a free block of at least the given size, searching from the end of
	 * the free list.
	 * 
	 * @param size
	 * @return the free block (start in the high 32 bits, size in the low 32
	 *         bits), 0 if no block is large enough
	 */
	public long findFreeSpace(int size) {
		long block;
		final int n = freeList.size;
		final long[] data = freeList.data;

		// Searches newest-first and returns the first block big enough, not the best fit. A block
		// at start 0 with size 0 packs to 0, which is also the "not found" value.
		for (int i = n - 1; i >= 0; i--) {
			block = data[i];

			// Casting to int keeps the low 32 bits, which is the block size.
			if ((int) block >= size) {
				return block;
			}
		}

		return 0;
	}

	/**
	 * Compact the heap.
	 */
	public final void compact() {
		// fewer than two free blocks: nothing to merge
		final int n = freeList.size;

		if (n < 2) {
			return;
		}

		// get contents of heap
		final int nused = usedBlocks.size;

		if (nused == 0) {
			clearFreeList();
			addFreeSpace(0, blockSize);
			return;
		}

		final Object[] used = usedBlocks.data;

		// Used blocks are sorted by start offset so that sliding them down in order never
		// overwrites a block that has not been moved yet.
		quickSort(used, usedBlocks.start, usedBlocks.start + nused - 1);

		HeapBlock b;
		int o;
		int bs;
		int start = 0;

		for (int i = 0; i < nused; ++i) {
			b = ((HeapBlock) used[i]);
			// move the block down to close any gap before it
			o = b.getStart();
			if (o != start) {
				bs = b.getSize();

				// Copies to a lower or equal offset; arraycopy handles the overlapping ranges.
				System.arraycopy(data, o, data, start, bs);

				b.setStart(start);
			}

			start += b.getSize();
		}

		// create a free block that spans the rest of the storage
		clearFreeList();
		// After compaction all free space is one block at the end; for example, blocks of sizes 10
		// and 5 in a 100-element heap leave a free block at start 15 with size 85.
		addFreeSpace(start, blockSize - start);
	}

	/**
	 * Free a block previously allocated on this heap.
	 * 
	 * @param pointer
	 *            the block to free
	 * @param nullify
	 *            set the elements of the Object array to null.
	 */

	public void removeBlock(Object pointer, boolean nullify) {
		int n = usedBlocks.size;
		Object a;

		final Object[] bs = usedBlocks.data;
		int i = usedBlocks.start;

		for (int j = 0; j < n; j++) {
			a = bs[i++];

			if (a == pointer) {
				// removeAt takes j, the position counted from the buffer's start, not the raw
				// array index i.
				usedBlocks.removeAt(j);

				// set element to null so they can be GC-collected
				if (nullify) {
					if (type == 0) {
						HeapBlock b = (HeapBlock) pointer;
						MathUtil.clearSlots((Object[]) b.getData(), b.getStart(), b.getSize(), null);
					}
				}

				return;
			}
		}

	}

	/**
	 * Add a free block.
	 * 
	 */
	public void addFreeSpace(int start, int size) {
		final LongBuffer freeList = this.freeList;
		// Start goes in the high 32 bits and size in the low 32 bits, the layout findFree reads.
		final long data = (long) start << 32 | size;
		if (freeList.size >= freeList.capacity) {
			LongBuffer buf = freeList;
			// Grows by growthPercent; for small capacities where the percentage rounds to zero,
			// growth is forced to at least one slot.
			int newCapacity = buf.capacity + buf.capacity * buf.growthPercent / 100;

			if (newCapacity == buf.capacity)
				newCapacity++;
			Application.allocBlock(buf, newCapacity, true);
		}

		freeList.data[freeList.start + freeList.size] = data;
		freeList.size++;
		freeSize += size;
	}

	/**
	 * Remove all free blocks and reset back to initial capacity.
	 */
	private void clearFreeList() {
		LongBuffer freeList1 = freeList;
		freeList1.size = 0;

		if (freeList1.capacity != freeList1.initialCapacity)
			Application.allocBlock(freeList1, freeList1.initialCapacity, false);

		freeSize = 0;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// support
	// ///////////////////////////////////////////////////////////////////////////

	private void quickSort(Object[] a, int start, int end) {
		// Three-way quicksort by block start: entries equal to the pivot are gathered at both ends
		// and then swapped to the middle, so duplicate starts do not cause deep recursion.
		int i = start - 1;
		int j = end;
		int p = start - 1;
		int q = end;

		if (end <= start) {
			return;
		}

		long val = ((HeapBlock) a[end]).getStart();

		for (;;) {
			while (((HeapBlock) a[++i]).getStart() < val) {
			}

			while (((HeapBlock) a[--j]).getStart() > val && j != start) {
			}

			if (i >= j) {
				break;
			}

			// swap i<->j
			Object t = a[i];
			a[i] = a[j];
			a[j] = t;

			if (((HeapBlock) a[i]).getStart() == val) {
				p += 1;
				t = a[p];
				a[p] = a[i];
				a[i] = t;
			}

			if (((HeapBlock) a[j]).getStart() == val) {
				q -= 1;
				t = a[j];
				a[j] = a[q];
				a[q] = t;
			}
		}

		Object t = a[i];
		a[i] = a[end];
		a[end] = t;
		j = i - 1;
		i += 1;

		for (int k = start; k < p; k += 1, j -= 1) {
			t = a[k];
			a[k] = a[j];
			a[j] = t;
		}

		for (int k = end - 1; k > q; k -= 1, i += 1) {
			t = a[i];
			a[i] = a[k];
			a[k] = t;
		}

		quickSort(a, start, j);
		quickSort(a, i, end);
	}

}
