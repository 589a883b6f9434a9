package unnamed;

import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import Main.MOMidlet;

/**
 *<B> The client screen. It runs the loop that takes the keys and the posted
 *    events, owns the connection and the parts of the chat, and paints the
 *    current screen.</B>
 */
public class ChatClient extends Canvas implements Runnable, CommandListener {

    /**
     *<B> the screens, passed to changeState.</B>
     */
    public static final int SCREEN_MENU= 0;
    public static final int SCREEN_CONNECTING= 1;
    public static final int SCREEN_CHARACTERS= 2;
    public static final int SCREEN_CHAT= 3;
    public static final int SCREEN_CONTACTS= 4;
    public static final int SCREEN_FORM= 5;
    public static final int SCREEN_GAME_MENU= 6;
    public static final int SCREEN_PICTURE= 7;
    /**
     *<B> the states of the confirmed input forms, passed to changeState.</B>
     */
    public static final int STATE_ADDRESS= 20;
    public static final int STATE_NICKNAME= 21;
    public static final int STATE_SEND_ALL= 22;
    public static final int STATE_SEND_CONTACT= 23;
    /**
     *<B> the client commands, the kinds of the menu entries.</B>
     */
    public static final int CMD_CONNECT= 1;
    public static final int CMD_QUIT= 2;
    public static final int CMD_CHAT= 3;
    public static final int CMD_CONTACTS= 4;
    public static final int CMD_PROFILE= 5;
    public static final int CMD_DISCONNECT= 6;
    /**
     *<B> the packet types.</B>
     */
    public static final int PACKET_LOGIN= 1;
    public static final int PACKET_SESSION= 2;
    public static final int PACKET_CHARACTERS= 3;
    public static final int PACKET_ENTER= 4;
    public static final int PACKET_CHAT= 5;
    public static final int PACKET_CONTACTS= 6;
    public static final int PACKET_FORM= 7;
    public static final int PACKET_FORM_RESULT= 8;
    public static final int PACKET_MENU= 9;
    /**
     *<B> the events that postEvent hands to the loop; 36 asks for the
     *    contacts of the panel's type.</B>
     */
    public static final int EVENT_NICKNAME_FORM= 1;
    public static final int EVENT_RECONNECT= 2;
    public static final int EVENT_CONTACTS= 36;

    /**
     *<B> the texts of the client.</B>
     */
    public static String strings[]= new String[53];

    static {
        // Only slots 0 to 27 and 52 are filled here; the others are null.
        strings[0]= "Symbols not allowed!";
        strings[1]= "Allowed:";
        strings[2]= "Latin letters";
        strings[3]= "digits";
        strings[4]= "Cyrillic letters";
        strings[5]= "space and punctuation";
        strings[6]= "other symbols";
        strings[7]= "Connect";
        strings[8]= "Quit";
        strings[9]= "Server address";
        strings[10]= "Nickname";
        strings[11]= "OK";
        strings[12]= "Cancel";
        strings[13]= "Connecting...";
        strings[14]= "Characters";
        strings[15]= "Message";
        strings[16]= "To everyone";
        strings[17]= "To ";
        strings[18]= "Connection failed: ";
        strings[19]= "no server at this address";
        strings[20]= "the connection could not be opened";
        strings[21]= "Connection lost";
        strings[22]= "Disconnected";
        strings[23]= "Back";
        strings[24]= "Menu";
        strings[25]= "Online";
        strings[26]= " online";
        strings[27]= "Chat";
        strings[52]= "level ";
    }

    /**
     *<B> the key flags, set by the key events and taken by the screens.</B>
     */
    public static boolean keyUp= false;
    public static boolean keyDown= false;
    public static boolean keyLeft= false;
    public static boolean keyRight= false;
    public static boolean keyFire= false;
    public static boolean keyBack= false;
    /**
     *<B> how often the held key has repeated.</B>
     */
    public static int keyRepeats= 0;
    /**
     *<B> the parameter that the command 61 sends with the form.</B>
     */
    public static String commandParameter= "";

    /**
     *<B> random numbers for the XOR keys.</B>
     */
    private static Random random= new Random();

    /**
     *<B> the MIDlet that owns this screen.</B>
     */
    public MOMidlet midlet= null;
    /**
     *<B> if set, the input forms allow any symbol; nothing sets it.</B>
     */
    public boolean unrestrictedInput= false;
    /**
     *<B> the input that the form being shown asks for.</B>
     */
    public InputRequest pendingInput= null;
    /**
     *<B> why the last connect failed: 1 no server, 2 no streams.</B>
     */
    public int connectionError= 0;
    /**
     *<B> how many connects have failed.</B>
     */
    public int failedConnects= 0;
    /**
     *<B> the images of the client, by index.</B>
     */
    public Image images[]= new Image[51];
    /**
     *<B> the indices of the images that startClient loads.</B>
     */
    private static final int IMAGE_INDICES[]= {1, 20, 34, 35, 45, 47, 48, 49, 50};

