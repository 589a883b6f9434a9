package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Main.MOMidlet;
import server.StandInServer;

/** Starts the real MIDlet in MicroEmulator once per test JVM and drives it as a user does. */
public class Harness {
    static MOMidlet midlet;
    static ChatClient client;
    static StandInServer server;

    /**
     * Synchronized and returning early once a MIDlet exists, so several test classes share one
     * emulator; the controller is used only after its running flag is set.
     */
    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "Main.MOMidlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MOMidlet);
        midlet = (MOMidlet) MIDletBridge.getCurrentMIDlet();
        client = midlet.controller;
        waitFor(() -> client.running);
        server = new StandInServer(0, 0);
        server.start();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms and fails with an AssertionError after 20 seconds, so a hung client fails
     * the test instead of blocking it.
     */
    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** presses a key on the client screen and waits for the loop to take it */
    static void press(int gameAction) throws Exception {
        // The loop clears the key flags when it takes a key. Waiting for all five flags plus a
        // short pause lets that step finish before the next press.
        client.keyPressed(client.getKeyCode(gameAction));
        client.keyReleased(client.getKeyCode(gameAction));
        waitFor(() -> !(ChatClient.keyUp || ChatClient.keyDown || ChatClient.keyLeft
                || ChatClient.keyRight || ChatClient.keyFire));
        Thread.sleep(60);
    }

    static void back() throws Exception {
        client.commandAction(client.backCommand, client);
        waitFor(() -> !ChatClient.keyBack);
        Thread.sleep(60);
    }

    /** types into the form that is shown and confirms it with its OK command number n */
    static void submit(String text, int n) throws Exception {
        // When the form has no extra commands it is confirmed with a fresh OK-type command, and n
        // is ignored.
        midlet.inputField.setString(text);
        midlet.commandAction(midlet.extraCommands != null ? midlet.extraCommands[n]
                : new Command("OK", Command.OK, 0), midlet.form);
    }

    static void cancel() {
        // A new STOP-type command serves as Cancel.
        midlet.commandAction(new Command("Cancel", Command.STOP, 0), midlet.form);
    }

    /** from the main menu: Connect, the address, the nickname */
    static void connect(String address, String nickname) throws Exception {
        waitFor(() -> client.screen == ChatClient.SCREEN_MENU);
        // Setting menuIndex directly selects Connect wherever the focus was.
        client.menuIndex = 0;
        press(Canvas.FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.form);
        submit(address, 0);
        // The nickname form is the same form object as the address form, so the wait also checks
        // its title.
        waitFor(() -> midlet.display.getCurrent() == midlet.form
                && ChatClient.strings[10].equals(midlet.form.getTitle()));
        submit(nickname, 0);
    }

    /** connects and enters with the first character; waits for the welcome */
    static void enter(String address, String nickname) throws Exception {
        connect(address, nickname);
        waitFor(() -> client.screen == ChatClient.SCREEN_CHARACTERS);
        press(Canvas.FIRE);
        waitFor(() -> client.messages.count > 0 && client.gameMenu.size() > 0);
    }

    /** ends any connection through the Disconnect command */
    static void disconnect() throws Exception {
        // Sends Disconnect only when off the main menu, then waits for the menu either way.
        if (client.screen != ChatClient.SCREEN_MENU) {
            client.handleCommand(ChatClient.CMD_DISCONNECT);
        }
        waitFor(() -> client.screen == ChatClient.SCREEN_MENU);
    }

    /** a loopback port that nothing listens on */
    static int freePort() throws IOException {
        // Binds port 0 to get a port number from the system, then closes the socket, so nothing
        // listens on the returned port.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String socketAddress() {
        return "socket://localhost:" + server.socketPort();
    }

    /** a second player on a raw socket, speaking the frame format itself */
    static class Player {
        final Socket socket;

        Player(String nickname) throws IOException {
            socket = new Socket("localhost", server.socketPort());
            // Leaves room for a two-byte length and up to three bytes per character; writeUtf's
            // return value is passed on as the payload length.
            byte[] name = new byte[2 + 3 * nickname.length()];
            send(ChatClient.PACKET_LOGIN, name, BinaryIo.writeUtf(nickname, name, 0));
            int key = 0;
            // Reads frames until a characters packet with a payload, then sends the int at its
            // offset 1 back as the key of the enter packet.
            while (key == 0) {
                byte[] payload = read();
                if (payload.length > 0 && type == ChatClient.PACKET_CHARACTERS) {
                    key = BinaryIo.readInt(payload, 1);
                }
            }
            byte[] enter = new byte[4];
            ChatClient.writeInt(enter, 0, key);
            send(ChatClient.PACKET_ENTER, enter, 4);
        }

        int type;

        void send(int type, byte[] payload, int length) throws IOException {
            // A frame is a 10-byte header followed by the payload: the type at bytes 1-2, the
            // payload length at 3-4 and the 5-byte mask at 5-9. The header's first five bytes and
            // the payload are XORed with the mask, while the mask bytes stay plain.
            byte[] frame = new byte[10 + length];
            BinaryIo.writeShort(frame, 1, type);
            BinaryIo.writeShort(frame, 3, length);
            byte[] key = {3, 1, 4, 1, 5};
            System.arraycopy(key, 0, frame, 5, 5);
            System.arraycopy(payload, 0, frame, 10, length);
            ChatClient.xorBytes(frame, 0, 5, key);
            ChatClient.xorBytes(frame, 10, length, key);
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();
        }

        byte[] read() throws IOException {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[10];
            in.readFully(header);
            byte[] key = new byte[5];
            // The mask is copied from header bytes 5-9 before unmasking, the length is read as
            // unsigned, and the frame type is kept in the type field for the caller.
            System.arraycopy(header, 5, key, 0, 5);
            ChatClient.xorBytes(header, 0, 5, key);
            type = BinaryIo.readShort(header, 1);
            byte[] payload = new byte[BinaryIo.readShort(header, 3) & 0xFFFF];
            in.readFully(payload);
            ChatClient.xorBytes(payload, 0, payload.length, key);
            return payload;
        }
    }
}
