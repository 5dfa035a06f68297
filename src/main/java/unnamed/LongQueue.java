package unnamed;

/**
 * Fixed ring buffer of packed messages, safe to use across threads; the constructor argument is
 * ignored and capacity is always 8.
 */
public final class LongQueue
{
	public int head, count;
	public long[] items;
	
	private int capacity;
	
	public LongQueue(int capacity)
	{
		this.items = new long[this.capacity = 8];
	}

	public final void push(long id)
	{	   
		synchronized(items)
		{
			if(count < capacity) //the value is dropped when the queue is full
			{
				items[(head + count) % capacity] = id;
				count++;
			}
		}
	}

	public final long pop()
	{
		synchronized(items)
		{
			// An empty queue returns 0, which cannot be told apart from a packed value of 0.
			if(count == 0) return 0;

			long id = items[head];
			head++;
			head %= capacity;
			count--;
			
			return id;
		}
	}

	public static long pack(int type, int msg, int param)
	{
		// param fills the high 32 bits, type the upper and msg the lower 16 bits of the low word,
		// which is taken unsigned; msg is not masked, so values above 0xFFFF overlap type.
		return ((long)param << 32 | (((type << 16) | msg) & 0xFFFFFFFFL));
	}
}
