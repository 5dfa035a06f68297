package unnamed;

import java.util.Enumeration;

public class CellMap 
{
	/** The hash table data. */
	public transient ListNode table[];
	
	/** The total number of entries in the hash table. */
	public transient int count;
	
	/** Rehashes the table when count exceeds this threshold. */
	private int threshold;
	
	/**
	 * Entries come from one pool shared by every map. Each entry keeps the hash in priority, the
	 * key in value and the mapped object in data.
	 */
	private static ObjectPool entryPool = new ObjectPool(ListNode.class, 300);
	
	/**
	 * Constructs a new, empty hashtable with a default capacity and load
	 * factor.
	 */
	public CellMap() {
	    this(64);
	}
	
	/**
	 * Constructs a new, empty hashtable with the specified initial capacity
	 * and the default load factor.
	 *
	 * @param initialCapacity the initial capacity of the hashtable.
	 */
	public CellMap(int initialCapacity) {
	    if (initialCapacity < 0)
		throw new IllegalArgumentException();
	
	    // Zero is raised to 1 so the modulo in lookups never divides by zero.
	    if (initialCapacity == 0)
		initialCapacity = 1;
	
	    // Create a new hashtable with the specified number of buckets
	    // and a default load factor (0.75f).
	    table = new ListNode[initialCapacity];
	    // Threshold is three quarters of capacity; 64 buckets give 48.
	    threshold = (initialCapacity * 3) >> 2;
	}
	
	/**
	 * Returns an enumeration of the keys in this hashtable.
	 *
	 * @return an enumeration of the keys in this hashtable.
	 *
	 * @see CellMap#elements
	 */
	public final Enumeration keys() {
	    return new HashEnumerator(this, table, true);
	}
	
	/**
	 * Returns an enumeration of the elements in this hashtable.
	 *
	 * @return an enumeration of the elements in this hashtable.
	 *
	 * @see CellMap#keys
	 */
	public final Enumeration elements() {
	    return new HashEnumerator(this, table, false);
	}
	
	/**
	 * Tests if the specified key is in this hashtable.
	 *
	 * @param key the key to search for
	 *
	 * @return <code>true</code> if the specified key is in
	 *         this hashtable; <code>false</code> otherwise.
	 *
	 * @exception NullPointerException if the key is <code>null</code>.
	 */
	public final boolean containsKey(Object key) 
	{		
		ListNode tab[] = table;
		int hash = key.hashCode();
		// The sign bit is masked so a negative hash still gives a non-negative bucket index.
		int index = (hash & 0x7FFFFFFF) % tab.length;
		
		for (ListNode e = tab[index] ; e != null ; e = e.next) {
			if ((e.priority == hash) && e.value.equals(key)) return true;
		}
		return false;
	}
	
	public Object put(Object key, Object value) 
	{
		// Make sure the value is not null
		if (value == null)
			throw new NullPointerException();
	
		// Makes sure the key is not already in the hashtable.
		ListNode tab[] = table;
		int hash;
		int index = ((hash = key.hashCode()) & 0x7FFFFFFF) % tab.length;
		
		for (ListNode e = tab[index] ; e != null ; e = e.next) {
			if ((e.priority == hash) && e.value.equals(key)) {
			    Object old = e.data;
			    e.data = value;
			    return old;
			}
		}
		
		// Growth is checked only when a new key is added; the call repeats afterwards because the
		// bucket index depends on the new table size.
		if (count >= threshold) {
		    // Rehash the table if the threshold is exceeded
		    rehash();
		    
		    return put(key, value);
		}
		
		// Creates the new entry.
		ListNode e = (ListNode)entryPool.obtain();
		e.priority = hash;
		e.value = key;
		e.data = value;
		e.next = tab[index];
		tab[index] = e;
		count++;
		return null;
	}
	
	/**
	 * Custom method that uses index as key (needs no object management, just int)
	 */
	public final Object putIntKey(int hash, Object value) 
	{
		// Make sure the value is not null
		if (value == null)
			throw new NullPointerException();
	
		// Makes sure the key is not already in the hashtable.
		ListNode tab[] = table;
		int index =(hash & 0x7FFFFFFF) % tab.length;
		
		for (ListNode e = tab[index] ; e != null ; e = e.next) {
			// An entry matches whenever its stored hash equals the given int, whatever its key
			// object.
			if (e.priority == hash) {
			    Object old = e.data;
			    e.data = value;
			    return old;
			}
		}
		
		if (count >= threshold) {
		    // Rehash the table if the threshold is exceeded
		    rehash();
		    
		    return putIntKey(hash, value);
		}
		
		// Creates the new entry.
		ListNode e = (ListNode)entryPool.obtain();
		e.priority = hash;
		// The map itself fills the key slot, so object lookups that reach this entry still call
		// equals on a non-null key.
		e.value = this;
		e.data = value;
		e.next = tab[index];
		tab[index] = e;
		count++;
		return null;
	}
	
