package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *<B> This is the base class of the contact panels.</B>
 */
public abstract class ContactPanel
{

    /**
     *<B> the client owning this panel. </B>
     */
    public ChatClient owner = null;
    /**
     *<B> The type of the panel. </B>
     */
    public byte type = -1;
    /**
     *<B> The status of the panel.</B>
     */
    public byte status= -1;
    /**
     *<B> this is the index representing the selected menu item </B>
     */
    public int selectionIndex = 0;
    /**
     *<B> this is the current item in the list. </B>
     */
    public Contact selectedContact = null;
    /**
     *<B> this is the ID of the current item in the list. </B>
     */
    public int selectedId = -1;
    /**
     *<B> individual contacts </B>
     */
    public Vector contacts = new Vector();
    /**
     *<B> grouped contacts</B>
     */
    public Vector groupContacts = new Vector();
    /**
     *<B> list of the active contact ids, used to remove the contacts that
     *    are no longer listed</B>
     */
    public int activeIds[]= null;


    public abstract void refresh();


    /**
     *<B> this method handles the drawing</B>
     */
    public abstract void paint(Graphics g);


    public abstract void reset();


    public abstract int parseUpdate(byte[] b, int offset);


    /**
     *<B> returns the contact type ID of this
     * panel.</B>
     */
    public abstract byte getType();


    public abstract String getTitle();


    public abstract String getSubtitle();


    /**
     *<B> returns the icon for this panel.</B>
     */
    public abstract Image getIcon();


    /**
     *<B> read all contact IDs and remove all contacts
     * that are not listed.</B>
     */
    public final int readIds(byte[] buffer, int offset)
    {
        // index keeps the start so the method can return the bytes consumed. That is one count
        // byte plus four per id, so 3 ids give 13.
        int index = offset;

        //how much?
        final int amount = buffer[offset++];
        // The count is one signed byte, so a list holds at most 127 ids.
        this.activeIds = new int[amount];

        for (int n = 0; n < amount; n++) {
            activeIds[n]= BinaryIo.readInt(buffer, offset);
            offset += 4;

            // The first listed id becomes the selection; an empty list leaves selectedId as it
            // was.
            if (n == 0) {
                selectedId= activeIds[n];
            }
        }

        int n= 0;
        // n advances only when a contact is kept, because removeElementAt shifts the later
        // elements down. An empty id list removes every contact.
        while (n < this.groupContacts.size()) {
            int i_curId= ((Contact)this.groupContacts.elementAt(n)).contactId;
            boolean i_contains= false;

            for (int k= 0; k < activeIds.length; k++) {
                if (i_curId == activeIds[k]) {
                    i_contains= true;
                    break;
                }
            }

            if (i_contains) {
                n++;
            }
            else {
                groupContacts.removeElementAt(n);
            }
        }
        n= 0;
        while (n < this.contacts.size()) {
            int i_curId= ((Contact)this.contacts.elementAt(n)).contactId;
            boolean i_contains= false;

            for (int k= 0; k < activeIds.length; k++) {
                if (i_curId == activeIds[k]) {
                    i_contains= true;
                    break;
                }
            }

            if (i_contains) {
                n++;
            }
            else {
                contacts.removeElementAt(n);
            }
        }

        return offset - index;
    }



    /**
     *<B> Sets the type and notifies the owner.</B>
     */
    public final void setType(byte type)
    {
        this.type = type;
        // owner must be set before setType is called.
        this.owner.postEvent(ChatClient.EVENT_CONTACTS);
    }


    public abstract int writeTo(byte[] packet, int pos);


    public abstract int readFrom(byte[] packet, int pos);


    /**
     *<B> Used to add a contact to this panel. </B>
     */
    public final void addContact(int contactId, String c_contactName,
                                 int position, boolean isGroup)
    {
        // The contact takes its type from getType(), not from the type field.
        Contact contact = new Contact(c_contactName,
                position, contactId, getType());
        if (isGroup) {
            groupContacts.addElement(contact);
        }
        else {
            contacts.addElement(contact);
        }
    }


    /**
     *<B> Used to add an already allocated contact to this
     *    panel.</B>
     */
    public final void addEntry(Contact i_contact, boolean isGroup) {
        if (isGroup) {
            groupContacts.addElement(i_contact);
        }
        else {
            contacts.addElement(i_contact);
        }
    }


    /**
     *<B> Find a contact with the given id.</B>
     */
    public final Contact findById(int id) {
        // Individual contacts are searched before grouped ones, so with a duplicate id the first
        // match wins.
        for (int i = 0; i < contacts.size(); i++) {

            if (((Contact) contacts.elementAt(i)).contactId == id) {
                return (Contact) contacts.elementAt(i);
            }
        }
        for (int i = 0; i < groupContacts.size(); i++) {

            if (((Contact) groupContacts.elementAt(i)).contactId == id)
                return (Contact) groupContacts.elementAt(i);
        }

        return null;
    }


    /**
     *<B> Return the first grouped contact, or null.</B>
     */
    public final Contact getFirst()
    {
        if (this.groupContacts.size() > 0) {
            return (Contact) this.groupContacts.elementAt(0);
        }
        else {
            return null;
        }
    }


    /**
     *<B> returns if this type of panel is supported; always false.
     *</B>
     */
    public static boolean isSupported()
    {
        return false;
    }


}
