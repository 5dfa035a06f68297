/*
 * Drives a running game through its race with JUnit, in name order, so j06 leaves a race running,
 * j07 quits it back to the vehicle menu and j08 starts a fresh one from there. All tests share the
 * app, its race scene and two lists that a per-frame callback fills. The setup installs that
 * callback, then goes from the cover page to the vehicle menu. The tests press keys and poll until
 * a condition holds or its time runs out.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dorrenix.snowrallycommon.GenericApp;

/** The race started from the menu, up to the finish: quitting, the trial time-out and the sound effects. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	static GenericApp app;
	static RaceScene race;
	/**
	 * progress keeps each distinct progress text once, in first-seen order. navigator skips a text
	 * equal to the last one kept, so a countdown digit shown over many frames counts once, but a
	 * text that returns later is added again.
	 */
	static final List<String> progress = new ArrayList<String>(), navigator = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		app = Emulator.start(null);
		race = (RaceScene) app.canvas;
		onFrame(() -> {
			if (GameCanvas.progressText != null && !progress.contains(GameCanvas.progressText)) progress.add(GameCanvas.progressText);
			// Outside a running race the text is empty, and an empty text is never recorded.
			Sprite s = race.running ? race.getSprite("txtNavigator") : null;
			String t = s == null ? "" : s.text.toString();
			if (t.length() != 0 && (navigator.isEmpty() || !navigator.get(navigator.size() - 1).equals(t))) navigator.add(t);
		});
		page("cover.txt");
		vehicleMenu();
	}

	/** From the vehicle menu: Start, then the race once its countdown is over. */
	static void startRace() throws Exception {
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue(waitFor(() -> race.started, 10000));
	}

	@Test
	public void j06_theRaceLoadsCountsDownAndDrivesWithItsHud() throws Exception {
		keys(DOWN, DOWN, DOWN, FIRE); // the second vehicle
		keys(UP, UP, UP);
		startRace();
		assertTrue(progress.toString(), progress.contains("Loading vehicle ...") && progress.contains("Done"));
		// The countdown must be the first four navigator texts, which only works because the list
		// starts empty in this first test.
		assertEquals("[3, 2, 1, GO!]", navigator.subList(0, 4).toString());
		assertEquals(2, race.getSound("whistle1").state);
		assertEquals("Goshawk", race.text);

		hold(UP);
		assertTrue("UP accelerates", waitFor(() -> race.vehicle.body.speed > 5, 5000));
		release(UP);
		// Speed is read after UP is released, so braking must lower it by more than 2 from this
		// value.
		final float speed = race.vehicle.body.speed;
		hold(DOWN);
		assertTrue("DOWN brakes", waitFor(() -> race.vehicle.body.speed < speed - 2, 3000));
		release(DOWN);
		hold(UP); // a car that stands has its steering reset
		hold(LEFT);
		assertTrue(waitFor(() -> race.vehicle.steer < 0, 2000));
		release(LEFT);
		hold(RIGHT);
		assertTrue(waitFor(() -> race.vehicle.steer > 0, 2000));
		// angle[0] is the body's angle while driving with RIGHT held. angle[1] is read after
		// forcing speed to 0.05 and steering, and must stay 0.
		final float[] angle = new float[2];
		inGame(() -> {
			angle[0] = race.vehicle.body.steerAngle;
			race.vehicle.body.speed = 0.05f;
			race.vehicle.steer(1, 0.02f);
			angle[1] = race.vehicle.body.steerAngle;
		});
		assertTrue("the body turns while moving", angle[0] > 0);
		assertEquals("a standing car does not turn", 0, angle[1], 0f);
		release(RIGHT);
		final Sprite gauge = race.getSprite("sptProgressGauge"), bar = race.getSprite("sptProgressBar");
		final Sprite speedometer = race.getSprite("sptSpeedometer");
		// The gauge must read mm:ss with seconds 00 to 59, and not 00:00.
		assertTrue(waitFor(() -> gauge.text.toString().matches("\\d\\d:[0-5]\\d") && !gauge.text.toString().equals("00:00"), 2000));
		assertTrue("the progress bar grows", waitFor(() -> bar.width > 0, 2000));
		assertTrue("the speedometer moves", waitFor(() -> speedometer.texture.getCurrentFrame() != speedometer.texture.frames[0], 3000));
		assertTrue("a turn arrow", waitFor(() -> race.getSprite("sptNavigator").texture != null, 2000));
		release(UP);

		inGame(() -> {
			Matrix4 turn = new Matrix4();
			turn.setRotationY(3.1415927f);
			race.vehicle.body.transform.multiply(turn);
		});
		assertTrue("Wrong Way!", waitFor(() -> navigator.contains("Wrong Way!"), 3000));
		// Two full laps' worth of segments are taken away, so progress goes below the start.
		inGame(() -> race.vehicle.segmentsTraveled -= 2 * race.segmentCount); // a lap and more backwards
		assertTrue("the progress stays at none", waitFor(() -> bar.width == 0, 2000));
		assertTrue("driving on behind the start", com.dorrenix.minifc.miniawt.Application.desktop.running);
	}

	@Test
	public void j07_quitAsksAndNoResumesTheRace() throws Exception {
		keys(FIRE); // the exit button
		assertTrue(race.isDialogOpen());
		assertEquals("Quit Now ?", text(race, "txtMessage"));
		// seen[0] starts at -1, so the first poll always records the time. The wait ends once
		// playTime has not changed for over 500 ms.
		final double[] seen = { -1, 0 }; // the race time, and when it last changed
		assertTrue("the race stops", waitFor(() -> {
			if (app.playTime != seen[0]) {
				seen[0] = app.playTime;
				seen[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - seen[1] > 500;
		}, 15000));
		final float time = app.playTime;
		keys(RIGHT, FIRE); // No
		assertFalse(race.isDialogOpen());
		assertTrue(waitFor(() -> app.playTime > time, 2000));
		keys(FIRE, FIRE); // the exit button, then Yes
		assertFalse(race.running);
		page("VehicleMenu.txt");
	}

	@Test
	public void j08_theTrialTimesOutAfter100Seconds() throws Exception {
		startRace();
		// 99.5 seconds leaves half a second before the 100-second limit in the test name, inside
		// the 3-second wait.
		inGame(() -> app.playTime = 99.5f);
		assertTrue(waitFor(() -> race.isDialogOpen(), 3000));
		assertEquals("Trial Edition Times Out.\nThank you for playing!", text(race, "txtMessage"));
		keys(FIRE); // OK
		page("VehicleMenu.txt");
	}
}
