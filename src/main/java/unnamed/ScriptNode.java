/*
 * Base node with a visibility flag, value, user data and a script text. It equals a String its
 * script compares equal to, and dispose releases the script only once.
 */
package unnamed;

public abstract class ScriptNode {
	
	public boolean visible = true;
	
	public int value;
	
	public Object userData;
	public TextBuffer script = TextBuffer.create();

	public boolean equals(Object obj) {
		if(obj instanceof String) {
			if(script.compareTo((String)obj) == 0)
				return true;
			else
				return false;
		}
		if(this == obj)
			return true;
		return false;
	}
	
	public void dispose() {
		if(script != null) {
			script.release();
			script = null;
		}
	}
	
}
