package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericApp;

/**
 * Runs the game in this JVM on MicroEmulator's headless display, with the RMS in memory. One
 * emulator per JVM: surefire forks a JVM per test class.
 */
public final class Emulator {
	/**
	 * Negative codes are the device's own key codes, as MIDP gives for keys that type no
	 * character.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static MIDlet midlet;
	static DisplayAccess display;
	/**
	 * Made before start, so the context gives the emulator this same component and onFrame can add
	 * listeners to it.
	 */
	static NoUiDisplayComponent screen = new NoUiDisplayComponent();

	/** Starts the game, with JAD attributes given as "Key: value" lines, or none. */
	static GenericApp start(final String jadText) throws Exception {
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent dc = screen;
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context) {
			{
				// An instance initializer runs after Common's constructor and before initParams,
				// so the attributes are read before the MIDlet starts.
				if (jadText != null) jad.read(new ByteArrayInputStream(jadText.getBytes("UTF-8")));
			}
		};
		// With the record stores in memory, every forked JVM starts with no saved settings.
		common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
				"com.dorrenix.snowrallycanada.App")), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		return (GenericApp) Application.instance;
	}

	/** Runs r after every frame the game paints. */
	static void onFrame(final Runnable r) {
		screen.addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				r.run();
			}
		});
	}

	/** Runs r on the thread that paints the game, between two frames. */
	static void inGame(Runnable r) throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			r.run();
			latch.countDown();
		});
		// The await result is not checked: after 5 s the test goes on whether r ran or not.
		latch.await(5, TimeUnit.SECONDS);
	}

	/** Presses and releases keys, each handled before the next. */
	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			// Press and release are both sent before settling, so each code is a whole click.
			display.keyPressed(code);
			display.keyReleased(code);
			settle();
		}
	}

	static void hold(int code) throws Exception {
		display.keyPressed(code);
		settle();
	}

	static void release(int code) throws Exception {
		display.keyReleased(code);
		settle();
	}

	/**
	 * Waits until the display and the game's event loop have handled what was sent: a release of
	 * no key is queued behind it, and the loop takes it only once the events before are done.
	 */
	static void settle() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(latch::countDown);
		latch.await(5, TimeUnit.SECONDS);
		// The first pass drains what is queued. The second pass queues the release of no key and
		// waits for the queue to drain again.
		for (int i = 0; i < 2; i++) {
			if (i == 1) Application.eventQueue.push(LongQueue.pack(1, 1, 0));
			waitFor(() -> Application.eventQueue.count == 0, 5000);
		}
		// An empty queue means the last event has been taken, not that it is done; this short
		// pause covers the rest.
		Thread.sleep(20);
	}

	static boolean waitFor(BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// A timeout gives false and throws nothing, so callers assert on the result.
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
		return true;
	}

	/** The menu page once it shows the layout, with its doors open. */
	static GameMenuScreen page(String layout) throws Exception {
		GenericApp app = (GenericApp) Application.instance;
		// The doors count as open once cover1Sprite has reached y = scale(-110).
		org.junit.Assert.assertTrue(layout + " shows", waitFor(() -> app.page.sceneName != null && app.page.sceneName.endsWith(layout)
				&& GameMenuScreen.cover1Sprite != null && GameMenuScreen.cover1Sprite.y == GameCanvas.scale(-110), 10000));
		return app.page;
	}

	/** From the cover, through the intro, to the vehicle menu. */
	static GameMenuScreen vehicleMenu() throws Exception {
		keys(FIRE);
		page("intro.txt");
		keys(FIRE);
		return page("VehicleMenu.txt");
	}

	static String text(Anchor screen, String sprite) {
		return screen.getSprite(sprite).text.toString();
	}
}
