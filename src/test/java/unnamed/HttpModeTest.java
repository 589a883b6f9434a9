package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.Harness.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The HTTP mode: the session key, polling, and a lost session. */
public class HttpModeTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Before
    public void backToMainMenu() throws Exception {
        disconnect();
    }

    @Test
    public void j4HttpSessionPollsAndJ10LosesIt() throws Exception {
        StandInServer own = new StandInServer(0, 0);
        own.start();
        enter("http://localhost:" + own.httpPort() + "/", "Anna");
        assertEquals(0, client.network.mode);
        assertNotEquals(0, client.network.keyIndex);
        press(Canvas.FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.form);
        submit("over http", 0);
        waitFor(() -> client.messages.count == 2);
        assertEquals("over http", client.messages.m_messages[1].lines[0]);

        own.stop();
        waitFor(() -> client.screen == ChatClient.SCREEN_MENU);
        assertEquals(ChatClient.strings[21], client.message);
    }

    @Test
    public void j10HttpWithoutServerFails() throws Exception {
        int failed = client.failedConnects;
        connect("http://localhost:" + freePort() + "/", "Anna");
        waitFor(() -> client.failedConnects == failed + 1);
        assertEquals(ChatClient.SCREEN_MENU, client.screen);
        assertEquals(ChatClient.strings[18] + ChatClient.strings[19], client.message);
    }
}
