/*
 * Starts the game without JAD attributes, moves four down from the cover's first button and
 * presses fire, then waits until the MIDlet context is gone.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit destroys the MIDlet. */
public class ExitTest {

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Emulator.start(null);
		page("cover.txt");
		keys(DOWN, DOWN, DOWN, DOWN);
		display.keyPressed(FIRE);
		assertTrue(waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000));
	}
}
