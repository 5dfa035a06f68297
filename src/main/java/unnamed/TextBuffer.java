package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * A pooled, growable char buffer kept in the Char heap (HeapBlock type 4). The text is
 * chars[offset .. offset + length). Every buffer from create or of must be given back with
 * release. equals and hashCode compare the content, also against a String.
 */
public final class TextBuffer implements HeapBlock, Playable {

	public char[] chars;
	public int offset;
	public int length;
	private int capacity;
	/**
	 * A buffer starts released; create marks it live, and the pool hands out only released ones.
	 */
	private boolean released = true;

	private static ObjectPool pool = new ObjectPool(TextBuffer.class, 256);

	/** An empty buffer. */
	public static TextBuffer create() {
		TextBuffer b = (TextBuffer) pool.obtain();
		b.released = false;
		b.length = 0;
		// Arrays of up to 64 chars stay with a released buffer, so a reused one allocates only
		// when it has none.
		if (b.chars == null) Application.allocBlock(b, 16, false);
		return b;
	}

	/** A buffer holding a copy of s; null gives an empty buffer. */
	public static TextBuffer of(String s) {
		TextBuffer b = create();
		if (s != null) b.append(s);
		return b;
	}

	/** A buffer holding a copy of src; null gives an empty buffer. */
	public static TextBuffer of(TextBuffer src) {
		TextBuffer b = create();
		if (src != null) b.append(src);
		return b;
	}

	/** Gives the buffer back to the pool and its chars back to the heap. */
	public final void release() {
		// A second release does nothing, so releasing twice cannot give the chars back twice.
		if (released) return;
		released = true;
		length = 0;
		// Larger arrays go back to the heap; the next create allocates 16 chars again.
		if (capacity > 64) {
			Application.freeBlock(this);
			chars = null;
			capacity = 0;
		}
	}

	public final void stop() {
	}

	/** Released buffers can be handed out again. */
	public final boolean isFinished() {
		return released;
	}

	private void ensure(int n) {
		// Growth is at least half again plus 16: capacity 16 needing 17 gets 40.
		if (chars == null || n > capacity) Application.allocBlock(this, Math.max(n, capacity + (capacity >> 1) + 16), true);
	}

	// content ------------------------------------------------------------------------------------

	public final void clear() {
		length = 0;
	}

	public final void set(String s) {
		length = 0;
		append(s);
	}

	public final void copyFrom(TextBuffer src) {
		setFrom(src, 0, src.length);
	}

	public final void setFrom(TextBuffer src, int start, int len) {
		ensure(len);
		// Start and len are not checked against src.
		System.arraycopy(src.chars, src.offset + start, chars, offset, len);
		length = len;
	}

	public final void append(String s) {
		int n = s.length();
		ensure(length + n);
		s.getChars(0, n, chars, offset + length);
		length += n;
	}

	public final void append(char c) {
		ensure(length + 1);
		chars[offset + length++] = c;
	}

	public final void append(TextBuffer src) {
		ensure(length + src.length);
		System.arraycopy(src.chars, src.offset, chars, offset + length, src.length);
		length += src.length;
	}

	public final void appendInt(int n) {
		append(Integer.toString(n));
	}

	/** Removes count chars at start. */
	public final void delete(int start, int count) {
		// No bounds check; a count of 0 changes nothing.
		System.arraycopy(chars, offset + start + count, chars, offset + start, length - start - count);
		length -= count;
	}

	/** Opens count chars of room at position at. */
	public final void insertGap(int count, int at) {
		ensure(length + count);
		System.arraycopy(chars, offset + at, chars, offset + at + count, length - at);
		length += count;
	}

	/** Keeps the first n chars. */
	public final void setLength(int n) {
		// Never grows the text; a larger n is ignored.
		if (n < length) length = n;
	}

	/** Drops the last n chars. */
	public final void cut(int n) {
		length -= n;
	}

	/**
	 * Every char up to ' ' counts as blank, control chars included. The end is cut first so the
	 * leading scan stops inside the text.
	 */
	public final void trim() {
		int s = 0;
		while (length > 0 && chars[offset + length - 1] <= ' ') length--;
		while (s < length && chars[offset + s] <= ' ') s++;
		delete(0, s);
	}

	/** Drops the leading chars that are in set. */
	public final void skip(String set) {
		int s = 0;
		while (s < length && set.indexOf(chars[offset + s]) != -1) s++;
		delete(0, s);
	}

	public final void replace(char a, char b) {
		for (int i = offset; i < offset + length; i++)
			if (chars[i] == a) chars[i] = b;
	}

