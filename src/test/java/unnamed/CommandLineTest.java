/*
 * Starts the game from JAD attributes that ask for a race, so the race scene is the canvas at once
 * with no menus before it. The score store is seeded with six times for this track's group and one
 * for another group before the race starts. The accelerator is then held until the car finishes.
 * The test checks the finish dialog, the scoreboard page, the mm:ss format and the records left in
 * the store.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericApp;

/** A race from the JAD's command line, driven to the finish; the score goes to the board. */
public class CommandLineTest {

	@Test
	public void theRaceStartsAtOnceAndItsFinishIsScoredUnderTheName() throws Exception {
		GenericApp app = Emulator.start("MIDlet-Description: Action=race,Track=1,Vehicle=2,PlayerName=Ann\n");
		final RaceScene race = (RaceScene) app.canvas;
		assertTrue(race.running);
		assertEquals("Oxygen", race.text);
		assertEquals("British Columbia", race.title);

		// The read-back below opens the store under the app name plus ":Score" and expects these
		// seeded records, so both names open one store.
		RecordStore store = RecordStore.openRecordStore(ScoreStore.getStoreName(), true);
		for (int time : new int[] { 90, 20, 80, 30, 70, 40 }) {
			byte[] r = ("group:British Columbia,name:Bo,score:" + time + ",extra1:,extra2:,timestamp:26-01-01").getBytes();
			store.addRecord(r, 0, r.length);
		}
		byte[] other = "group:Yukon,name:Cy,score:5,extra1:,extra2:,timestamp:26-01-01".getBytes();
		store.addRecord(other, 0, other.length);
		store.closeRecordStore();

		assertTrue(waitFor(() -> race.started, 10000));
		hold(UP);
		// The timeout covers the two laps, driven with the accelerator held down the whole way.
		assertTrue("two laps", waitFor(() -> race.vehicle.finished, 95000));
		release(UP);
		assertTrue(waitFor(() -> race.isDialogOpen(), 3000));
		// The finish time is rounded to whole seconds to match the dialog, which shows minutes, a
		// colon and then seconds; for example 125 s starts "2:".
		int seconds = Math.round(race.vehicle.finishTime);
		assertTrue(text(race, "txtMessage"), text(race, "txtMessage").startsWith("Stage British Columbia finished.\nTotal time: " + seconds / 60 + ":"));
		keys(FIRE); // OK
		page("scoreboard.txt");
		assertEquals("British Columbia", text(app.page, "sptScoreTitle"));
		// 125 seconds is 2 minutes and 5 seconds, and each part is padded to two digits.
		TextBuffer shown = TextBuffer.of("125");
		ScoreStore.app.formatField("score", shown);
		assertEquals("the board shows mm:ss", "02:05", shown.toString());

		store = RecordStore.openRecordStore(Application.appName + ":Score", false);
		String board = "";
		// Record ids start at 1, and ids of records taken off the board throw
		// InvalidRecordIDException and are skipped. The regex drops the trailing fields so only
		// group, name and score are compared.
		for (int id = 1; id < store.getNextRecordID(); id++) {
			try {
				board += new String(store.getRecord(id)).replaceAll(",extra1:,extra2:,timestamp:[0-9-]*", "") + "\n";
			} catch (javax.microedition.rms.InvalidRecordIDException removed) {
			}
		}
		store.closeRecordStore();
		java.util.List<String> best = new java.util.ArrayList<String>();
		// Padding to three digits makes the string sort numeric: "090" sorts before "125", where
		// "90" would sort after it.
		for (int time : new int[] { 20, 30, 40, 70, 80, 90, seconds }) best.add(String.format("%03d", time));
		java.util.Collections.sort(best);
		String expected = "group:Yukon,name:Cy,score:5\n";
		// The other group's record is expected first, followed by only the five lowest times of
		// this group in ascending order. The race's own time is credited to the JAD's player name.
		for (String time : best.subList(0, 5)) {
			int t = Integer.parseInt(time);
			expected += "group:British Columbia,name:" + (t == seconds ? "Ann" : "Bo") + ",score:" + t + "\n";
		}
		assertEquals("the best five times, lowest first", expected, board);
	}
}
