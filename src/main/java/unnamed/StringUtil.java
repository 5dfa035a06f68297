package unnamed;

public final class StringUtil
{
	/**
	 * Segments from the last tokenize call stay in this shared pool until the next call, so calls
	 * must not overlap.
	 */
	public static ObjectBuffer _pool = new ObjectBuffer(64, "StringUtil._strings");
	
	/**
	 * Splits the specified TextBuffer into parts by specified char.
	 * @param sep character to split by
	 * @param skipChar if not 0, a segment not containing this character is joined to the previous one
	 * @param limitChar if not 0, separators between two of these characters are ignored
	 * @return number of elements
	 */
	public static int split(TextBuffer src,
								  char sep, char skipChar, char limitChar, TextBuffer[]to)
	{
		tokenize(src, sep, skipChar, limitChar);

		// An empty pool means no separator was found outside limit characters, so the whole source
		// becomes the single segment.
		if( _pool.size==0) {
			// A new buffer holding the whole source; the caller releases it.
			to[0]=TextBuffer.of(src);
			return 1;
		}
		
		// If the array is too short, nothing is copied but the segment count is still returned.
		if (to.length>=_pool.size) {
			_pool.copyTo(to);
		} else {
			SysUtil.logError("Container array (StrBuf[]) is not big enough to hold string segment in \""+src +"\"");
		}
		
		return _pool.size;
	}
	
	/**
	 * Splits the specified TextBuffer into parts by specified char.
	 */
	public static TextBuffer[] split(TextBuffer src, char sep)
	{
		tokenize(src, sep,  '\0',  '\0');
		
		if( _pool.size==0) {
			return new TextBuffer[] { TextBuffer.of(src) };
		}
		
		// Returns a new array, so the result survives the next tokenize even though the pool is
		// reused.
		return (TextBuffer[])_pool.copyTo(new TextBuffer[_pool.size]);
	}
	
	/**
	 * Splits the specified TextBuffer into parts by specified char and
	 * stores the parts in the pool.
	 * @param sep character to split by
	 * @param skipChar if not 0, a segment not containing this character is joined to the previous one
	 * @param limitChar if not 0, separators between two of these characters are ignored
	 */
	public static void tokenize(TextBuffer src,
								  char sep, char skipChar, char limitChar)
	{
		_pool.clear();
		
		int pos = 0;
		int lastEq = 0;
		boolean disabled = false;
		int len = src.length;
		for (int i=0; i<len; i++) {
			char chr = src.charAt(i);
			// Each limit character toggles splitting off and on; with ',' and '"', the text
			// a,"b,c",d gives a, "b,c" and d.
			if (limitChar != 0 && chr == limitChar) {
				disabled = !disabled;
			}
			if (chr == sep && !disabled) {
				// The second argument is a length, not an end index. Every segment is trimmed.
				TextBuffer tmp = src.substring(lastEq, i-lastEq);
				tmp.trim();
				
				// With ':' as skipChar, "a:1,b,c:2" gives "a:1,b" and "c:2". A first segment
				// without skipChar has no earlier one and is dropped.
				if (skipChar != 0) {
					if (tmp.indexOf(skipChar, 0) == -1) {
						if ((pos=_pool.size) > 0) {
							TextBuffer lastTmp = (TextBuffer)_pool.getAt(pos-1);
							lastTmp.append( sep);
							lastTmp.append(tmp);
						}
					} else {
						_pool.add(tmp);
					}
				} else {
					_pool.add(tmp);
				}
				// The next segment starts after the separator, which belongs to neither side.
				lastEq = i+1;
			}
		}
		
		// The text after the last separator is added only when at least one separator was found.
		if (_pool.size != 0) {
			// this will be the last segment
			TextBuffer tmp = src.substring(lastEq, src.length-lastEq);
			tmp.trim();
			
			_pool.add(tmp);
		}
	}
	
	/**
	 * Splits a string at the first occurrence of a specified delimiter. If the
    * delimiter is not found (or is the first character), the left string will
    * contain the entire string and the right part an empty string.
    * 
    * @param s
    *                String be split.
    * @param a
    *                Delimiter.
    * @param b
    *                will contain left part of s after the split.
    * @param c
    *                will contain right part of s after the split.
	 */
	public static void split(TextBuffer s, char a, TextBuffer b, TextBuffer c) {
		int pos;
		// A delimiter at position 0 counts as not found; "key=val" with '=' gives "key" and "val".
		if( (pos=s.indexOf(a, 0))<=0) {
			b.copyFrom(s);
			c.set( "");
		} else {
			b.setFrom(s,0,pos);
			c.setFrom(s,pos+1,s.length-(pos+1));
		}
		
		b.trim();
		c.trim();
	}
	
	/**
	 * Returns the base path of a file path, used to resolve relative resource paths.
	 */
	public static String baseName(String path)
	{
		TextBuffer buf= TextBuffer.of(path);
		// "/scenes/Yukon/track.3DS" gives "/scenes/Yukon/"; a path without '/' is returned whole.
		int pos = buf.lastIndexOf('/');
		if( pos!=-1) {
			buf.setLength(pos+1);
		}
		String ret=buf.toString();
		buf.release();
		return ret;
	}
	
	
	
	/**
	 * Combines and normalizes two path parts into a new buffer.
	 * @return combined path, or null if file is null
	 */
	public static TextBuffer joinPathBuf(TextBuffer base,TextBuffer file) {
		// The caller owns the returned buffer and must release it.
		if (file == null) return null;
		
		// A null base adds nothing, so only file is normalized.
		TextBuffer sb = TextBuffer.of(base);
		sb.append(file);
		
		sb.replace('\\', '/');
		sb.normalize();
		// Backslashes become slashes before normalizing, and double slashes are collapsed
		// afterwards.
		sb.replace("//", "/");
		return sb;
	}
	
	/**
	 * Combines and normalizes two path parts.
	 *
	 * @param base base path
	 * @param file relative path to base
	 *
	 * @return combined path
	 */
	public static String resolvePath(String base, String file)
	{
		if (file == null) return null;
		
		// "/scenes/Yukon/" and "..\\common\\x.gif" give "/scenes/common/x.gif".
		TextBuffer sb=  TextBuffer.of(base);
		sb.append( file);
		
		// normalize path
		sb.replace('\\','/');
		sb.normalize();
		sb.replace("//", "/");
		String ret=sb.toString(); 
		sb.release();
		return ret;
	}
	
	/**
	 * Calculates, if the string is composed of only ASCII characters.
	 * @return true if string does not contain multibyte characters.
	 */
	public static boolean isAscii(TextBuffer s)
	{
		int len = s.length;
		
		// Reads the backing array directly from offset without copying.
		char[] chars = s.chars;
		int offset = s.offset;
		char c;
		
		for (int i = 0; i < len; i++) {
			c = chars[offset++];
			
			if (c > 127)
				return false;
		}
		return true;
	}
}
