package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A resource file with the Properties format. Class containing the properties used by the game.
 */
public final class ResourceProperties extends CellMap {
  public String fileName;
  private int commentCount;
  
  public char equalsChar;
  public char commaChar;
  public char colonChar;

  private ObjectBuffer entryFilter;
  
  private static TextBuffer tempBuffer = TextBuffer.create();
  public static SettingsSection sharedSettings = new SettingsSection();

  private boolean endOfStream;

  public ResourceProperties() {
    this('=', ',', ':');
  }
 
  public ResourceProperties(char equalChar, char commaChar, char colonChar) {
    super(256);
    
    this.equalsChar = equalChar;
    this.commaChar = commaChar;
    this.colonChar = colonChar;
  }
  
  /**
   * clears the map
   */
  public final void clear() {
    TextBuffer key;
    TextBuffer value;

    Enumeration keys = keys();
    while (keys.hasMoreElements()) {
      key = (TextBuffer) keys.nextElement();
      value = (TextBuffer) get(key);
      // Keys and values are pooled buffers owned by this map, so they are released before the
      // entries are dropped.
      key.release();
      value.release();
    }
    
    tempBuffer.clear();
    super.clear();
  }
  
  /**
   * Get value as buffer by using key presented as String
   * @param key
   * @return value, or null if not found
   */
  public final TextBuffer getBuffer(String key) {
    tempBuffer.set(key);
    return lookup(tempBuffer);
  }
  
  public final TextBuffer get(String key) {
    return getBuffer(key);
  }

  /**
   * Get value as buffer by using key presented as buffer
   * 
   * @param key reference
   * @return value, or null if not found
   */
  public final TextBuffer lookup(TextBuffer key) {
    return (TextBuffer) get(key);
  }
  
  public final void set(String key, String val) {
    replaceEntry(TextBuffer.of(key), TextBuffer.of(val)); // set to a new entry is same as updating
  }
  
  /**
   * adds an entry to the hashtable, if entry with specified key exists, its value is replaced.
   * When an existing entry is replaced, the old value and the passed in key are released
   * @param key name of the entry
   * @param value value of the entry
   * @return true if an existing entry was overwritten with this new entry
   */
  private boolean replaceEntry(TextBuffer key, TextBuffer value) {
    TextBuffer oldValue;

    // On replace, the stored key object stays in the map and the passed-in key is released;
    // callers must not reuse either buffer afterwards.
    if (containsKey(key)) {
      oldValue = (TextBuffer) get(key);
      put(key, value);
      oldValue.release();
      key.release();
      return true;
    } else {
      put(key, value);
    }
    return false;
  }

  /**
   * inserts an entry into the map, recording new keys in the entry filter while loading
   */
  public final Object put(Object key, Object value) {
    // Only keys new to the map are recorded, so entryFilter sees each key once per load.
    if (entryFilter != null && !containsKey(key)) {
      entryFilter.add(key);
    }
    return super.put(key, value);
  }


  public final Object get(Object key) {
    return super.get(key);
  }
  
  /**
   * Load properties from a resource file and the record store
   * 
   * @param filename to load from
   * @param entryFilter receives the keys of newly added entries
   */
  public final void load(String filename, ObjectBuffer entryFilter, boolean readData) {
    // The readData argument is not used; this load always includes record store entries and skips
    // duplicate checks.
    loadFile(filename, true, entryFilter, false);
  }
  
  /**
   * get a list of properties from a TextBuffer
   * @param contents of the original resource file
   * @param entryFilter receives the keys of newly added entries
   */
  public final void loadLines(TextBuffer contents, ObjectBuffer entryFilter) {
    TextBuffer line = TextBuffer.create();
    this.entryFilter = entryFilter;
    
    int idx = 0;
    int endIndx;
    int contentLen = contents.length;
    while (idx < contentLen) {
      // The last line without a trailing newline runs to the end of the contents.
      if ((endIndx = contents.indexOf('\n', idx)) == -1) {
        line.setFrom(contents, idx, contentLen - idx);
      } else if (endIndx == idx) {
        line.set("");
      } else {
        line.setFrom(contents, idx, endIndx - idx);
      }
      
      if (line != null) {
        // Advances past the line and its newline; this relies on line holding only the current
        // line's characters.
        idx += (line.length + 1);
        if (line.length != 0 && !(line.charAt(0) == '#')) {
          while (substituteVariables(line) == true);
          
          TextBuffer pair = TextBuffer.create();
          TextBuffer value = TextBuffer.create();
          StringUtil.split(line, equalsChar, pair, value);
          
          replaceEntry(pair, value);
        }
      } else {
        break;
      }
    }
    
    line.release();
    this.entryFilter = null;
  }