    /**
     *<B> the current screen.</B>
     */
    public int screen= SCREEN_MENU;
    /**
     *<B> the connection to the server.</B>
     */
    public NetworkConnection network= null;
    /**
     *<B> the chat messages.</B>
     */
    public MessageList messages= null;
    /**
     *<B> the contacts that are online.</B>
     */
    public OnlinePanel contactPanel= null;
    /**
     *<B> the entries of the main menu.</B>
     */
    public Vector mainMenu= new Vector();
    /**
     *<B> the characters to choose from, as MenuItems.</B>
     */
    public Vector characters= new Vector();
    /**
     *<B> the game menu that the server sent.</B>
     */
    public Vector gameMenu= new Vector();
    /**
     *<B> the title of the game menu.</B>
     */
    public String gameMenuTitle= "";
    /**
     *<B> the focused entry of each list screen.</B>
     */
    public int menuIndex= 0;
    public int characterIndex= 0;
    public int gameMenuIndex= 0;
    /**
     *<B> the items and title of the server's form, and the focused item.</B>
     */
    public Vector formItems= new Vector();
    public String formTitle= "";
    public int formIndex= -1;
    /**
     *<B> how far the form is scrolled up, in pixels.</B>
     */
    public int formScroll= 0;
    /**
     *<B> the game menu entry whose picture is shown.</B>
     */
    public MenuItem pictureItem= null;
    /**
     *<B> the band running round the status box of the connecting screen.</B>
     */
    public ColorBand band= null;
    /**
     *<B> the text of the connecting screen.</B>
     */
    public String statusText= "";
    /**
     *<B> what the main menu tells the user, such as why a connection
     *    ended.</B>
     */
    public String message= "";
    /**
     *<B> the server address and the nickname given in the forms.</B>
     */
    public String address= "";
    public String nickname= "";
    /**
     *<B> the contact that the chat message form may send to.</B>
     */
    public int chatTargetId= 0;
    /**
     *<B> the character was entered; the game menu may open.</B>
     */
    public boolean inSession= false;
    /**
     *<B> the events posted for the loop.</B>
     */
    public Vector events= new Vector();
    /**
     *<B> the loop thread, and whether it runs.</B>
     */
    public Thread loop= null;
    public boolean running= false;
    /**
     *<B> the canvas commands.</B>
     */
    public Command backCommand= null;
    public Command menuCommand= null;
    /**
     *<B> the read position of the packet being handled.</B>
     */
    private int readPos= 0;


    public ChatClient(MOMidlet midlet) {
        this.midlet= midlet;
    }


