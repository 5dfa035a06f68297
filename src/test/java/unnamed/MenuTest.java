/*
 * Drives the menus with key presses on a single game started once for the class. The tests run in
 * name order and share that game's state. Most begin on the page the previous test left: j04
 * starts on the vehicle menu j03 ended on, and later tests start from the cover. Reordering or
 * renaming them breaks this chain. The settings test turns sound back on and restores Normal
 * sensitivity before it ends, so later tests find the defaults.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericApp;

/** The menus from the cover page on, played with the keys: pages, choices, keyboard, settings, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GenericApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = Emulator.start(null);
	}

	/** Leaves the current page for the cover through its Back button. */
	static void backToCover() throws Exception {
		Anchor page = app.page;
		// Focus is set straight on the Back button, so the next fire leaves the page wherever the
		// focus had been.
		page.focusNode = page.getSprite("btnBack");
		keys(FIRE);
		page("cover.txt");
	}

	@Test
	public void j01_coverShowsTheTrialVersionAndOpensItsDoors() throws Exception {
		GameMenuScreen page = page("cover.txt");
		assertEquals("Version 1.1 (Trial Version)", text(page, "txtVerion"));
		// The cover's lower door must have reached its open position, at a scaled y of 220.
		assertEquals(GameCanvas.scale(220), page.getSprite("sptCover2").y);
	}

	@Test
	public void j02_linksLoadEveryPageBehindTheDoors() throws Exception {
		keys(FIRE); // Start
		GameMenuScreen page = page("intro.txt");
		final Sprite movie = page.getSprite("sptMovie");
		// The movie is built from chained files, and the sprite's texture must move on to the next
		// one. A sound state of 2 means playing.
		assertTrue("the movie chains to the next file", waitFor(() -> movie.texture.name != null && movie.texture.name.matches("/gui/movie1.gif"), 5000));
		assertEquals(2, page.getSound("titleMusic").state); // playing
		keys(FIRE); // Continue
		page("VehicleMenu.txt");
		backToCover();
		String[] layouts = { "gsetting.txt", "scoreboard.txt" };
		for (int i = 0; i < layouts.length; i++) {
			// Settings is one DOWN from Start and the scoreboard two, so page i needs i + 1
			// presses. About, below, needs three.
			for (int d = 0; d <= i; d++) keys(DOWN);
			keys(FIRE);
			page = page(layouts[i]);
			backToCover();
		}
		keys(DOWN, DOWN, DOWN, FIRE); // About
		page = page("back.txt");
		final Widget2 prompt = page.getChild("scenePrompt");
		final int y = prompt.offsetY;
		// The prompt's starting offset is recorded so the test can see it scroll up within three
		// seconds.
		assertTrue("the prompt scrolls up", waitFor(() -> prompt.offsetY < y, 3000));
		backToCover();
	}

	@Test
	public void j03_changeButtonsStepThroughTracksAndVehiclesWithWrapAround() throws Exception {
		GameMenuScreen page = vehicleMenu();
		assertEquals("British Columbia", text(page, "txtTrackName"));
		assertTrue(page.getSprite("btnStartGame").visible);
		// Focus starts on the track's up button. Alberta is unavailable, so the start button is
		// hidden and a blinking notice shows in its place.
		keys(FIRE); // btnChangeTrackUp
		assertEquals("Alberta", text(page, "txtTrackName"));
		assertTrue(page.getSprite("sptUnavailable").visible);
		assertFalse(page.getSprite("btnStartGame").visible);
		final Sprite notice = page.getSprite("sptUnavailable");
		// The blink is seen as fillColor switching to −1 and back again.
		assertTrue("the notice blinks", waitFor(() -> notice.fillColor == -1, 2000) && waitFor(() -> notice.fillColor != -1, 2000));
		keys(FIRE);
		assertEquals("Yukon", text(page, "txtTrackName"));
		keys(DOWN, FIRE, FIRE); // btnChangeTrackDown: wraps forward to Alberta, then British Columbia
		assertEquals("British Columbia", text(page, "txtTrackName"));
		keys(DOWN, DOWN, FIRE); // btnChangeVehicleDown
		assertEquals("Goshawk", text(page, "txtVehicleName"));
		keys(UP, FIRE, FIRE); // btnChangeVehicleUp
		assertEquals("Thunder", text(page, "txtVehicleName"));
		assertEquals(7, app.vehicleNo);
		backToCover();
		page = vehicleMenu();
		// The track and vehicle choices live on the app, not on the page, so they survive leaving
		// the menu.
		assertEquals("the choice is kept", "Thunder", text(page, "txtVehicleName"));
		assertEquals("British Columbia", text(page, "txtTrackName"));
	}

	@Test
	public void j04_theKeyboardEditsThePlayerName() throws Exception {
		GameMenuScreen page = app.page;
		Sprite name = page.getSprite("txtPlayerName");
		page.focusNode = name;
		keys(FIRE);
		assertTrue(GameCanvas.focusedWidget instanceof TextInputScene);
		TextInputScene pad = (TextInputScene) GameCanvas.focusedWidget;
		Sprite input = pad.getSprite("sptInput");
		// The pad opens holding the current name, which is "Player" by default.
		assertEquals("Player", input.text.toString());
		// from Ok: Cnl., Del, Clr., then the keys 1, 2, ...
		keys(DOWN, DOWN, FIRE);
		assertEquals("Playe", input.text.toString());
		keys(DOWN, FIRE);
		assertEquals("", input.text.toString());
		keys(DOWN, DOWN, FIRE, FIRE); // "2", "2"
		assertEquals("22", input.text.toString());
		keys(UP, UP, UP, UP, UP, FIRE); // Ok
		assertSame(page, GameCanvas.focusedWidget);
		assertEquals("22", name.text.toString());

		keys(FIRE); // the name again, then Clr. and Ok: an empty name is refused
		keys(DOWN, DOWN, DOWN, FIRE, UP, UP, UP, FIRE);
		assertEquals("22", name.text.toString());
		keys(FIRE); // Cnl. keeps the name
		keys(DOWN, DOWN, FIRE, UP, FIRE);
		assertSame(page, GameCanvas.focusedWidget);
		assertEquals("22", name.text.toString());

		backToCover();
		page = vehicleMenu();
		assertEquals("the name is kept", "22", text(page, "txtPlayerName"));
		backToCover();
	}

	@Test
	public void j05_settingsApplyOnLeavingAndStayInTheRecordStore() throws Exception {
		// Settings is the second button on the cover.
		keys(DOWN, FIRE);
		GameMenuScreen page = page("gsetting.txt");
		keys(DOWN, FIRE); // sound Off
		keys(DOWN, DOWN, DOWN, DOWN, FIRE); // sensitivity High
		assertEquals(1, page.getSprite("optSoundOff").fillType);
		assertEquals(0, page.getSprite("optSoundOn").fillType);
		// Choices on the settings page change nothing until the page is left.
		assertTrue(SoundPlayer.enabled);
		backToCover();
		assertFalse("applied on leaving", SoundPlayer.enabled);
		keys(DOWN, DOWN, DOWN, FIRE); // About
		assertEquals("silent", 0, page("back.txt").getSound("titleMusic").state);
		backToCover();

		// Each setting is saved as a "key=value" record. High sensitivity is saved as selected:2.
		RecordStore store = RecordStore.openRecordStore(Application.appName + ":gsetting", false);
		String saved = "";
		for (int id = 1; id <= store.getNextRecordID() - 1; id++) saved += new String(store.getRecord(id)) + "\n";
		store.closeRecordStore();
		assertTrue(saved, saved.contains("soundEffect=") && saved.matches("(?s).*strSensitivity=[^\n]*selected:2.*"));

		keys(DOWN, FIRE);
		page = page("gsetting.txt");
		assertEquals("kept", 1, page.getSprite("optSoundOff").fillType);
		assertEquals(1, page.getSprite("optSensHigh").fillType);
		// Sound On and Normal sensitivity are set again, so the tests that follow hear sound.
		keys(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE); // sound On, sensitivity Normal again
		backToCover();
		assertTrue(SoundPlayer.enabled);
	}

	@Test
	public void j05_aSavedKeyKeepsTheRecordOfALongerKey() throws Exception {
		// The stored key only starts with "soundEffect". saveRecord must match the whole key, so
		// it adds record 2 and leaves record 1 as it was.
		RecordStore db = RecordStore.openRecordStore("prefix", true);
		db.addRecord("soundEffectOld=1".getBytes(), 0, 16);
		ResourceProperties p = new ResourceProperties();
		p.set("soundEffect", "2");
		p.saveRecord(db, TextBuffer.of("soundEffect"));
		assertEquals("soundEffectOld=1", new String(db.getRecord(1)));
		assertEquals("soundEffect=2", new String(db.getRecord(2)));
		db.closeRecordStore();
	}

	@Test
	public void j12_pauseStopsTheLoopAndTheAnimatorsUntilStartApp() throws Exception {
		GameMenuScreen page = app.page;
		org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(midlet);
		// The pause comes straight through the MIDlet access, and the Start press queued during it
		// must not be handled until startApp.
		access.pauseApp();
		keys(FIRE); // Start, queued while paused
		// The first step takes up any time from before the pause. A step 50 ms later must then
		// report no time at all.
		page.animator.step();
		Thread.sleep(50);
		assertEquals("the animators pause", 0f, page.animator.step(), 0f);
		assertTrue("the loop thread stops", page.sceneName.endsWith("cover.txt"));
		// Once resumed, the queued Start goes through and the intro page appears.
		access.startApp();
		page("intro.txt");
	}
}