  /**
   * Get a list of properties from a file
   * 
   * @param filename
   * @param inRecordStore      if true, entries stored in the RecordStore are loaded as well and override the file's
   * @param entryFilter        receives the keys of newly added entries
   * @param checkDuplications  if true, an error is logged for each entry defined more than once
   */
  public void loadFile(String filename, boolean inRecordStore, ObjectBuffer entryFilter, boolean checkDuplications) {
    InputStream stream;
    TextBuffer buffer;

    fileName = filename;
    stream = getClass().getResourceAsStream(fileName);
    if (stream == null) {
      SysUtil.logError("Error: can not find resource file: " + filename);
      return;
    }
    
    this.entryFilter = entryFilter;
    TextBuffer pair; // dissolved pair
    TextBuffer value; // dissolved value
    while (true) {
      // blank lines are returned as null and skipped
      if ((buffer = readLine(stream)) != null) {
        boolean endWithSlash;
        do {
          endWithSlash = false;
          TextBuffer lineBuffer = buffer;
          TextBuffer buffer2;
          int lineLen = buffer.length - 1;
          // A line whose last character is a backslash continues on the next line; the loop
          // repeats for chains of continuations.
          if (lineLen >= 0 && buffer.lastIndexOf('\\') == lineLen) {
            endWithSlash = true;
          }
          
          // a trailing backslash continues the entry: drop it and append the next line
          if (endWithSlash && (buffer2 = readLine(stream)) != null) {
            lineBuffer.delete(lineLen, 1);
            lineBuffer.append(buffer2);
            buffer2.release();
          } else {
            endWithSlash = false;
          }
        } while (endWithSlash == true);
        
        // Comments are checked after joining continuations, so a continued comment is skipped
        // whole.
        if (buffer.length == 0 || buffer.charAt(0) == '#') {
          commentCount++;
          buffer.release();
          continue;
        }
        
        while (substituteVariables(buffer) == true);

        pair = TextBuffer.create();
        value = TextBuffer.create();
        StringUtil.split(buffer, equalsChar, pair, value);

        boolean changed = replaceEntry(pair, value); 
        if (checkDuplications && changed) {
          // Splits again only to have the key text for the message, since replaceEntry released
          // the passed-in key.
          StringUtil.split(buffer, equalsChar, pair, value);

          SysUtil.logError("A duplication of entry \"" + pair.toString() + "\" is found when loading a Properties \"" + filename + "\".");
        }

        buffer.release();
      }

      // Checked after every line so the last line, which reads to end of stream without a newline,
      // is still processed.
      if (endOfStream) {
        break;
      }
    }

    // close input stream after reading out properties
    try {
      stream.close();
    } catch (IOException e1) {
      e1.printStackTrace();
    }

    if (inRecordStore) {
      try {
        RecordStore database = null;

        try {
          // A missing record store is treated as having no stored entries rather than as an error.
          database = RecordStore.openRecordStore(getRecordStoreName(), false, 0, false);
        } catch (RecordStoreNotFoundException e) { }

        // read in all properties from Database
        if (database != null) {
          int recID;
          byte[] content;
          RecordEnumeration enumerator = database.enumerateRecords(null, null, false);

          while (enumerator.hasNextElement()) {
            recID = enumerator.nextRecordId();
            content = database.getRecord(recID);

            buffer = TextBuffer.of(new String(content));
            pair = TextBuffer.create();
            value = TextBuffer.create();
            StringUtil.split(buffer, '=', pair, value);

            // Record store entries are applied after the file, so stored values override those in
            // the resource.
            replaceEntry(pair, value);

            buffer.release();
          }

          database.closeRecordStore();
        }
      } catch (RecordStoreException e) {
        e.printStackTrace();
      }
    }

    this.entryFilter = null;
    System.gc();
  }

