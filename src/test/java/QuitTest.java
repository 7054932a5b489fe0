import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Quit from the main menu saves the settings and ends the MIDlet.
 */
public class QuitTest {
    @Test
    public void quitSavesAndEnds() throws Exception {
        Phone.start();
        AppConfig.fontSize = 1;
        MT.mainCanvas.handleMenuCommand(7);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MT);
        AppConfig.fontSize = 2;
        AppConfig.loadSettings();
        assertEquals(1, AppConfig.fontSize);
    }
}
