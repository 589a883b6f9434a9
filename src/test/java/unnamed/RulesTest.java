/*
 * Checks the client's low-level rules with the MIDlet started once, so the real fonts and images
 * are loaded. The tests cover the character-set check by flags, the base64 packet codec and
 * repeating-key XOR. They also cover the 10-byte frame header as seen by a raw ServerSocket, the
 * byte layouts of character records, form items and contact updates, text measuring and wrapping,
 * and chat message splitting. Each test builds its bytes or text by hand and compares what the
 * code reads, writes or measures.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.MOMidlet;

/** The rules the jobs rest on, with the real MIDlet's fonts and images loaded. */
public class RulesTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void symbolCheckFollowsTheSetFlags() {
        assertTrue(MOMidlet.checkAllowedSymbols("Anna77", 1 | 2));
        assertFalse(MOMidlet.checkAllowedSymbols("Anna77", 2));
        assertTrue(MOMidlet.checkAllowedSymbols("\u0410\u043d\u043d\u0430", 4));
        assertFalse(MOMidlet.checkAllowedSymbols("Anna \u0410", 2 | 4));
        // Flag 8 lets the smiley punctuation through next to 1 and 2. The lines below show that é
        // with a tab passes under 32 alone, é fails under all of 1, 2, 4 and 8, and 16 accepts é
        // and ß but not a plain a.
        assertTrue(MOMidlet.checkAllowedSymbols(":-) ;-( :'( ]:-> @}->-- \\m/ [:-) %-) =-O :?:", 1 | 2 | 8));
        assertTrue(MOMidlet.checkAllowedSymbols("\u00e9\t", 32));
        assertFalse(MOMidlet.checkAllowedSymbols("\u00e9", 1 | 2 | 4 | 8));
        assertTrue(MOMidlet.checkAllowedSymbols("\u00e9\u00df", 16));
        assertFalse(MOMidlet.checkAllowedSymbols("\u00e9a", 16));
    }

    @Test
    public void packetCodecRoundTripsEveryLength() {
        assertEquals("TWFu", String.valueOf(PacketCodec.encodeAll("Man".getBytes())));
        // The second argument is a length: only "M" is encoded, giving two padding characters.
        assertEquals("TQ==", String.valueOf(PacketCodec.encode("Ma".getBytes(), 1)));
        // Lengths 0 to 7 reach every remainder modulo 3, so decoding is tried with no padding, one
        // '=' and two.
        for (int length = 0; length < 8; length++) {
            byte[] data = new byte[length];
            for (int n = 0; n < length; n++) {
                // The cast wraps values above 127, e.g. n = 1 gives 213, stored as -43, so bytes
                // with the high bit set go through the codec.
                data[n] = (byte) (250 - 37 * n);
            }
            byte[] out = new byte[8];
            // Decode is given a CRLF-ended line, as in an HTTP body, and returns the number of
            // bytes it wrote.
            String text = String.valueOf(PacketCodec.encodeAll(data)) + "\r\n";
            assertEquals(length, PacketCodec.decode(text, out));
            assertArrayEquals(data, java.util.Arrays.copyOf(out, length));
        }
    }

    @Test
    public void xorTwiceRestoresTheBytes() {
        byte[] buf = {0, 1, 2, 3, 4, 5, 6, 7};
        byte[] key = {9, -3, 77};
        // The key index counts from the start of the range: buf[2] takes key[0], and buf[5] takes
        // key[3 % 3] = key[0], both 9. buf[7] lies outside the five bytes and stays 7.
        ChatClient.xorBytes(buf, 2, 5, key);
        assertEquals(2 ^ 9, buf[2]);
        assertEquals(5 ^ 9, buf[5]);
        assertEquals(7, buf[7]);
        ChatClient.xorBytes(buf, 2, 5, key);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, buf);
    }

    @Test
    public void frameLayoutAndXorBetweenClientAndServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            connect("socket://localhost:" + server.getLocalPort(), "Anna");
            try (Socket socket = server.accept()) {
                // The login frame is 16 bytes: a 10-byte header, then a 6-byte payload holding a
                // 2-byte length and "Anna".
                byte[] frame = new byte[16];
                new DataInputStream(socket.getInputStream()).readFully(frame);
                byte[] key = java.util.Arrays.copyOfRange(frame, 5, 10);
                ChatClient.xorBytes(frame, 0, 5, key);
                ChatClient.xorBytes(frame, 10, 6, key);
                // Unmasked, the header reads type 1 in bytes 1 and 2 and payload length 6 in bytes
                // 3 and 4.
                assertArrayEquals(new byte[] {0, 0, 1, 0, 6}, java.util.Arrays.copyOf(frame, 5));
                assertEquals("Anna", BinaryIo.readUtf(frame, 10, 6));

                // A reply of type 2 with a 4-byte payload. Its key bytes are all 7, so masking
                // with the one-byte key {7} matches what a 5-byte key of sevens gives.
                byte[] session = {0, 0, 2, 0, 4, 7, 7, 7, 7, 7, 0x12, 0x34, 0x56, 0x78};
                ChatClient.xorBytes(session, 0, 5, new byte[] {7});
                ChatClient.xorBytes(session, 10, 4, new byte[] {7});
                OutputStream out = socket.getOutputStream();
                out.write(session);
                out.flush();
                // The payload read big-endian becomes the session key, 0x12345678.
                waitFor(() -> client.network.sessionKey == 0x12345678);
            }
        }
    }

    @Test
    public void characterRecordLayout() {
        // Reading from offset 1 consumes 12 bytes: int key 42, then a 2-byte length with "Bob",
        // then short level 12, then flag byte 1. The trailing 2 is left unread.
        byte[] data = {9, 0, 0, 0, 42, 0, 3, 'B', 'o', 'b', 0, 12, 1, 2};
        CharacterRecord record = new CharacterRecord();
        assertEquals(12, record.readFrom(data, 1));
        assertEquals(42, record.key);
        assertEquals("Bob (12)", record.toString());
        assertTrue(record.flagged);
        // With the flag byte set to 2, the record reads as not flagged.
        data[12] = 2;
        record.readFrom(data, 1);
        assertFalse(record.flagged);
    }

    @Test
    public void textIsMeasuredWrapped() {
        int line = TextUtil.fontHeight();
        String word = "wordy";
        // The width fits exactly two words and a space, so three words wrap onto two lines.
        int width = TextUtil.stringWidth(word + " " + word);
        assertEquals(0, TextUtil.measureHeight(null, width, 0));
        assertEquals(line, TextUtil.measureHeight(word + " " + word, width, 0));
        assertEquals(2 * line, TextUtil.measureHeight(word + " " + word + " " + word, width, 0));
        // The third argument is added per line: two lines from the explicit newline give 2 × (line
        // + 3).
        assertEquals(2 * (line + 3), TextUtil.measureHeight(word + "\n" + word, width, 3));
        // A word without spaces that is wider than the width is broken by characters: one word
        // plus a pixel per line gives three lines.
        assertEquals(3 * line, TextUtil.measureHeight(word + word + word, TextUtil.stringWidth(word) + 1, 0));
    }

    @Test
    public void chatMessageWrapsBreaksAndFindsTheLongestSmiley() {
        ChatMessage message = new ChatMessage("Bob", "[all]", 0, "O:-) x :) @}->-- y", 0);
        // The three smileys each give an id, in the order they appear.
        assertArrayEquals(new int[] {18, 0, 15}, message.smileyIds);

        // The two characters backslash and n (not a real newline) split the body into lines, and
        // the height is one header line plus one body line for each.
        message = new ChatMessage("Bob", "[all]", 0, "one\\ntwo", 0);
        assertArrayEquals(new String[] {"one", "two"}, message.lines);
        assertEquals(ChatMessage.headerFont.getHeight() + 2 * ChatMessage.bodyFont.getHeight(), message.height);

        StringBuilder text = new StringBuilder();
        for (int n = 0; n < 20; n++) {
            text.append("word").append(n).append(' ');
        }
        message = new ChatMessage("Bob", "[all]", 0, text.toString().trim(), 0);
        StringBuilder joined = new StringBuilder();
        for (int n = 0; n < message.lines.length; n++) {
            // Each line fits the wrap width, and every line but the last has no room for one more
            // word. Lines hold whole words only, and joining them restores the text, so the spaces
            // at line ends are kept.
            assertTrue(ChatMessage.bodyFont.stringWidth(message.lines[n].trim()) < ChatMessage.wrapWidth);
            assertTrue(n == message.lines.length - 1
                    || ChatMessage.bodyFont.stringWidth(message.lines[n] + "word10") >= ChatMessage.wrapWidth);
            assertTrue(message.lines[n].trim().matches("(word\\d+ ?)+"));
            joined.append(message.lines[n]);
        }
        assertEquals(text.toString().trim(), joined.toString());
    }

    @Test
    public void messageListRingAndScrollBounds() {
        // The list holds 3 messages and the view is 50 high, as the scroll limit below shows.
        MessageList list = new MessageList(3, 100, 50, 10);
        ChatMessage[] messages = new ChatMessage[5];
        for (int n = 0; n < 5; n++) {
            messages[n] = new ChatMessage("a", "b", 0, n == 1 ? "x\\ny\\nz\\nw" : "x", 0);
            list.add(messages[n]);
        }
        assertEquals(3, list.count);
        // The two oldest messages, the four-line one among them, were dropped, so only messages 2
        // to 4 count toward the height.
        assertEquals(messages[2].height + messages[3].height + messages[4].height, list.contentHeight);
        list.scrollUp(100);
        // Scrolling is clamped: up stops at 0, and down stops at the content height less the view
        // height of 50.
        assertEquals(0, list.scrollOffset);
        list.scrollDown(100);
        assertEquals(list.contentHeight - 50, list.scrollOffset);

        list.clear();
        list.add(messages[0]);
        // A single short message fits the view, so scrolling down leaves the offset at 0.
        list.scrollDown(2);
        assertEquals(0, list.scrollOffset);
    }

    @Test
    public void formItemsReadAndWriteTheirLayouts() {
        // Each writeTo starts with the item's type code: check 3, date 4, radio 5, list 6, image
        // 7, separator 8, value 9. These are the codes the server's form-result reader switches
        // on.
        byte[] out = new byte[8];
        TextItem text = new TextItem(client);
        assertEquals(4, text.readFrom(new byte[] {0, 2, 'h', 'i'}, 0));
        assertEquals("hi", text.label);
        assertEquals(1, text.writeTo(out, 0));

        ButtonItem button = new ButtonItem(client, "", 60);
        // A button reads its label and then a flag byte. Flag 0 gives kind 60, and flag 1 adds a
        // subtitle string and gives kind 61.
        assertEquals(5, button.readFrom(new byte[] {0, 2, 'o', 'k', 0}, 0));
        assertEquals(60, button.kind);
        assertEquals(9, button.readFrom(new byte[] {0, 2, 'o', 'k', 1, 0, 2, 'g', 'o'}, 0));
        assertEquals(61, button.kind);
        assertEquals("go", button.subtitle);

        CheckItem check = new CheckItem(client);
        assertEquals(3, check.readFrom(new byte[] {0, 1, 'c'}, 0));
        check.fire();
        assertEquals(2, check.writeTo(out, 0));
        // Firing the check sets its state, written after the type as 1.
        assertArrayEquals(new byte[] {3, 1}, java.util.Arrays.copyOf(out, 2));

        DateItem date = new DateItem(client);
        assertEquals(0, date.readFrom(new byte[0], 0));
        date.setParts(31, 12, 99);
        assertEquals(4, date.writeTo(out, 0));
        assertArrayEquals(new byte[] {4, 31, 12, 99}, java.util.Arrays.copyOf(out, 4));

        RadioItem radio = new RadioItem(client);
        // A count byte of 2, then two strings of 3 bytes each, 7 bytes in all. With nothing
        // selected the radio writes -1.
        assertEquals(7, radio.readFrom(new byte[] {2, 0, 1, 'a', 0, 1, 'b'}, 0));
        assertEquals(2, radio.writeTo(out, 0));
        assertArrayEquals(new byte[] {5, -1}, java.util.Arrays.copyOf(out, 2));

        ListItem list = new ListItem(client);
        assertEquals(5, list.readFrom(new byte[] {0, 1, 0, 1, 'a'}, 0));
        assertEquals(2, list.writeTo(out, 0));
        assertEquals(6, out[0]);

        ImageItem image = new ImageItem(client, null);
        assertEquals(5, image.readFrom(new byte[] {0, 3, 1, 2, 3}, 0));
        assertEquals(1, image.writeTo(out, 0));
        assertEquals(7, out[0]);

        SeparatorItem separator = new SeparatorItem(client);
        assertEquals(0, separator.readFrom(new byte[0], 0));
        assertEquals(1, separator.writeTo(out, 0));
        assertEquals(8, out[0]);

        ValueItem value = new ValueItem(client);
        // After the label come a byte and three shorts (5, 0, 50, 45), and the final 9 is not
        // read. One fire and one run with keyUp held take 45 up by 5 to the written 50. keyUp is
        // static and stays set after this test.
        assertEquals(10, value.readFrom(new byte[] {0, 1, 'v', 5, 0, 0, 0, 50, 0, 45, 9}, 0));
        value.fire();
        ChatClient.keyUp = true;
        value.run();
        assertEquals(3, value.writeTo(out, 0));
        assertArrayEquals(new byte[] {9, 0, 50}, java.util.Arrays.copyOf(out, 3));
    }

    @Test
    public void contactUpdatesAddChangeAndDropContacts() {
        OnlinePanel panel = new OnlinePanel(client);
        // The layout the server's contact list uses: panel type, status, a count and the IDs, then
        // a count and for each contact its ID, name, level and flag byte. A has flags 1 and B has
        // flags 6.
        byte[] update = {1, 0, 2, 0, 0, 0, 1, 0, 0, 0, 2,
            2, 0, 0, 0, 1, 0, 1, 'A', 0, 0, 0, 3, 1, 0, 0, 0, 2, 0, 1, 'B', 0, 0, 0, 4, 6};
        int read = panel.readFrom(update, 0);
        read += panel.readIds(update, read);
        assertEquals(update.length, read + panel.parseUpdate(update, read));
        assertEquals("B (level 4)", panel.findById(2).toString());
        assertTrue(panel.findById(2).isHidden && panel.findById(2).isBlocked && !panel.findById(2).isOnline);
        // An index past the two contacts still selects the last one, id 2.
        panel.selectionIndex = 5;
        panel.refresh();
        assertEquals(2, panel.selectedId);

        // The second update lists only id 2, now named C at level 9, so A is dropped and the entry
        // for id 2 is replaced.
        byte[] second = {1, 0, 1, 0, 0, 0, 2, 1, 0, 0, 0, 2, 0, 1, 'C', 0, 0, 0, 9, 1};
        read = panel.readFrom(second, 0);
        read += panel.readIds(second, read);
        panel.parseUpdate(second, read);
        panel.refresh();
        assertEquals(1, panel.contacts.size());
        assertEquals("C (level 9)", panel.selectedContact.toString());
        assertEquals(1, panel.writeTo(out(), 0));
    }

    private static byte[] out() {
        return new byte[1];
    }
}
