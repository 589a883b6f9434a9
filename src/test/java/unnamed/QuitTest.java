package unnamed;

import static org.junit.Assert.assertFalse;
import static unnamed.Harness.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit ends the MIDlet; it runs in its own JVM, as no MIDlet is left after it. */
public class QuitTest {

    @Test
    public void quitShutsDownAndEndsTheMidlet() throws Exception {
        Harness.start();
        // DOWN then FIRE picks the entry below the first one on the main menu, which this test
        // expects to quit.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(() -> !client.loop.isAlive());
        assertFalse(client.running);
        assertFalse(client.network.running);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
