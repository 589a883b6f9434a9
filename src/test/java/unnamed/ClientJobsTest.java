/*
 * Drives the real MIDlet in socket mode through Harness. Each test starts from the main menu with
 * no connection, then presses keys, submits forms and waits on the client's fields until the
 * client reaches the expected screen, list or message. The contact test adds a second player on a
 * raw socket. The failure tests use a port with no listener, a server that stops, or one that
 * never answers. Most assertions read the client's public state directly, and two tests paint into
 * an offscreen image and sample pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The jobs of the client in socket mode, through the real MIDlet and the stand-in server. */
public class ClientJobsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    /**
     * A test may leave the client in any state, so each one first closes an open input form with
     * Cancel and then disconnects until the main menu shows.
     */
    @Before
    public void backToMainMenu() throws Exception {
        if (midlet.display.getCurrent() != client) {
            cancel();
        }
        disconnect();
    }

    @Test
    public void startShowsMainMenuWithFocusMarked() throws Exception {
        assertTrue(client.loop.isAlive());
        assertEquals("Connect", client.mainMenu.elementAt(0).toString());
        assertEquals("Quit", client.mainMenu.elementAt(1).toString());
        // DOWN moves the focus from Connect to the second entry, Quit.
        press(Canvas.DOWN);
        assertEquals(1, client.menuIndex);

        // Paints into an offscreen image and samples a point near the right edge, at a height
        // derived from the font height plus fixed offsets. The focused row is expected to be grey
        // 0x888888 there, and the point 22 pixels lower to be black.
        Image image = Image.createImage(client.getWidth(), client.getHeight());
        client.paint(image.getGraphics());
        int[] pixel = new int[1];
        int rowY = TextUtil.fontHeight() + 6 + 18;
        image.getRGB(pixel, 0, 1, client.getWidth() - 10, rowY, 1, 1);
        assertEquals(0x888888, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, client.getWidth() - 10, rowY + 22, 1, 1);
        assertEquals(0x000000, pixel[0] & 0xFFFFFF);
        // DOWN on the last entry wraps the focus back to the first.
        press(Canvas.DOWN);
        assertEquals(0, client.menuIndex);
    }

    @Test
    public void inputFormsCheckSymbolsAndCancel() throws Exception {
        // FIRE on Connect opens the address form prefilled with the default address; confirming it
        // turns the same form into the nickname form, told apart by its title strings[10].
        press(Canvas.FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.form);
        assertEquals("socket://localhost:5555", midlet.inputField.getString());
        submit(socketAddress(), 0);
        waitFor(() -> ChatClient.strings[10].equals(midlet.form.getTitle()));

        // The nickname "bad nick!" is refused: the form stays shown and its status item carries
        // strings[0].
        submit("bad nick!", 0);
        assertSame(midlet.form, midlet.display.getCurrent());
        assertEquals(ChatClient.strings[0], midlet.statusItem.getLabel());
        // Cancel must drop the pending input and return to the main menu, and a later connect with
        // a valid nickname must still work.
        cancel();
        waitFor(() -> midlet.display.getCurrent() == client);
        assertNull(client.pendingInput);
        assertEquals(ChatClient.SCREEN_MENU, client.screen);

        connect(socketAddress(), "Anna");
        assertEquals("Anna", client.nickname);
    }

    @Test
    public void socketModeLogsIn() throws Exception {
        // A socket address is expected to put the network in mode 1, get a non-zero session key
        // and show the server's first character.
        connect(socketAddress(), "Anna");
        waitFor(() -> client.screen == ChatClient.SCREEN_CHARACTERS);
        assertEquals(1, client.network.mode);
        assertNotEquals(0, client.network.sessionKey);
        assertEquals("Anna the Knight (4)", client.characters.elementAt(0).toString());
    }

    @Test
    public void chosenCharacterEnters() throws Exception {
        connect(socketAddress(), "Anna");
        waitFor(() -> client.screen == ChatClient.SCREEN_CHARACTERS);
        // Picks a character with DOWN and FIRE, then waits for both the single own contact and the
        // five game menu entries, since they arrive separately. The welcome's first wrapped line
        // is compared with its trailing space.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(() -> client.contactPanel.contacts.size() == 1 && client.gameMenu.size() == 5);
        assertEquals(ChatClient.SCREEN_CHAT, client.screen);
        assertEquals("Welcome, Anna! ", client.messages.m_messages[0].lines[0]);
        assertEquals("Anna (level 8)", client.contactPanel.contacts.elementAt(0).toString());
    }

    @Test
    public void chatIsSentRelayedWrappedAndScrolled() throws Exception {
        enter(socketAddress(), "Anna");
        // FIRE on the chat screen opens the message form. The long text must come back as one
        // message headed "[all]", whose first smiley id is 0 and which wraps into more than two
        // lines.
        press(Canvas.FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.form);
        submit("Hi :-) and a longer line that wraps and a longer line that wraps", 0);
        waitFor(() -> client.messages.count == 2);
        ChatMessage message = client.messages.m_messages[1];
        assertEquals("[all]", message.header);
        assertEquals(0, message.smileyIds[0]);
        assertTrue(message.lines.length > 2);

        // Keeps sending short messages until the content is taller than the view, so that
        // scrolling has room.
        while (client.messages.contentHeight <= client.messages.viewHeight) {
            int count = client.messages.count;
            press(Canvas.FIRE);
            waitFor(() -> midlet.display.getCurrent() == midlet.form);
            submit("more", 0);
            waitFor(() -> client.messages.count > count);
        }
        // Thirty presses are more than needed, so UP must stop at contentHeight minus viewHeight
        // and DOWN at 0, which shows that both ends are clamped.
        press(Canvas.UP);
        assertTrue(client.messages.scrollOffset > 0);
        for (int n = 0; n < 30; n++) {
            press(Canvas.UP);
        }
        assertEquals(client.messages.contentHeight - client.messages.viewHeight,
                client.messages.scrollOffset);
        for (int n = 0; n < 30; n++) {
            press(Canvas.DOWN);
        }
        assertEquals(0, client.messages.scrollOffset);
    }

    @Test
    public void contactsFollowThePlayersAndWhisper() throws Exception {
        enter(socketAddress(), "Anna");
        // Opens the contacts screen by command; Bob logging in on his own socket must show up as
        // the second contact, reached with one DOWN.
        client.handleCommand(ChatClient.CMD_CONTACTS);
        assertEquals(ChatClient.SCREEN_CONTACTS, client.screen);
        Harness.Player bob = new Harness.Player("Bob");
        waitFor(() -> client.contactPanel.contacts.size() == 2);
        press(Canvas.DOWN);
        assertEquals("Bob", client.contactPanel.selectedContact.name);

        // The form for a selected contact carries a second OK command labelled for that contact,
        // and submitting with it sends a whisper shown locally as "[private]".
        press(Canvas.FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.form);
        assertEquals("To Bob", midlet.extraCommands[1].getLabel());
        submit("psst", 1);
        waitFor(() -> client.messages.count == 2);
        assertEquals("[private]", client.messages.m_messages[1].header);
        byte[] payload;
        // Bob skips every frame until a chat frame whose third payload byte is 'A', then checks
        // the header that frame carries.
        do {
            payload = bob.read();
        } while (bob.type != ChatClient.PACKET_CHAT || payload[2] != 'A');
        assertEquals("[private]", BinaryIo.readUtf(payload, 6, 11));

        // Closing Bob's socket must remove him from the list, and the selection falls back to the
        // remaining contact.
        bob.socket.close();
        waitFor(() -> client.contactPanel.contacts.size() == 1);
        assertEquals("Anna", client.contactPanel.selectedContact.name);
    }

    @Test
    public void serverFormIsEditedByKeysAndSentByBothButtons() throws Exception {
        enter(socketAddress(), "Anna");
        // The menu command opens the game menu, where two DOWNs and FIRE open the server's form of
        // ten items.
        client.commandAction(client.menuCommand, client);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(() -> client.screen == ChatClient.SCREEN_FORM);
        assertEquals(10, client.formItems.size());

        // Each FIRE toggles or opens the focused item and the arrows change its value, following
        // the steps marked beside them.
        press(Canvas.DOWN);                  // check
        press(Canvas.FIRE);
        press(Canvas.DOWN);                  // date: day up by one
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        // The test expects the day to wrap from 31 to 0, and it builds the month and two-digit
        // year from the current date. The reply's wrapped lines are joined and compared as one
        // text.
        String day = "" + (today == 31 ? 0 : today + 1);
        press(Canvas.FIRE);
        press(Canvas.UP);
        press(Canvas.FIRE);
        press(Canvas.DOWN);                  // radio: second option
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.DOWN);                  // list: wraps to the last
        press(Canvas.FIRE);
        press(Canvas.UP);
        press(Canvas.FIRE);
        press(Canvas.DOWN);                  // image
        press(Canvas.DOWN);                  // value: 20 down to 19
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.DOWN);                  // Save
        press(Canvas.FIRE);
        waitFor(() -> client.messages.count == 2);
        assertEquals("command 60, check 1, date " + day + "."
                        + (java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1) + "."
                        + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) % 100
                        + ", radio 1, list 2, value 19",
                String.join("", client.messages.m_messages[1].lines));

        // On the profile form ten DOWNs stop at index 9, the last item, instead of wrapping. FIRE
        // there sends a reply marked "(share)" with the check still at 0.
        client.handleCommand(ChatClient.CMD_PROFILE);
        waitFor(() -> client.screen == ChatClient.SCREEN_FORM);
        for (int n = 0; n < 10; n++) {
            press(Canvas.DOWN);
        }
        assertEquals(9, client.formIndex);
        press(Canvas.FIRE);
        waitFor(() -> client.messages.count == 3);
        assertTrue(String.join("", client.messages.m_messages[2].lines)
                .startsWith("command 61 (share), check 0"));
    }

    @Test
    public void gameMenuRunsEntriesAndScrollsThePicture() throws Exception {
        enter(socketAddress(), "Anna");
        // Two UPs from the first game menu entry wrap round to Map, which opens the picture
        // screen.
        client.commandAction(client.menuCommand, client);
        assertEquals(ChatClient.SCREEN_GAME_MENU, client.screen);
        press(Canvas.UP);
        press(Canvas.UP);                    // Map
        press(Canvas.FIRE);
        assertEquals(ChatClient.SCREEN_PICTURE, client.screen);
        MenuItem map = client.pictureItem;
        // Forty RIGHT and DOWN presses overshoot, so scrolling must stop at the picture size minus
        // the screen size; forty LEFT presses bring scrollX back to 0.
        for (int n = 0; n < 40; n++) {
            press(Canvas.RIGHT);
            press(Canvas.DOWN);
        }
        assertEquals(map.icon.getWidth() - client.getWidth(), map.scrollX);
        assertEquals(map.icon.getHeight() - client.getHeight(), map.scrollY);
        for (int n = 0; n < 40; n++) {
            press(Canvas.LEFT);
        }
        assertEquals(0, map.scrollX);
        back();
        assertEquals(ChatClient.SCREEN_GAME_MENU, client.screen);
        // The index is set directly to reach Chat. Later, one UP from the first entry reaches
        // Disconnect, which ends on the main menu with strings[22].
        client.gameMenuIndex = 0;            // Chat
        press(Canvas.FIRE);
        assertEquals(ChatClient.SCREEN_CHAT, client.screen);

        client.commandAction(client.menuCommand, client);
        press(Canvas.UP);                    // Disconnect
        press(Canvas.FIRE);
        waitFor(() -> client.screen == ChatClient.SCREEN_MENU);
        assertEquals(ChatClient.strings[22], client.message);
    }

    @Test
    public void connectionTroubleIsToldOnTheMainMenu() throws Exception {
        // A port with no listener must count one more failed connect and show strings[18] followed
        // by strings[19].
        int failed = client.failedConnects;
        connect("socket://localhost:" + freePort(), "Anna");
        waitFor(() -> client.screen == ChatClient.SCREEN_MENU);
        assertEquals(failed + 1, client.failedConnects);
        assertEquals(ChatClient.strings[18] + ChatClient.strings[19], client.message);

        // A private server stopped right after entering must bring the client back to the menu
        // with strings[21] and no messages kept.
        StandInServer own = new StandInServer(0, 0);
        own.start();
        enter("socket://localhost:" + own.socketPort(), "Anna");
        own.stop();
        waitFor(() -> client.screen == ChatClient.SCREEN_MENU);
        assertEquals(ChatClient.strings[21], client.message);
        assertEquals(0, client.messages.count);
    }

    @Test
    public void connectingScreenRunsTheColorBand() throws Exception {
        // A server socket that never answers keeps the client on the connecting screen, where the
        // band's offsetX must change within 300 ms.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            connect("socket://localhost:" + silent.getLocalPort(), "Anna");
            waitFor(() -> client.screen == ChatClient.SCREEN_CONNECTING);
            int before = client.band.offsetX;
            Thread.sleep(300);
            assertNotEquals(before, client.band.offsetX);
        }

        // past the corners the band runs up the right edge and along the top
        ColorBand band = new ColorBand(client, 40, 10, 0x00FF00, 0x00FF00, 1, 60, false);
        // The image is first filled in the default black, so a sampled pixel turns green only
        // where the band is painted. Offsets 44 and 12 lie beyond the band's 40 by 10 size.
        Image image = Image.createImage(40, 10);
        image.getGraphics().fillRect(0, 0, 40, 10);
        band.offsetX = 44;
        band.offsetY = 12;
        band.paint(image.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 39, 4, 1, 1);
        assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 3, 0, 1, 1);
        assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
    }
}
