/*
 * Parses one line of comma-separated name:value pairs into a map of TextBuffer keys and values,
 * then reads entries back as strings, booleans, ints, floats or parsed numbers. The map owns its
 * buffers: put releases a replaced value and the duplicate key, and clear releases every pair
 * before emptying. Lookups go through one static scratch buffer and parsing through a static array
 * of 64 line buffers, so all instances share them.
 */
package unnamed;

import java.util.Enumeration;

public final class SettingsSection extends CellMap {
  public char entrySeparator;
  public char valueSeparator;
  
  private static TextBuffer scratch = TextBuffer.create();
  private static TextBuffer[] lineBuffers = new TextBuffer[64];
  
  public SettingsSection() {
    super(128);
  }
  
  public SettingsSection(TextBuffer resourceLine) {
    this(resourceLine, ',', ':');
  }
  
  /**
   * Constructor for loading properties from a line
   * @param resourceLine
   * @param entrySeparator
   * @param valueSeparator
   */
  private SettingsSection(TextBuffer resourceLine, char entrySeparator, char valueSeparator) {
    super(128);
    loadFromBuffer(resourceLine, ',', ':');
  }

  public final void load(TextBuffer resourceLine) {
    loadFromBuffer(resourceLine, ',', ':');
  }

  public final void loadFromBuffer(TextBuffer resourceLine, char entrySeparator, char valueSeparator) {
    this.entrySeparator = entrySeparator;
    this.valueSeparator = valueSeparator;

    // A line with no value separator holds no pairs, so the map is left unchanged; the separators
    // have still been recorded.
    if (resourceLine.indexOf(this.valueSeparator, 0) == -1) {
      return;
    }
    
    int elements;
    
    // extract name-value pairs
    elements = StringUtil.split(resourceLine, this.entrySeparator, this.valueSeparator, '"', lineBuffers);

    TextBuffer pair;
    TextBuffer value;

    int i;
    // Each element from the split is a "name:value" text that is split once more at the value
    // separator; the element buffer is released once its halves are stored.
    for (i = 0; i < elements; i++) {
      pair = TextBuffer.create();
      value = TextBuffer.create();

      StringUtil.split(lineBuffers[i], this.valueSeparator, pair, value);

      put(pair, value);
      lineBuffers[i].release();
    }
  }
  
  public final void clear() {
    TextBuffer key;
    TextBuffer value;

    Enumeration keys = keys();
    while (keys.hasMoreElements()) {
      key = (TextBuffer) keys.nextElement();
      value = (TextBuffer) get(key);
      key.release();
      value.release();
    }
    
    scratch.clear();
    super.clear();
  }

  public final void put(TextBuffer pair, TextBuffer value) {
    TextBuffer oldValue;

    // When the name is already present, the new value replaces the old one, which is released. The
    // passed key is released too, so callers must not touch pair afterwards; a name repeated in
    // one line keeps its last value.
    if (containsKey(pair)) {
      oldValue = (TextBuffer) get(pair);
      put((Object) pair, (Object) value);

      oldValue.release();
      pair.release();
    } else {
      put((Object) pair, (Object) value);
    }
  }

  public final TextBuffer get(String key) {
    return getBuffer(key);
  }

  public final TextBuffer getBuffer(String key) {
    TextBuffer value;
    scratch.set(key);
    if ((value = (TextBuffer) get(scratch)) == null) {
      return null;
    } else {
      // erase spaces and quotes in the beginning and end
      trimValue(value, true);

      return value;
    }
  }

  public final boolean getBoolean(String key, boolean defaultValue) {
    TextBuffer buffer;
    scratch.set(key);
    if ((buffer = (TextBuffer) get(scratch)) == null) {
      return defaultValue;
    } else {
      trimValue(buffer, false);

      // Any nonzero integer counts as true; "(1)" trims to "1" and gives true, while "0" gives
      // false.
      if (buffer.toInt() != 0) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  public final float getFloat(String key, float defaultValue) {
    TextBuffer buffer;
    scratch.set(key);
    if ((buffer = (TextBuffer) get(scratch)) == null) {
      return defaultValue;
    } else {
      trimValue(buffer, false);

      // Text that is not a float makes Float.parseFloat throw NumberFormatException instead of
      // returning the default.
      return Float.parseFloat(buffer.toString());
    }
  }
  
  /**
   * Returns the integer value of the key, or defaultValue if the key is missing.
   */
  public final int getInt(String key, int defaultValue) {
    TextBuffer buffer;
    scratch.set(key);

    if ((buffer = (TextBuffer) get(scratch)) == null) {
      return defaultValue;
    } else {
      trimValue(buffer, false);

      return buffer.toInt();
    }
  }

  public final int getNumber(String key, int defaultValue) {
    TextBuffer buffer;
    scratch.set(key);
    if ((buffer = (TextBuffer) get(scratch)) == null) {
      return defaultValue;
    } else {
      trimValue(buffer, false);

      return buffer.parseNumber();
    }
  }
  
  /**
   * strips spaces and tabs from both ends, together with quotes if trimHeadTail is true,
   * else with a leading '(' and a trailing ')'
   * @param tb
   * @param trimHeadTail
   */
  private static void trimValue(TextBuffer tb, boolean trimHeadTail) {
    int i;
    int j = 0;
    
    if ((i = tb.length) == 0) {
      return;
    }
    
    if (trimHeadTail) {
      while (j < i && (tb.charAt(j) == ' ' || tb.charAt(j) == '\t' || tb.charAt(j) == '"')) {
        j++;
      }
    }
    else {
      while (j < i &&
      (tb.charAt(j) == ' ' || tb.charAt(j) == '\t'
      || tb.charAt(j) == '(')) {
        j++;
      }
    }
    
    if (j > 0) {
      tb.delete(0, j);
    }
    
    // The end index is taken after the head deletion, so it indexes the shortened text.
    int end = tb.length - 1;
    
    if (trimHeadTail) {
      while (end >= 0 && (tb.charAt(end) == ' ' || tb.charAt(end) == '\t'
      || tb.charAt(end) == '"' )) {
        end--;
      }
    }
    else {
      while (end >= 0 &&
      (tb.charAt(end) == ' ' || tb.charAt(end) == '\t' ||
      tb.charAt(end) == ')' )) {
        end--;
      }
    }
    
    // The end index becomes the new length. If every character was stripped, end goes from -1 to 0
    // and the buffer is emptied. For example, with trimHeadTail false, "((3))" becomes "3".
    end++;
    tb.setLength(end);
  }
}
