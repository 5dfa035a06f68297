package unnamed;

/**
 * Recycles instances of one class. obtain moves objects from the free list to the used list, and
 * pooled objects must implement Playable.
 */
public final class ObjectPool
{
	private ObjectBuffer freeObjs;
	private ObjectBuffer usedObjs;
	private int size;
	private Class type;

	//------------------------------------------------------------------------------------------------------------------------------------
	public ObjectPool(Class objClass, int poolSize)
	{
		type = objClass; size = poolSize;
		freeObjs = new ObjectBuffer(size, 50, "ObjPool.freeObjs");
		usedObjs = new ObjectBuffer(size, 50, "ObjPool.usedObjs");
		this.fill(size);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	public final Object obtain()
	{
		//when no free object is left, reclaim the used ones that report themselves finished
		Object result = null; int count;
		if((count = freeObjs.size) == 0)
		{
			for(int i = (count = this.usedObjs.size) - 1; i >= 0; i--)
			{
				Playable item = (Playable)this.usedObjs.getAt(i); //fetch
				if(item.isFinished())
				{
					usedObjs.removeAt(i);
					freeObjs.add(item);
					item.stop();
				}
			}
		}

		if((count = freeObjs.size) == 0)
		{
			System.out.println("***** Warning: out of " + type.getName() + " object pool!");
			System.out.println("***** (" + type.getName() + " Pool Info) freeObjs:" + freeObjs.size + ", usedObjs:" + usedObjs.size);

			//add more if out of elements
			this.fill(Math.max(size >> 1, 1)); //at least add one element
		}

		//move to used collection
		count = freeObjs.size;
		result = freeObjs.getAt(count - 1); //fetch from free objects buffer
		freeObjs.removeAt(count - 1);
		usedObjs.add(result); //move to "used" objects buffer
		
		return result;
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	private void fill(int count)
	{
		try
		{
			Object obj;
			for(int i = 0; i < count; i++)
			{
				obj = type.newInstance();
				freeObjs.add(obj);
			}
		}
		catch(IllegalAccessException ex) { ex.printStackTrace();  }
		catch(InstantiationException ex) { ex.printStackTrace(); }
	}
}