	/**
	 * Returns the value to which the specified key is mapped in this hashtable.
	 *
	 * @param   key   a key in the hashtable.
	 * @return  the value to which the key is mapped in this hashtable;
	 *          <code>null</code> if the key is not mapped to any value in
	 *          this hashtable.
	 * @see     java.lang.Object#equals(java.lang.Object)
	 * @see     CellMap#put(java.lang.Object, java.lang.Object)
	 */
	public Object get(Object key) 
	{		
		ListNode tab[] = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		
		for (ListNode e = tab[index] ; e != null ; e = e.next) {
			if ((e.priority == hash) && e.value.equals(key)) return e.data;
		}
		return null;
	}
	
	/**
	 * Rehashes the table to spread the key set over a larger number of
	 * buckets. This method is called automatically when the
	 * number of keys in the hashtable exceeds this hashtable's capacity
	 * and load factor.
	 */
	private void rehash() {
	    int oldCapacity = table.length;
	    ListNode[] oldTable = table;
	    
	    // Capacity grows to 2n + 1; 64 buckets become 129 with threshold 96.
	    int newCapacity = oldCapacity * 2 + 1;
	    ListNode[] newTable = new ListNode[newCapacity];
	    
	    threshold = (newCapacity * 3) >> 2;
	    table = newTable;
	    //  Rehash the entries by their stored hash (priority)
	    int len = oldCapacity;
	    while (len-- > 0) {
		    ListNode we = oldTable[len];
	        while (we != null) {
	            ListNode e = we;
	            we = we.next;
	            // Entries are moved by their stored hash, so key hashCode is not called again;
	            // chain order is reversed.
	            int index = (e.priority & 0x7FFFFFFF) % newCapacity;
	            e.next = newTable[index];
	            newTable[index] = e;
	        }
	    }
	}
	
	/**
	 * Removes the key (and its corresponding value) from this
	 * hashtable. This method does nothing if the key is not in the hashtable.
	 *
	 * @param   key   the key that needs to be removed
	 * @return  the value to which the key had been mapped in this hashtable,
	 *          or <code>null</code> if the key did not have a mapping.
	 */
	public Object remove(Object key) 
	{
		ListNode[] tab = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		ListNode last = null;
		
		for (ListNode e = tab[index] ; e != null ; e = e.next) {
			if ((e.priority == hash) && e.value.equals(key)) {
			    if (last != null) {
					last.next = e.next;
			    } else {
					tab[index] = e.next;
			    }
			    count--;
			    Object old = e.data;
			    // Key and value references are dropped from the unlinked entry.
			    e.value = null;
			    e.data = null;
			    
			    return old;
			}
			last = e;
		}
		return null;
	}
	
	/**
	 * Clears this hashtable so that it contains no keys.
	 */
	public void clear() {
	    ListNode tab[] = table;
		ListNode nextE;
		int n = tab.length;
	    // Entries are unlinked and their references cleared; the table keeps its current capacity.
	    while (--n >= 0) {
			nextE = tab[n];
	        if (nextE != null) {
				for (ListNode e = tab[n]; e != null; ) {
					nextE = e.next;
					e.value = null;
					e.data = null;
					e = nextE;
				}
			}
			tab[n] = null;
	    }
	    
	    count = 0;
	}
	
	public String toString()
	{
		int max = count - 1;
		StringBuffer buf = new StringBuffer();
		
		Enumeration k = keys();
		Enumeration e = elements();	
			
		buf.append("{");    
		// Keys and elements are walked in step, so both enumerations must visit entries in the
		// same order.
		for (int i = 0; i <= max; i++) {
			String s1 = k.nextElement().toString();
			String s2 = e.nextElement().toString();
			buf.append(s1 + "=" + s2);
			if (i < max)
				buf.append(", ");
		}
		buf.append("}");
		return buf.toString();
	}
}