  /**
   * saves the entry with the given key to the RecordStore as "key=value"
   * @param db RecordStore to save to
   * @param key of the entry to save
   */
  public void saveRecord(RecordStore db, TextBuffer key) {
    TextBuffer line;

    TextBuffer value = lookup(key);
    // Looks up the existing record first so a saved key is updated in place rather than added
    // again.
    int recID = findRecordIndex(db, key);
    byte[] content;

    try {
      line = TextBuffer.of(key);
      line.append("=");
      line.append(value);
      int length = line.length;
      content = line.toBytes();

      if (recID != -1) {
        db.setRecord(recID, content, 0, length);
      } else {
        db.addRecord(content, 0, length);
      }

      line.release();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * returns the id of the record starting with the key, -1 if there is none
   */
  private static int findRecordIndex(RecordStore database, TextBuffer key) {
    try {
      RecordEnumeration enumerator = database.enumerateRecords(null, null, false);
      int recID;
      byte[] content;

      while (enumerator.hasNextElement()) {
        recID = enumerator.nextRecordId();
        content = database.getRecord(recID);

        // see if this record's key matches the one being searched
        TextBuffer line = TextBuffer.of(new String(content));
        int occurIndex = line.indexOf(key.toString() + "=", 0); // checks if a string starts with the key and its '='
        line.release();

        if (occurIndex == 0) { // the record starts with this key
          return recID;
        }
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }

    return -1;
  }
  
  /**
   * Replaces every occurrence of the first "{name}" in the buffer with the value of the entry "name".
   * @return true if a substitution was performed
   */
  private boolean substituteVariables(TextBuffer buffer) {
    int markIndex1 = buffer.indexOf('{', 0);
    int markIndex2 = buffer.indexOf('}', 0);

    // Only the first '{' and first '}' are considered; a '}' before the first '{' stops
    // substitution for the line.
    if (markIndex1 != -1 && markIndex2 != -1 && markIndex1 < markIndex2) {
      TextBuffer variableName = buffer.substring(markIndex1 + 1, markIndex2 - markIndex1 - 1);
      variableName.trim();
      TextBuffer variableValue = lookup(variableName);
      if (variableValue != null) {
        TextBuffer oldValue = buffer.substring(markIndex1, markIndex2 - markIndex1 + 1);
        int oldLen = oldValue.length;
        int newLen = variableValue.length;
        int startAt = 0;

        while (startAt != -1) {
          // find the next occurrence of oldValue starting at startAt
          int found = startAt;
          int patternLen;
          if ((patternLen = oldValue.length) > 0) {
            boolean done = false;
            while (!done) {
              if ((found = buffer.indexOf(oldValue.charAt(0), found)) == -1) {
                done = true;
                continue;
              }
              // A match must fit entirely within the buffer before its remaining characters are
              // compared.
              if (found + patternLen > buffer.length) {
                found = -1;
                done = true;
                continue;
              }
              boolean match = true;
              for (int j = 1; j < patternLen; j++) {
                if (oldValue.charAt(j) != buffer.chars[buffer.offset + found + j]) {
                  match = false;
                }
              }
              if (match) {
                done = true;
                continue;
              }
              found++;
            }
          } else {
            found = -1;
          }

          startAt = found;
          if (found != -1) {
            // The buffer is resized first so the value can be copied straight over the
            // placeholder; e.g. replacing "{w}" (3 chars) with "320" needs no resize.
            if (oldLen < newLen) {
              buffer.insertGap(newLen - oldLen, startAt); // move following chars to fit new string length
            } else if (oldLen > newLen) {
              buffer.delete(startAt, oldLen - newLen);
            }

            // copy the value over the placeholder
            System.arraycopy(variableValue.chars, variableValue.offset, buffer.chars, buffer.offset + startAt, newLen);
            // Searching resumes after the inserted value, so a value containing the placeholder is
            // not expanded again here.
            startAt += newLen; // point to next searching position
          }
        }

        oldValue.release();
        variableName.release();
        return true;
      } else {
        // An unknown name leaves the line as is and returns false, ending the substitution loop.
        SysUtil.logError("Error: can not find variable \"" + variableName + "\" in Properties.");
      }
      variableName.release();
    }

    // no variable lookup performed
    return false;
  }

  /**
   * sets a key inside the settings list stored under an entry
   * @param filename name of the entry holding the settings list
   * @param key name
   * @param value to set
   */
  public final void set(String filename, String key, String value) {
    TextBuffer settings;
    if ((settings = getBuffer(filename)) == null) {
      return;
    }

    // Works through the shared static SettingsSection and clears it at the end, so calls must not
    // overlap.
    sharedSettings.load(settings);
    sharedSettings.put(TextBuffer.of(key), TextBuffer.of(value));
    
    TextBuffer settingsName = TextBuffer.of(filename);
    SettingsSection sharedSettings = ResourceProperties.sharedSettings;

    TextBuffer nameValuePairs = TextBuffer.create();
    boolean firstEntry = true;
    TextBuffer name;
    TextBuffer tempValue;

    Enumeration keys = sharedSettings.keys();
    while (keys.hasMoreElements()) {
      name = (TextBuffer) keys.nextElement();
      tempValue = (TextBuffer) sharedSettings.get(name);

      if (!firstEntry) {
        nameValuePairs.append(sharedSettings.entrySeparator);
      }

      nameValuePairs.append(name);
      nameValuePairs.append(sharedSettings.valueSeparator);
      nameValuePairs.append(tempValue);
      firstEntry = false;
    }
    
    // The rebuilt list replaces the stored entry; settingsName is released if the entry already
    // existed.
    replaceEntry(settingsName, nameValuePairs);
    
    ResourceProperties.sharedSettings.clear();
  }

  /**
   * retrieves an integer from the settings list stored under an entry
   * @param filename  name of the entry holding the settings list
   * @param key  name
   * @return value, defaultVal if not found
   */
  public final int getInt(String filename, String key, int defaultVal) {
    TextBuffer settings;
    if ((settings = getBuffer(filename)) == null) {
      return defaultVal;
    }

    sharedSettings.load(settings);
    int result = sharedSettings.getInt(key, defaultVal);
    sharedSettings.clear();

    return result;
  }

  public final float getFloat(String filename, String key, float defaultVal) {
    TextBuffer settings;
    if ((settings = getBuffer(filename)) == null) {
      return defaultVal;
    }

    sharedSettings.load(settings);
    float result = sharedSettings.getFloat(key, defaultVal);
    sharedSettings.clear();

    return result;
  }
  
  public String getRecordStoreName() {
    TextBuffer result = TextBuffer.of(Application.appName);
    result.append(':');

    TextBuffer file = TextBuffer.of(fileName);
    int lastPeriod;
    int lastFrontslash;
    if ((lastFrontslash = file.lastIndexOf('/')) != -1) {
      file.delete(0, lastFrontslash + 1);
    }
    if ((lastPeriod = file.lastIndexOf('.')) != -1) {
      // Drops the extension, e.g. "/res/game.txt" becomes "game" after the path is removed above.
      file.cut(file.length - lastPeriod);
    }

    result.append(file);
    String name = result.toString();
    file.release();
    result.release();

    // MIDP limits record store names to 32 characters; a longer name is only logged and still
    // returned.
    if (name.length() > 32) {
      SysUtil.logError("Error: RecordStore name \"" + name + "\" length exceeds 32!");
    }

    return name;
  }

  /**
   * Reads one line, strips "//" comments and trims it.
   * @return the line, or null if it is empty
   */
  private TextBuffer readLine(InputStream is) {
    TextBuffer buffer;
    int c;

    buffer = TextBuffer.create();

    try {
      endOfStream = false;
      while (true) {
        c = is.read();
        if (c == -1) {
          endOfStream = true;
          break;
        }
        // Both CR and LF end a line, so a CRLF file yields an empty line in between, which is
        // returned as null.
        if (c == 13 || c == 10) {
          break;
        }
        buffer.append((char) c);
      }
      if (buffer.length == 0) {
        buffer.release();
        return null;
      }
      
      // scan for comments
      int idx;
      // Everything from "//" on is dropped, including inside values.
      if ((idx = buffer.indexOf("//", 0)) != -1) {
        buffer.setLength(idx);
      }
      buffer.trim();
      return buffer;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return buffer;
  }
}
