/*
 * Runs the chat client's HTTP transport against local servers. The shared harness starts the
 * MIDlet once per class and disconnects before each test. One test logs in to a StandInServer over
 * HTTP, has a chat line relayed back, then stops the server and expects the client back at the
 * menu. A second test uses a bare JDK HttpServer that unmasks each POSTed frame's type, to check
 * where a packet sent mid-request ends up. A third connects to an unused port and expects one more
 * counted failure.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.Harness.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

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
    public void httpSessionPollsAndIsLostWithTheServer() throws Exception {
        StandInServer own = new StandInServer(0, 0);
        own.start();
        enter("http://localhost:" + own.httpPort() + "/", "Anna");
        // An http URL leaves the network mode at 0, and a nonzero key shows the session reply has
        // arrived.
        assertEquals(0, client.network.mode);
        assertNotEquals(0, client.network.sessionKey);
        press(Canvas.FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.form);
        submit("over http", 0);
        // Two messages are expected: the greeting the server sends on entering, and the relayed
        // line at index 1, since the server relays a chat line to every entered session, the
        // sender included.
        waitFor(() -> client.messages.count == 2);
        assertEquals("over http", client.messages.m_messages[1].lines[0]);

        own.stop();
        waitFor(() -> client.screen == ChatClient.SCREEN_MENU);
        assertEquals(ChatClient.strings[21], client.message);
    }

    @Test
    public void packetSentDuringAPostGoesWithTheNextPost() throws Exception {
        Vector<Integer> types = new Vector<Integer>();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b = in.read(); b != -1; b = in.read()) {
                body.write(b);
            }
            // The body is the session key line, then a line of base64 frames; a body of one line
            // is a poll and carries no frame.
            String[] lines = body.toString("ISO-8859-1").split("\r\n");
            if (lines.length > 1) {
                byte[] frame = Base64.getDecoder().decode(lines[1]);
                // Header bytes 5 to 9 are the XOR key for bytes 0 to 4, and the frame type then
                // sits big-endian at bytes 1 and 2.
                ChatClient.xorBytes(frame, 0, 5, Arrays.copyOfRange(frame, 5, 10));
                types.add(Integer.valueOf(BinaryIo.readShort(frame, 1)));
                // Sending only while the first request is in progress checks that the new packet
                // waits for the following POST.
                if (types.size() == 1) {
                    // the player asks for the profile while the login is still on its way
                    client.sendPacket(ChatClient.PACKET_FORM, new byte[0], 0);
                }
            }
            // A length of -1 sends an empty 200 reply, so the client gets no frames back.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        try {
            connect("http://localhost:" + http.getAddress().getPort() + "/", "Anna");
            waitFor(() -> types.size() == 2);
            assertEquals(Arrays.asList(ChatClient.PACKET_LOGIN, ChatClient.PACKET_FORM), types);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void httpWithoutServerFails() throws Exception {
        // failedConnects keeps counting across tests, so the check is relative to this snapshot.
        int failed = client.failedConnects;
        connect("http://localhost:" + freePort() + "/", "Anna");
        waitFor(() -> client.failedConnects == failed + 1);
        assertEquals(ChatClient.SCREEN_MENU, client.screen);
        assertEquals(ChatClient.strings[18] + ChatClient.strings[19], client.message);
    }
}