    /**
     *<B> loads the images and fonts, makes the parts of the client and the
     *    main menu, and starts the loop.</B>
     */
    public void startClient() {
        for (int n= 0; n < IMAGE_INDICES.length; n++) {
            // A picture that fails to load stays null, and loadImage prints why.
            images[IMAGE_INDICES[n]]= loadImage("/img/" + IMAGE_INDICES[n] + ".png");
        }
        // The font is set before ChatMessage.init and MessageList, which use it and its height.
        TextUtil.font= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ChatMessage.init(loadImage("/img/smileys.png"),
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
                    TextUtil.font, TextUtil.font, getWidth() - 4);

        messages= new MessageList(30, getWidth(), getHeight(), TextUtil.fontHeight());
        contactPanel= new OnlinePanel(this);
        network= new NetworkConnection(this);

        mainMenu.addElement(new MenuItem(CMD_CONNECT, strings[7], CMD_CONNECT, true));
        mainMenu.addElement(new MenuItem(CMD_QUIT, strings[8], CMD_QUIT, false));

        backCommand= new Command(strings[23], Command.BACK, 1);
        menuCommand= new Command(strings[24], Command.SCREEN, 1);
        addCommand(backCommand);
        addCommand(menuCommand);
        setCommandListener(this);

        // The loop starts last, once everything it touches exists.
        running= true;
        loop= new Thread(this);
        loop.start();
    }


    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception ex) {
            System.out.println("=>\t loadImage " + name + ": " + ex);
            return null;
        }
    }


    /**
     *<B> the loop: every 50 ms it runs the posted events, hands the keys to
     *    the current screen, moves the colour band and repaints.</B>
     */
    public void run() {
        while (running) {
            try {
                // changeState and handlePacket hold the same lock, so form results and packets
                // from other threads never change the state while an event or the keys are
                // handled.
                synchronized (this) {
                    // Events run in the order they were posted, all of them before this pass
                    // handles the keys.
                    while (events.size() > 0) {
                        int i_event= ((Integer) events.elementAt(0)).intValue();
                        events.removeElementAt(0);
                        runEvent(i_event);
                    }
                    handleKeys();
                    if (screen == SCREEN_CONNECTING) {
                        // connect makes the band before it switches to this screen.
                        band.advance(band.maxX + 1, band.maxY + 1);
                    }
                }
                repaint();
                Thread.sleep(50);
            } catch (Exception ex) {
                System.out.println("=>\t ChatClient.run: " + ex);
            }
        }
    }


    /**
     *<B> hands an event to the loop.</B>
     */
    public void postEvent(int event) {
        // Vector is synchronized, so any thread may post without the loop's lock; the loop runs
        // the event on its next pass.
        events.addElement(new Integer(event));
    }


    private void runEvent(int event) {
        switch (event) {
            case EVENT_NICKNAME_FORM:
                pendingInput= new InputRequest(strings[10], "", 16,
                                                TextField.ANY, 1 | 2 | 4);
                midlet.showForm(strings[10], strings[11], strings[12], STATE_NICKNAME);
                break;
            case EVENT_RECONNECT:
                network.start();
                break;
            case EVENT_CONTACTS:
                byte i_buf[]= new byte[1];
                // The payload is what the panel writes into one byte; writeTo returns the length
                // to send.
                sendPacket(PACKET_CONTACTS, i_buf, contactPanel.writeTo(i_buf, 0));
                break;
        }
    }


    /**
     *<B> hands the key flags to the current screen, then clears them.</B>
     */
    private void handleKeys() {
        switch (screen) {
            case SCREEN_MENU:
                menuIndex= moveFocus(menuIndex, mainMenu.size());
                if (keyFire) {
                    keyFire= false;
                    handleCommand(((MenuItem) mainMenu.elementAt(menuIndex)).kind);
                }
                break;
            case SCREEN_CHARACTERS:
                characterIndex= moveFocus(characterIndex, characters.size());
                if (keyFire && characters.size() > 0) {
                    byte i_buf[]= new byte[4];
                    writeInt(i_buf, 0, ((MenuItem) characters.elementAt(characterIndex)).itemId);
                    sendPacket(PACKET_ENTER, i_buf, 4);
                    inSession= true;
                    screen= SCREEN_CHAT;
                }
                break;
            case SCREEN_CHAT:
                //UP shows older messages, which lie above
                if (keyUp) {
                    // keyRepeats grows while the key is held, so each repeat scrolls further.
                    messages.scrollDown(keyRepeats);
                }
                if (keyDown) {
                    messages.scrollUp(keyRepeats);
                }
                if (keyFire) {
                    keyFire= false;
                    showChatForm();
                }
                break;
            case SCREEN_CONTACTS:
                if (keyUp || keyDown) {
                    // refresh follows every change of selectionIndex.
                    contactPanel.selectionIndex+= (keyUp ? -1 : 1);
                    contactPanel.refresh();
                }
                if (keyFire && contactPanel.selectedContact != null) {
                    keyFire= false;
                    showChatForm();
                }
                if (keyBack) {
                    screen= SCREEN_CHAT;
                }
                break;
            case SCREEN_FORM:
                handleFormKeys();
                break;
            case SCREEN_GAME_MENU:
                gameMenuIndex= moveFocus(gameMenuIndex, gameMenu.size());
                if (keyFire && gameMenu.size() > 0) {
                    keyFire= false;
                    MenuItem i_item= (MenuItem) gameMenu.elementAt(gameMenuIndex);
                    if (i_item.icon != null) {
                        showPicture(i_item);
                    }
                    else {
                        handleCommand(i_item.kind);
                    }
                }
                if (keyBack) {
                    screen= SCREEN_CHAT;
                }
                break;
            case SCREEN_PICTURE:
                if (keyBack) {
                    screen= SCREEN_GAME_MENU;
                }
                // showPicture sets pictureItem before this screen is entered.
                pictureItem.scroll();
                break;
        }
        // All key flags are cleared after each pass, so a press is taken once and never carried
        // over to another screen.
        onDisplayChange();
    }


    /**
     *<B> moves the focus of a list by the UP and DOWN keys, wrapping at its
     *    ends.</B>
     */
    private static int moveFocus(int index, int size) {
        if (keyUp) {
            // Adding size keeps the value from going negative, so index 0 of 3 goes to 2. size
            // must be above zero, since % by zero throws.
            index= (index + size - 1) % size;
        }
        if (keyDown) {
            index= (index + 1) % size;
        }
        return index;
    }


    /**
     *<B> the keys of the form: a running item takes them all; else UP and
     *    DOWN scroll the focused item, or move the focus over the active
     *    items, FIRE fires the focused item and Back closes the form.</B>
     */
    private void handleFormKeys() {
        FormItem i_focused= (formIndex >= 0 ? (FormItem) formItems.elementAt(formIndex) : null);

        // A running item takes every key, and nothing else is looked at.
        if (i_focused != null && i_focused.running) {
            i_focused.run();
            return;
        }
        // The focus moves only when the focused item cannot scroll any further. The search skips
        // inactive items and stops at the ends without wrapping. From formIndex -1, UP finds
        // nothing and DOWN starts at item 0.
        if ((keyUp || keyDown) && (i_focused == null || !i_focused.scroll())) {
            int i_step= (keyUp ? -1 : 1);
            for (int n= formIndex + i_step; n >= 0 && n < formItems.size(); n+= i_step) {
                if (((FormItem) formItems.elementAt(n)).active) {
                    setFormFocus(n);
                    break;
                }
            }
        }
        // When FIRE and Back come in the same pass, FIRE wins.
        if (keyFire && i_focused != null) {
            keyFire= false;
            i_focused.fire();
        }
        else if (keyBack) {
            screen= SCREEN_CHAT;
        }
    }


    /**
     *<B> focuses the form item and scrolls the form so that it shows.</B>
     */
    private void setFormFocus(int index) {
        if (formIndex >= 0) {
            ((FormItem) formItems.elementAt(formIndex)).selected= false;
        }
        formIndex= index;
        FormItem i_item= (FormItem) formItems.elementAt(index);
        i_item.selected= true;

        int i_top= 0;
        // Each item takes its height plus a 4-pixel gap, as paint lays them out. Heights 20 and 30
        // put item 2 at 58.
        for (int n= 0; n < index; n++) {
            i_top+= ((FormItem) formItems.elementAt(n)).getTotalHeight() + 4;
        }
        int i_view= getHeight() - formTop();
        // The form scrolls up when the item starts above the view and down when it ends below it.
        // An item taller than the view ends with its bottom at the bottom edge. With a view of
        // 100, an item at 58 of height 60 and formScroll 0, formScroll becomes 18.
        if (i_top < formScroll) {
            formScroll= i_top;
        }
        if (i_top + i_item.getTotalHeight() > formScroll + i_view) {
            formScroll= i_top + i_item.getTotalHeight() - i_view;
        }
    }


    private static int formTop() {
        // This is the title row above the form; paintList starts its entries at the same height.
        return TextUtil.fontHeight() + 6;
    }


    /**
     *<B> asks for a chat message: one send command to everyone and, when a
     *    contact is selected on the contact screen, one to that contact.</B>
     */
    private void showChatForm() {
        Contact i_contact= contactPanel.selectedContact;
        String i_labels[];
        int i_states[];

        // The contact is offered whenever selectedContact is set, also when the form is opened
        // from the chat screen.
        if (i_contact != null) {
            chatTargetId= i_contact.contactId;
            i_labels= new String[] {strings[16], strings[17] + i_contact.name};
            i_states= new int[] {STATE_SEND_ALL, STATE_SEND_CONTACT};
        }
        else {
            i_labels= new String[] {strings[16]};
            i_states= new int[] {STATE_SEND_ALL};
        }
        pendingInput= new InputRequest(strings[15], "", 0, TextField.ANY, 1 | 2 | 4 | 8);
        midlet.showChatMessageForm(strings[27], i_labels, i_states, strings[12]);
    }


    private void showPicture(MenuItem item) {
        pictureItem= item;
        // The picture view starts at the top left and covers the whole canvas.
        MenuItem.originX= 0;
        MenuItem.originY= 0;
        MenuItem.viewWidth= getWidth();
        MenuItem.viewHeight= getHeight();
        screen= SCREEN_PICTURE;
    }


    /**
     *<B> runs a client command: a menu entry's kind, or 60 and 61 that send
     *    the form back, 61 with the command parameter.</B>
     */
    public void handleCommand(int kind) {
        switch (kind) {
            case CMD_CONNECT:
                message= "";
                pendingInput= new InputRequest(strings[9], "socket://localhost:5555",
                                                0, TextField.ANY, 32);
                midlet.showForm(strings[9], strings[11], strings[12], STATE_ADDRESS);
                break;
            case CMD_QUIT:
                midlet.quit();
                break;
            case CMD_CHAT:
                screen= SCREEN_CHAT;
                break;
            case CMD_CONTACTS:
                screen= SCREEN_CONTACTS;
                // The panel's type is set to itself, so setType runs again each time the screen is
                // entered.
                contactPanel.setType(contactPanel.getType());
                break;
            case CMD_PROFILE:
                sendPacket(PACKET_FORM, new byte[0], 0);
                break;
            case CMD_DISCONNECT:
                // endSession closes the connection again, and its text depends on
                // network.reconnecting.
                network.close();
                onDisconnected();
                break;
            case 60:
            case 61:
                // The result is one byte with the command, then the command parameter as a string
                // (empty for 60), then each form item in form order. All of it has to fit in 2048
                // bytes.
                byte i_buf[]= new byte[2048];
                i_buf[0]= (byte) kind;
                int i_pos= 1 + BinaryIo.writeUtf((kind == 61 ? commandParameter : ""), i_buf, 1);
                for (int n= 0; n < formItems.size(); n++) {
                    i_pos+= ((FormItem) formItems.elementAt(n)).writeTo(i_buf, i_pos);
                }
                sendPacket(PACKET_FORM_RESULT, i_buf, i_pos);
                screen= SCREEN_CHAT;
                break;
        }
    }


    /**
     *<B> takes a screen, or the text of a confirmed input form.</B>
     */
    public synchronized void changeState(int state) {
        switch (state) {
            case STATE_ADDRESS:
                address= pendingInput.result;
                // The nickname form is opened by the loop on its next pass, not inside this call.
                postEvent(EVENT_NICKNAME_FORM);
                break;
            case STATE_NICKNAME:
                nickname= pendingInput.result;
                connect();
                break;
            case STATE_SEND_ALL:
            case STATE_SEND_CONTACT:
                // There is room for the four-byte target id, a two-byte length and up to three
                // bytes per char; "hi" takes 4 + 2 + 6 = 12. The target is 0 for a message to
                // everyone.
                byte i_buf[]= new byte[4 + 2 + 3 * pendingInput.result.length()];
                writeInt(i_buf, 0, (state == STATE_SEND_CONTACT ? chatTargetId : 0));
                int i_length= 4 + BinaryIo.writeUtf(pendingInput.result, i_buf, 4);
                sendPacket(PACKET_CHAT, i_buf, i_length);
                screen= SCREEN_CHAT;
                break;
            // Any other value is taken as a screen number. The STATE_ values start at 20, so they
            // never meet the screens 0 to 7.
            default:
                screen= state;
        }
    }


    /**
     *<B> connects to the address given: http:// starts an HTTP session,
     *    socket://host:port a socket connection; then logs in.</B>
     */
    private void connect() {
        // Each connect replaces the previous connection with a new one.
        network= new NetworkConnection(this);
        statusText= strings[13];
        // The band runs round a box 20 pixels narrower than the canvas and three text lines high.
        band= new ColorBand(this, getWidth() - 20, 3 * TextUtil.fontHeight(),
                            0x00FF00, 0x003300, 20, getWidth() + 3 * TextUtil.fontHeight(), false);
        screen= SCREEN_CONNECTING;

        if (address.startsWith("http://")) {
            network.startSession(address);
        }
        else {
            try {
                int i_colon= address.lastIndexOf(':');
                connectionError= network.connect(
                                    address.substring(address.indexOf("://") + 3, i_colon),
                                    Integer.parseInt(address.substring(i_colon + 1)));
            } catch (Exception ex) {
                connectionError= 1;
            }
            if (connectionError != 0) {
                failedConnects++;
                onConnectFailed();
                return;
            }
        }
        // A two-byte length plus up to three bytes per char. The length sent is what writeUtf
        // returns, not the size of the buffer.
        byte i_buf[]= new byte[2 + 3 * nickname.length()];
        sendPacket(PACKET_LOGIN, i_buf, BinaryIo.writeUtf(nickname, i_buf, 0));
    }


    /**
     *<B> builds a frame of the given type around the payload and sends it.</B>
     */
    public void sendPacket(int type, byte[] payload, int length) {
        // The header holds the type as a short at offset 1 and the payload length at offset 3, so
        // headerSize must be at least 5. send is given the payload length.
        byte i_frame[]= new byte[NetworkConnection.headerSize + length];
        BinaryIo.writeShort(i_frame, 1, type);
        BinaryIo.writeShort(i_frame, 3, length);
        System.arraycopy(payload, 0, i_frame, NetworkConnection.headerSize, length);
        network.send(i_frame, length);
    }


    /**
     *<B> takes a packet from the connection's thread: reads its payload into
     *    the parts and switches the screen.</B>
     */
    public synchronized void handlePacket(int type, byte[] buf, int offset, int length) {
        // readPos is one cursor shared by nextInt, nextString and the per-type readers. It starts
        // at the payload offset, and each read moves it past what it took, so the reads must
        // follow the order on the wire.
        readPos= offset;
        switch (type) {
            case PACKET_SESSION:
                network.setSessionKey(nextInt(buf));
                break;
            case PACKET_CHARACTERS:
                characters.removeAllElements();
                // The count is one unsigned byte, 0 to 255. Each record returns how many bytes it
                // took.
                int i_count= buf[readPos++] & 0xFF;
                for (int n= 0; n < i_count; n++) {
                    CharacterRecord i_record= new CharacterRecord();
                    readPos+= i_record.readFrom(buf, readPos);
                    characters.addElement(new MenuItem(i_record.key,
                                            i_record.toString(), 0, false));
                }
                characterIndex= 0;
                screen= SCREEN_CHARACTERS;
                break;
            case PACKET_CHAT:
                // The fields come in this order on the wire: author, header, author colour, body,
                // then one more int.
                String i_author= nextString(buf);
                String i_header= nextString(buf);
                int i_authorColor= nextInt(buf);
                String i_body= nextString(buf);
                messages.add(new ChatMessage(i_author, i_header, i_authorColor,
                                                i_body, nextInt(buf)));
                break;
            case PACKET_CONTACTS:
                // Three sections follow one another, and each reader returns the bytes it took.
                readPos+= contactPanel.readFrom(buf, readPos);
                readPos+= contactPanel.readIds(buf, readPos);
                readPos+= contactPanel.parseUpdate(buf, readPos);
                contactPanel.refresh();
                break;
            case PACKET_FORM:
                readForm(buf);
                break;
            case PACKET_MENU:
                gameMenu.removeAllElements();
                gameMenuTitle= nextString(buf);
                // Each entry is an int id, its text, one signed byte for its kind, an unsigned
                // two-byte icon length and then the icon bytes. A length of 0 means no icon, and
                // FIRE then runs the entry's kind instead of showing a picture.
                int i_entries= buf[readPos++] & 0xFF;
                for (int n= 0; n < i_entries; n++) {
                    int i_id= nextInt(buf);
                    MenuItem i_item= new MenuItem(i_id, nextString(buf), buf[readPos++], false);
                    int i_length= BinaryIo.readShort(buf, readPos) & 0xFFFF;
                    readPos+= 2;
                    if (i_length > 0) {
                        i_item.icon= Image.createImage(buf, readPos, i_length);
                    }
                    readPos+= i_length;
                    gameMenu.addElement(i_item);
                }
                gameMenuIndex= 0;
                break;
        }
        repaint();
    }


    /**
     *<B> makes the form items by their type bytes and opens the form.</B>
     */
    private void readForm(byte[] buf) {
        // Everything from the old form is dropped before the new one is read.
        formItems.removeAllElements();
        formTitle= nextString(buf);
        formIndex= -1;
        formScroll= 0;

        int i_count= buf[readPos++] & 0xFF;
        for (int n= 0; n < i_count; n++) {
            FormItem i_item= null;
            // Each item starts with a type byte that selects its class; the item then reads its
            // own fields.
            switch (buf[readPos++]) {
                case FormItem.TYPE_TEXT:
                    i_item= new TextItem(this);
                    break;
                case FormItem.TYPE_BUTTON:
                    i_item= new ButtonItem(this, "", 60);
                    break;
                case FormItem.TYPE_CHECK:
                    i_item= new CheckItem(this);
                    break;
                case FormItem.TYPE_DATE:
                    Calendar i_today= Calendar.getInstance();
                    DateItem i_date= new DateItem(this);
                    // Calendar.MONTH counts from 0, so 1 is added to give 1 to 12. The year keeps
                    // only its last two digits.
                    i_date.setParts(i_today.get(Calendar.DAY_OF_MONTH),
                                    i_today.get(Calendar.MONTH) + 1,
                                    i_today.get(Calendar.YEAR) % 100);
                    i_item= i_date;
                    break;
                case FormItem.TYPE_LIST:
                    i_item= new RadioItem(this);
                    break;
                case FormItem.TYPE_MULTI_LINE:
                    i_item= new ListItem(this);
                    break;
                case FormItem.TYPE_IMAGE:
                    i_item= new ImageItem(this, null);
                    break;
                case FormItem.TYPE_SEPARATOR:
                    i_item= new SeparatorItem(this);
                    break;
                case FormItem.TYPE_VALUE:
                    i_item= new ValueItem(this);
                    break;
            }
            readPos+= i_item.readFrom(buf, readPos);
            formItems.addElement(i_item);
        }

        // The first active item gets the focus. If no item is active, formIndex stays -1 and FIRE
        // does nothing.
        for (int n= 0; n < formItems.size(); n++) {
            if (((FormItem) formItems.elementAt(n)).active) {
                setFormFocus(n);
                break;
            }
        }
        screen= SCREEN_FORM;
    }


    private String nextString(byte[] buf) {
        // An unsigned two-byte length comes first, then the UTF-8 bytes. A length of 5 at readPos
        // 10 takes bytes 12 to 16 and leaves readPos at 17.
        int i_length= BinaryIo.readShort(buf, readPos) & 0xFFFF;
        readPos+= 2 + i_length;
        return readString(buf, readPos - i_length, i_length);
    }


    private int nextInt(byte[] buf) {
        // Reading at readPos 10 takes bytes 10 to 13 and leaves readPos at 14.
        readPos+= 4;
        return BinaryIo.readInt(buf, readPos - 4);
    }


    /**
     *<B> a connect failed: tells why, back to the main menu.</B>
     */
    public void onConnectFailed() {
        // Error 2 gives strings[20]; any other value gives strings[19].
        network.close();
        message= strings[18] + strings[(connectionError == 2 ? 20 : 19)];
        screen= SCREEN_MENU;
    }


    /**
     *<B> the connection broke: in HTTP mode it is tried once more with the
     *    same session key, else the user is told and the main menu shows.</B>
     */
    public void onConnectionLost() {
        // The reconnect runs on the loop, not on the calling thread.
        if (network.mode == 0) {
            postEvent(EVENT_RECONNECT);
        }
        else {
            endSession(strings[21]);
        }
    }


    /**
     *<B> the session is over, also when the HTTP retry failed: tells the
     *    user, back to the main menu.</B>
     */
    public void onDisconnected() {
        endSession(strings[network.reconnecting ? 21 : 22]);
    }


    private void endSession(String text) {
        network.close();
        // Everything of the session is dropped, so a new connect starts empty.
        inSession= false;
        messages.clear();
        contactPanel.reset();
        gameMenu.removeAllElements();
        formItems.removeAllElements();
        message= text;
        screen= SCREEN_MENU;
    }


    /**
     *<B> stops the loop and closes the connection.</B>
     */
    public void shutdown() {
        // The loop stops after its current pass, within one sleep of 50 ms.
        running= false;
        network.close();
    }


    /**
     *<B> the display changes: the key flags are dropped.</B>
     */
    public void onDisplayChange() {
        keyUp= false;
        keyDown= false;
        keyLeft= false;
        keyRight= false;
        keyFire= false;
        keyBack= false;
    }


    protected void keyPressed(int keyCode) {
        // The count starts again at each press. getGameAction maps the key code, and actions other
        // than the five are dropped.
        keyRepeats= 0;
        setKey(getGameAction(keyCode));
    }


    protected void keyRepeated(int keyCode) {
        // Each repeat raises the count that the chat screen scrolls by.
        keyRepeats++;
        setKey(getGameAction(keyCode));
    }


    protected void keyReleased(int keyCode) {
        keyRepeats= 0;
    }


    private static void setKey(int action) {
        switch (action) {
            case UP:
                keyUp= true;
                break;
            case DOWN:
                keyDown= true;
                break;
            case LEFT:
                keyLeft= true;
                break;
            case RIGHT:
                keyRight= true;
                break;
            case FIRE:
                keyFire= true;
                break;
        }
    }


    /**
     *<B> Back sets its key flag; Menu opens the game menu while in a
     *    session.</B>
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // Back only sets the flag; the current screen acts on it in the next pass.
            keyBack= true;
        }
        // Menu does nothing outside a session.
        if (c == menuCommand && inSession) {
            screen= SCREEN_GAME_MENU;
        }
    }


    /**
     *<B> paints the current screen.</B>
     */
    protected void paint(Graphics g) {
        // TextUtil draws on this Graphics, so it is set before any text.
        TextUtil.graphics= g;
        int i_width= getWidth();
        int i_height= getHeight();
        // The full clip and the background come first, because a screen may narrow the clip.
        g.setClip(0, 0, i_width, i_height);
        g.setColor(0x102030);
        g.fillRect(0, 0, i_width, i_height);

        try {
            switch (screen) {
                case SCREEN_MENU:
                    int i_y= paintList(g, "", mainMenu, menuIndex);
                    TextUtil.drawText(message, 4, i_y + 4, i_width - 8, i_height - i_y, 0, 0);
                    break;
                case SCREEN_CONNECTING:
                    // The box is centred on the canvas.
                    int i_x= (i_width - band.maxX) / 2;
                    int i_top= (i_height - band.maxY) / 2;
                    drawFrame(g, 0x336633, i_x, i_top, band.maxX, band.maxY);
                    TextUtil.drawText(statusText, i_x + 2, i_top + 2, band.maxX - 4,
                                        band.maxY - 4, 0, Graphics.HCENTER);
                    band.paint(g, i_x, i_top);
                    break;
                case SCREEN_CHARACTERS:
                    paintList(g, strings[14], characters, characterIndex);
                    break;
                case SCREEN_CHAT:
                    messages.paint(g, 0, 0);
                    break;
                case SCREEN_CONTACTS:
                    contactPanel.paint(g);
                    break;
                case SCREEN_FORM:
                    TextUtil.drawString(formTitle, i_width / 2, 2, Graphics.HCENTER);
                    // The clip keeps scrolled items off the title row.
                    g.setClip(0, formTop(), i_width, i_height - formTop());
                    int i_itemY= formTop() - formScroll;
                    FormItem i_running= null;
                    int i_runningY= 0;
                    for (int n= 0; n < formItems.size(); n++) {
                        FormItem i_item= (FormItem) formItems.elementAt(n);
                        if (i_item.running) {
                            i_running= i_item;
                            i_runningY= i_itemY;
                        }
                        i_item.paint(g, 3, i_itemY, 0);
                        // This is the same 4-pixel gap that setFormFocus counts.
                        i_itemY+= i_item.getTotalHeight() + 4;
                    }
                    //an item being edited is painted again, its choices over the items below
                    if (i_running != null) {
                        i_running.paint(g, 3, i_runningY, 0);
                    }
                    break;
                case SCREEN_GAME_MENU:
                    paintList(g, gameMenuTitle, gameMenu, gameMenuIndex);
                    break;
                case SCREEN_PICTURE:
                    pictureItem.paint(g);
                    break;
            }
        } catch (Exception ex) {
            // An exception is printed, and the frame stays partly painted.
            System.out.println("=>\t ChatClient.paint: " + ex);
        }
    }


    /**
     *<B> paints a title and the entries of a list, the focused one marked;
     *    returns the y below the list.</B>
     */
    private int paintList(Graphics g, String title, Vector items, int focus) {
        TextUtil.drawString(title, getWidth() / 2, 2, Graphics.HCENTER);
        int i_y= TextUtil.fontHeight() + 6;
        for (int n= 0; n < items.size(); n++) {
            MenuItem i_item= (MenuItem) items.elementAt(n);
            // Each entry is centred, and entries are 2 pixels apart.
            i_item.drawEntry(g, (getWidth() - i_item.getItemWidth()) / 2, i_y,
                                n == focus, -4);
            i_y+= i_item.getItemHeight() + 2;
        }
        // The full clip is set again so that text drawn below the list is not cut.
        g.setClip(0, 0, getWidth(), getHeight());
        return i_y;
    }


    /**
     *<B> draws a form field: the image of a selected or a plain field,
     *    sliced across the width.</B>
     */
    public void drawField(Graphics g, boolean selected, int align, int x, int y,
                            int w, int h, int anchor)
    {
        // Image 34 is used for a selected field and 35 for a plain one; startClient loads both.
        // Each is cut into three equal slices, so a width of 30 gives 10, 10 and 10.
        Image i_image= images[selected ? 34 : 35];
        int i_third= i_image.getWidth() / 3;
        drawImageFrame(g, i_image, x, y, w, h, i_third, i_third, i_third, anchor);
    }


    /**
     *<B> draws the text cursor, a bar of width w and height h.</B>
     */
    public void drawCursor(Graphics g, int x, int y, int h, int w) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
    }


    /**
     *<B> draws a separator line of width w.</B>
     */
    public void drawSeparator(Graphics g, int x, int y, int w, int anchor) {
        g.setColor(0x8899AA);
        g.fillRect(TextUtil.anchorX(x, w, anchor), TextUtil.anchorY(y, 1, anchor), w, 1);
    }


    /**
     *<B> draws the outline of a rectangle in the colour.</B>
     */
    public static void drawFrame(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }


    /**
     *<B> draws the image in three slices across the width w: its left part
     *    of width left at the left edge, its right part of width right at
     *    the right edge, and its middle part of width middle repeated between
     *    them; h cuts the height.</B>
     */
    public static void drawImageFrame(Graphics g, Image image, int x, int y, int w, int h,
                                      int left, int middle, int right, int anchor)
    {
        x= TextUtil.anchorX(x, w, anchor);
        y= TextUtil.anchorY(y, h, anchor);
        // The height drawn is the smaller of h and the image height.
        int i_height= (h < image.getHeight() ? h : image.getHeight());

        // clipRect narrows the clip that is already set, so the clip is saved here and restored at
        // the end. The clip also cuts the last middle slice at the width w.
        GraphicsState.save(g);
        g.clipRect(x, y, w, i_height);
        // middle must be above zero, or the loop never ends. The middle slices are drawn first and
        // the edges after, so the edges cover any middle slice that runs under them. For example,
        // with w 50 and left, middle and right all 10, middle slices go at x+10, x+20 and x+30,
        // and the right edge goes at x+40.
        for (int i_x= x + left; i_x < x + w - right; i_x+= middle) {
            g.drawRegion(image, left, 0, middle, i_height, 0, i_x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawRegion(image, 0, 0, left, i_height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(image, image.getWidth() - right, 0, right, i_height, 0,
                        x + w - right, y, Graphics.TOP | Graphics.LEFT);
        GraphicsState.restore(g);
    }


    public static int max(int a, int b) {
        return (a > b ? a : b);
    }


    /**
     *<B> XORs len bytes of buf from off with the key, repeated.</B>
     */
    public static void xorBytes(byte[] buf, int off, int len, byte[] key) {
        for (int i= 0; i < len; i++) {
            // The key repeats over the bytes: with a 3-byte key, byte 4 uses key[1]. XOR with the
            // same key again gives the bytes back. The key must not be empty.
            buf[off + i]^= key[i % key.length];
        }
    }


    /**
     *<B> writes the int big-endian at the offset.</B>
     */
    public static void writeInt(byte[] buf, int offset, int value) {
        // 0x01020304 is written as 01 02 03 04.
        buf[offset]= (byte) (value >> 24);
        buf[offset + 1]= (byte) (value >> 16);
        buf[offset + 2]= (byte) (value >> 8);
        buf[offset + 3]= (byte) value;
    }


    /**
     *<B> a random number from 0 to limit - 1.</B>
     */
    public static int randomInt(int limit) {
        // Random.nextInt throws IllegalArgumentException unless limit is above zero.
        return random.nextInt(limit);
    }


    /**
     *<B> decodes length bytes of UTF-8 text at the offset.</B>
     */
    public static String readString(byte[] buf, int offset, int length) {
        try {
            // Any failure to decode gives "" instead of an exception.
            return new String(buf, offset, length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }


    public static void setCommandParameter(String parameter) {
        commandParameter= parameter;
    }
}
