package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks every bucket chain of a CellMap and hands out its keys or its values, both in the same
 * order. The next entry is found before one is handed out, so the caller may remove that one.
 */
final class HashEnumerator implements Enumeration {
	private final ListNode[] table;
	private final boolean keys;
	private int index;
	private ListNode entry;

	HashEnumerator(CellMap map, ListNode[] table, boolean keys) {
		this.table = table;
		this.keys = keys;
		// Buckets are walked from the last index down to zero.
		index = table.length;
	}

	public boolean hasMoreElements() {
		while (entry == null && index > 0) entry = table[--index];
		return entry != null;
	}

	public Object nextElement() {
		if (!hasMoreElements()) throw new NoSuchElementException();
		ListNode e = entry;
		entry = e.next;
		// Keys come from the node's value field and values from its data field.
		return keys ? e.value : e.data;
	}
}
