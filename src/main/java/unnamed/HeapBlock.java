package unnamed;

/**
 * A storage block described by a kind, a backing array, and an offset and size within it.
 */
public interface HeapBlock  {

	int getKind();
	Object getData();
	void setData(Object data);
	int getOffset();
	void setOffset(int offset);
	int getSize();
	void setSize(int size);
}
