import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Quit from the main menu ends the MIDlet.
 */
public class QuitTest {
    @Test
    public void quitEnds() throws Exception {
        Phone.start();
        // Menu 7 quits, so MT is no longer the running MIDlet.
        MT.mainCanvas.handleMenuCommand(7);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MT);
    }
}
