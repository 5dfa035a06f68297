/*
 * Reads score entries stored as text records in a RecordStore, where each field's value follows
 * its name plus one separator character and ends at the next comma. removeGroupRecords gathers,
 * and may delete, the records whose group field matches. sortByScore orders such a buffer by
 * score, and getStoreName builds the store's name from the application name.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycanada.App;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreStore {

	public static App app;
	public static int maxEntries = 5;
	public static boolean ascending = true; //sort

	public static void removeGroupRecords(RecordStore rs, String group, ObjectBuffer records, boolean remove) {
		//collect matching records
		group = (group==null? "":group); //treat null as empty
		try {
			RecordEnumeration re = rs.enumerateRecords(null, null, false); //no filter/comparator
			while(re.hasNextElement()) {
				int recordId = re.nextRecordId();
				byte[] data = rs.getRecord(recordId);
				// Matching entries pass to the records buffer, which then owns them; other entries
				// are released here.
				TextBuffer entry = TextBuffer.of(new String(data));
				TextBuffer field = trimToField(entry, "group",-1);
				boolean matches = field.matches(group);
				field.release();
				if(matches) {
					records.add(entry);
					if(remove) rs.deleteRecord(recordId);
				} else {
					entry.release();
				}
			}
			re.destroy();
		} catch(RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares every pair and re-parses both scores each time. With ascending true a pair swaps
	 * when the earlier score is lower, so [3, 7] becomes [7, 3] and higher scores come first.
	 */
	public static void sortByScore(ObjectBuffer records) { //exchange sort
		int size = records.size;
		Object[] data = records.data;
		int start = records.start;
		for(int i=0; i<size; i++) {
			for(int j=i+1; j<size; j++) {
				TextBuffer a = trimToField((TextBuffer)data[start+i], "score",-1);
				TextBuffer b = trimToField((TextBuffer)data[start+j], "score",-1);
				int valueA, valueB;
				valueA = a.toInt();
				valueB = b.toInt();
				a.release(); //cleanup
				b.release();
				if((ascending && valueA < valueB)
						||(!ascending && valueA > valueB)) {
					//swap
					Object swap = data[start+i];
					data[start+i] = data[start+j];
					data[start+j] = swap;
				}
			}
		}
	}
	
	//value following the field name, cut at the next comma
	public static TextBuffer trimToField(TextBuffer s, String field, int fieldLength) {
		// For "name=a,score=40,group=x" and field "score", index is 7 and the substring starts at
		// 13, giving "40,group=x"; the comma at 2 makes cut get 10-2 = 8, the characters from the
		// comma on.
		int index = s.indexOf(field, 0);
		s = s.substring(index+field.length()+1); //remove to field name
		int comma = ',';
		if((index=s.indexOf((char)comma, 0))!=-1) { //remove from next comma
			//limit field length
			if(fieldLength>0
					&&index>fieldLength-1) index=fieldLength-1;
			s.cut(s.length-index);
		}
		return s;
	}

	public static String getStoreName() {
		//RecordStore names are limited to 32 characters
		TextBuffer appName = TextBuffer.of(Application.appName);
		appName.append(":Score");
		String name = appName.toString();
		appName.release();
		// A name over 32 characters is logged but still returned.
		if(name.length()>32) SysUtil.logError("Error: RecordStore name \""+name+"\" length exceeds 32!");
		return name;
	}

}