	/**
	 * Scanning resumes after the inserted text, so it is never rescanned: "///" with "//" to "/"
	 * gives "//".
	 */
	public final void replace(String a, String b) {
		String s = toString();
		int i = 0;
		while ((i = s.indexOf(a, i)) != -1) {
			s = s.substring(0, i) + b + s.substring(i + a.length());
			i += b.length();
		}
		set(s);
	}

	/** Resolves "./" and "dir/../" in a path. */
	public final void normalize() {
		String s = toString();
		int i;
		while ((i = s.indexOf("/./")) != -1) s = s.substring(0, i) + s.substring(i + 2);
		if (s.startsWith("./")) s = s.substring(2);
		while ((i = s.indexOf("/../")) > 0) s = s.substring(0, s.lastIndexOf('/', i - 1) + 1) + s.substring(i + 4);
		set(s);
	}

	// reading ------------------------------------------------------------------------------------

	public final char charAt(int i) {
		return chars[offset + i];
	}

	public final int indexOf(char c, int from) {
		for (int i = from; i < length; i++)
			if (chars[offset + i] == c) return i;
		return -1;
	}

	public final int indexOf(String s, int from) {
		return toString().indexOf(s, from);
	}

	public final int lastIndexOf(char c) {
		for (int i = length - 1; i >= 0; i--)
			if (chars[offset + i] == c) return i;
		return -1;
	}

	public final int compareTo(String s) {
		return toString().compareTo(s);
	}

	public final boolean matches(String s) {
		if (s.length() != length) return false;
		for (int i = 0; i < length; i++)
			if (chars[offset + i] != s.charAt(i)) return false;
		return true;
	}

	/** A new buffer with len chars from start. */
	public final TextBuffer substring(int start, int len) {
		TextBuffer b = create();
		b.setFrom(this, start, len);
		return b;
	}

	public final TextBuffer substring(int start) {
		return substring(start, length - start);
	}

	/** The decimal number at the start, 0 if there is none. */
	public final int toInt() {
		return parseInt(0, length);
	}

	/** "r;g;b" as 0xRRGGBB; a single number as itself. */
	public final int parseNumber() {
		// Each ';' part is shifted in by 8 bits: "1;2;3" gives 0x010203. A trailing ';' adds a
		// zero part ("1;" gives 0x100), empty text gives 0, and a fifth part shifts the first out.
		int value = 0, start = 0, end;
		while (start <= length) {
			if ((end = indexOf(';', start)) == -1) end = length;
			value = value << 8 | parseInt(start, end);
			start = end + 1;
		}
		return value;
	}

	/**
	 * Skips leading blanks, takes one optional '-', then stops at the first non-digit: "12ab"
	 * gives 12. There is no overflow check.
	 */
	private int parseInt(int i, int end) {
		while (i < end && chars[offset + i] <= ' ') i++;
		boolean negative = i < end && chars[offset + i] == '-';
		if (negative) i++;
		int n = 0;
		for (char c; i < end && (c = chars[offset + i]) >= '0' && c <= '9'; i++) n = n * 10 + c - '0';
		return negative ? -n : n;
	}

	/** One byte per char. */
	public final byte[] toBytes() {
		byte[] b = new byte[length];
		// Chars above 255 keep only their low byte.
		for (int i = 0; i < length; i++) b[i] = (byte) chars[offset + i];
		return b;
	}

	public final String toString() {
		return new String(chars, offset, length);
	}

	/**
	 * Matches a String by content, but String.equals never matches a TextBuffer, so only lookups
	 * where the buffer's equals is called find it.
	 */
	public final boolean equals(Object o) {
		if (o instanceof String) return matches((String) o);
		if (!(o instanceof TextBuffer)) return false;
		TextBuffer t = (TextBuffer) o;
		if (t.length != length) return false;
		for (int i = 0; i < length; i++)
			if (chars[offset + i] != t.chars[t.offset + i]) return false;
		return true;
	}

	/** The same as String.hashCode for the same text. */
	public final int hashCode() {
		int h = 0;
		for (int i = 0; i < length; i++) h = 31 * h + chars[offset + i];
		return h;
	}

	// implements HeapBlock -----------------------------------------------------------------------

	public final int getType() {
		return 4;
	}

	public final Object getData() {
		return chars;
	}

	public final void setData(Object data) {
		chars = (char[]) data;
	}

	public final int getStart() {
		return offset;
	}

	public final void setStart(int start) {
		offset = start;
	}

	public final int getSize() {
		return capacity;
	}

	public final void setSize(int size) {
		capacity = size;
	}
}
