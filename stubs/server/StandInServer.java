/*
 * Stand-in game server: a small replacement for the game's real server, which
 * is not part of this project. It speaks the client's protocol on localhost
 * only, over a socket port and an HTTP port, and answers from what the clients
 * send: logins, characters, chat relay, the contact list, the profile form and
 * the game menu.
 *
 * Start: java server.StandInServer [socketPort [httpPort]]   (5555 and 8080)
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    static final int LOGIN = 1, SESSION = 2, CHARACTERS = 3, ENTER = 4, CHAT = 5,
            CONTACTS = 6, FORM = 7, FORM_RESULT = 8, MENU = 9;
    /** the client's commands, the kinds of the menu entries */
    static final int CMD_CHAT = 3, CMD_CONTACTS = 4, CMD_PROFILE = 5, CMD_DISCONNECT = 6;
    static final int HEADER = 10;

    /** one client: a socket connection, or an HTTP session key with its queue of frames */
    static class Session {
        int key;
        int contactId;
        String nickname = "";
        int character = -1;
        int level;
        Socket socket;
        ByteArrayOutputStream queue = new ByteArrayOutputStream();

        synchronized void send(int type, byte[] payload) {
            byte[] frame = new byte[HEADER + payload.length];
            frame[1] = (byte) (type >> 8);
            frame[2] = (byte) type;
            frame[3] = (byte) (payload.length >> 8);
            frame[4] = (byte) payload.length;
            byte[] key = new byte[5];
            RANDOM.nextBytes(key);
            System.arraycopy(key, 0, frame, 5, 5);
            System.arraycopy(payload, 0, frame, HEADER, payload.length);
            xor(frame, 0, 5, key);
            xor(frame, HEADER, payload.length, key);
            try {
                if (socket != null) {
                    socket.getOutputStream().write(frame);
                    socket.getOutputStream().flush();
                } else {
                    queue.write(frame);
                }
            } catch (IOException e) {
                // the reading thread sees the broken socket and drops the session
            }
        }

        synchronized byte[] takeQueued() {
            byte[] bytes = queue.toByteArray();
            queue.reset();
            return bytes;
        }
    }

    static final Random RANDOM = new Random();

    private final ServerSocket serverSocket;
    private final HttpServer http;
    private final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private int nextContactId = 1;
    private volatile boolean running = true;

    public StandInServer(int socketPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(socketPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handleHttp);
    }

    public int socketPort() {
        return serverSocket.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** closes the ports and every client socket */
    public void stop() {
        running = false;
        http.stop(0);
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Session s : sessionList()) {
            if (s.socket != null) {
                try {
                    s.socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        StandInServer server = new StandInServer(socketPort, httpPort);
        server.start();
        System.out.println("stand-in server: socket://localhost:" + server.socketPort()
                + "  http://localhost:" + server.httpPort() + "/");
    }

    static void xor(byte[] buf, int off, int len, byte[] key) {
        for (int i = 0; i < len; i++) {
            buf[off + i] ^= key[i % key.length];
        }
    }

    private synchronized Session newSession(Socket socket) {
        Session s = new Session();
        do {
            s.key = RANDOM.nextInt(Integer.MAX_VALUE);
        } while (s.key == 0 || sessions.containsKey(s.key));
        s.contactId = nextContactId++;
        s.socket = socket;
        sessions.put(s.key, s);
        return s;
    }

    private synchronized List<Session> sessionList() {
        return new ArrayList<>(sessions.values());
    }

    private void serve(Socket socket) {
        Session session = newSession(socket);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[HEADER];
            while (true) {
                in.readFully(header);
                int length = readFrameHeader(header, 0);
                byte[] payload = new byte[length];
                in.readFully(payload);
                xor(payload, 0, length, Arrays.copyOfRange(header, 5, HEADER));
                handle(session, (header[1] & 0xFF) << 8 | header[2] & 0xFF, payload);
            }
        } catch (IOException e) {
            // the client went away
        }
        synchronized (this) {
            sessions.remove(session.key);
        }
        if (running) {
            pushContacts();
        }
    }

    /** un-XORs the header in place and returns the payload length */
    static int readFrameHeader(byte[] buf, int pos) {
        byte[] key = Arrays.copyOfRange(buf, pos + 5, pos + HEADER);
        xor(buf, pos, 5, key);
        return (buf[pos + 3] & 0xFF) << 8 | buf[pos + 4] & 0xFF;
    }

    /** HTTP: the session key, a line break and the frames, or the key alone as a poll */
    private void handleHttp(HttpExchange exchange) throws IOException {
        String[] lines = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1)
                .trim().split("\r\n");
        byte[] keyBytes = Base64.getDecoder().decode(lines[0].trim());
        int key = new DataInputStream(new ByteArrayInputStream(keyBytes)).readInt();
        Session session;
        synchronized (this) {
            session = sessions.get(key);
        }
        if (session == null && key == 0) {
            session = newSession(null);
        }
        if (session != null && lines.length > 1) {
            byte[] frames = Base64.getDecoder().decode(lines[1].trim());
            int pos = 0;
            while (pos + HEADER <= frames.length) {
                int length = readFrameHeader(frames, pos);
                byte[] payload = Arrays.copyOfRange(frames, pos + HEADER, pos + HEADER + length);
                xor(payload, 0, length, Arrays.copyOfRange(frames, pos + 5, pos + HEADER));
                handle(session, (frames[pos + 1] & 0xFF) << 8 | frames[pos + 2] & 0xFF, payload);
                pos += HEADER + length;
            }
        }
        byte[] queued = session == null ? new byte[0] : session.takeQueued();
        byte[] body = queued.length == 0 ? new byte[0]
                : Base64.getEncoder().encodeToString(queued).getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void handle(Session session, int type, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        switch (type) {
            case LOGIN:
                session.nickname = in.readUTF();
                session.send(SESSION, new Packet().i(session.key).bytes());
                Packet characters = new Packet().b(2);
                for (int n = 0; n < 2; n++) {
                    characters.i(characterKey(session, n)).utf(characterName(session, n))
                            .s(characterLevel(session, n)).b(n == 0 ? 1 : 0);
                }
                session.send(CHARACTERS, characters.bytes());
                break;
            case ENTER:
                int key = in.readInt();
                for (int n = 0; n < 2; n++) {
                    if (characterKey(session, n) == key) {
                        session.character = key;
                        session.level = characterLevel(session, n);
                    }
                }
                session.send(MENU, menu());
                session.send(CHAT, chat("server", "[info]", "Welcome, " + session.nickname + "! :-)"));
                pushContacts();
                break;
            case CHAT:
                int contactId = in.readInt();
                String text = in.readUTF();
                for (Session s : sessionList()) {
                    if (s.character < 0) {
                        continue;
                    }
                    if (contactId == 0) {
                        s.send(CHAT, chat(session.nickname, "[all]", text));
                    } else if (s.contactId == contactId || s == session) {
                        s.send(CHAT, chat(session.nickname, "[private]", text));
                    }
                }
                break;
            case CONTACTS:
                session.send(CONTACTS, contacts(in.readByte()));
                break;
            case FORM:
                session.send(FORM, profileForm(session));
                break;
            case FORM_RESULT:
                session.send(CHAT, chat("server", "[profile]", formValues(in)));
                break;
        }
    }

    static int characterKey(Session s, int n) {
        return s.contactId * 10 + n + 1;
    }

    static String characterName(Session s, int n) {
        return s.nickname + (n == 0 ? " the Knight" : " the Mage");
    }

    static int characterLevel(Session s, int n) {
        return s.nickname.length() * (n + 1);
    }

    private byte[] chat(String author, String header, String body) {
        int color = 0x80FF80 ^ (author.hashCode() & 0x7F7F7F);
        return new Packet().utf(author).utf(header).i(color).utf(body).i(0xFFFFFF).bytes();
    }

    /** every entered session gets the new list */
    private void pushContacts() {
        for (Session s : sessionList()) {
            if (s.character >= 0) {
                s.send(CONTACTS, contacts(1));
            }
        }
    }

    /** type, status, the IDs of the entered sessions, then each one's ID, name, level and flags */
    private byte[] contacts(int panelType) {
        List<Session> entered = new ArrayList<>();
        for (Session s : sessionList()) {
            if (s.character >= 0) {
                entered.add(s);
            }
        }
        Packet p = new Packet().b(panelType).b(0).b(entered.size());
        for (Session s : entered) {
            p.i(s.contactId);
        }
        p.b(entered.size());
        for (Session s : entered) {
            p.i(s.contactId).utf(s.nickname).i(s.level).b(1);
        }
        return p.bytes();
    }

    private static byte[] menu() throws IOException {
        byte[] map = png(480, 360, true);
        return new Packet().utf("Game").b(5)
                .i(1).utf("Chat").b(CMD_CHAT).s(0)
                .i(2).utf("Contacts").b(CMD_CONTACTS).s(0)
                .i(3).utf("Profile").b(CMD_PROFILE).s(0)
                .i(4).utf("Map").b(0).s(map.length).raw(map)
                .i(5).utf("Disconnect").b(CMD_DISCONNECT).s(0)
                .bytes();
    }

    /** a picture drawn here: a grid with a few places on it, or a plain avatar */
    static byte[] png(int width, int height, boolean grid) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2F6F3F));
        g.fillRect(0, 0, width, height);
        if (grid) {
            g.setColor(new Color(0x6FAF6F));
            for (int x = 0; x < width; x += 40) {
                g.drawLine(x, 0, x, height);
            }
            for (int y = 0; y < height; y += 40) {
                g.drawLine(0, y, width, y);
            }
            g.setColor(new Color(0xCFCF3F));
            g.fillOval(100, 80, 30, 30);
            g.fillOval(width - 90, height - 70, 30, 30);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** one item of each type, and a button of each kind */
    private static byte[] profileForm(Session s) throws IOException {
        byte[] avatar = png(24, 24, false);
        return new Packet().utf("Profile").b(10)
                .b(0).utf("Profile of " + s.nickname)
                .b(8)
                .b(3).utf("Show me online")
                .b(4)
                .b(5).b(3).utf("Warrior").utf("Mage").utf("Archer")
                .b(6).s(3).utf("Red").utf("Green").utf("Blue")
                .b(7).s(avatar.length).raw(avatar)
                .b(9).utf("Age").b(1).s(10).s(99).s(20)
                .b(2).utf("Save").b(0)
                .b(2).utf("Save and share").b(1).utf("share")
                .bytes();
    }

    /** reads the command, its parameter and every item's value back */
    private static String formValues(DataInputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        text.append("command ").append(in.readUnsignedByte());
        String parameter = in.readUTF();
        if (parameter.length() > 0) {
            text.append(" (").append(parameter).append(')');
        }
        while (in.available() > 0) {
            switch (in.readByte()) {
                case 3:
                    text.append(", check ").append(in.readByte());
                    break;
                case 4:
                    text.append(", date ").append(in.readByte()).append('.').append(in.readByte())
                            .append('.').append(in.readByte());
                    break;
                case 5:
                    text.append(", radio ").append(in.readByte());
                    break;
                case 6:
                    text.append(", list ").append(in.readByte());
                    break;
                case 9:
                    text.append(", value ").append(in.readShort());
                    break;
                default:
                    // text, button, image and separator send their type alone
            }
        }
        return text.toString();
    }

    /** builds a payload in the protocol's big-endian layout */
    static class Packet {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Packet b(int v) {
            bytes.write(v);
            return this;
        }

        Packet s(int v) {
            return b(v >> 8).b(v);
        }

        Packet i(int v) {
            return s(v >> 16).s(v);
        }

        Packet utf(String v) {
            return s(v.getBytes(StandardCharsets.UTF_8).length).raw(v.getBytes(StandardCharsets.UTF_8));
        }

        Packet raw(byte[] v) {
            bytes.write(v, 0, v.length);
            return this;
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }
}
