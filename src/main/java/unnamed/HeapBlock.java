/*
 * Typed view of a data array with start offset and size.
 */
package unnamed;

public interface HeapBlock  {

	int getType();
	Object getData();
	void setData(Object data);
	int getStart();
	void setStart(int offset);
	int getSize();
	void setSize(int size);
}
