package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *<B> The contact panel of the players that are online.</B>
 */
public final class OnlinePanel extends ContactPanel
{

    /**
     *<B> the contact type of this panel.</B>
     */
    public static final byte TYPE_ONLINE= 1;


    public OnlinePanel(ChatClient owner)
    {
        this.owner= owner;
    }


    /**
     *<B> keeps the selection inside the list and takes the selected contact
     *    and its ID from it.</B>
     */
    public void refresh()
    {
        // The upper bound is clamped first, then the lower one, so an empty list gives -1 and then
        // 0, and index 0 is ready when contacts arrive.
        if (selectionIndex >= contacts.size()) {
            selectionIndex= contacts.size() - 1;
        }
        if (selectionIndex < 0) {
            selectionIndex= 0;
        }

        // A selectedId of -1 means that nothing is selected.
        if (contacts.size() > 0) {
            selectedContact= (Contact) contacts.elementAt(selectionIndex);
            selectedId= selectedContact.contactId;
        }
        else {
            selectedContact= null;
            selectedId= -1;
        }
    }


    /**
     *<B> draws the icon, title and subtitle, then one row for each contact,
     *    the selected one marked.</B>
     */
    public void paint(Graphics g)
    {
        int i_width= owner.getWidth();
        int i_rowHeight= TextUtil.fontHeight() + 2;
        // The header is the taller of the icon and one row, plus 4 pixels; for example, a 16-pixel
        // icon and a 12-pixel font (14-pixel rows) give a top of 20.
        int i_top= ChatClient.max(getIcon().getHeight(), i_rowHeight) + 4;
        // Integer division drops a partly visible row at the bottom.
        int i_rows= (owner.getHeight() - i_top) / i_rowHeight;

        g.drawImage(getIcon(), 2, 2, Graphics.TOP | Graphics.LEFT);
        TextUtil.drawString(getTitle(), getIcon().getWidth() + 4, 2, 0);
        TextUtil.drawString(getSubtitle(), i_width - 2, 2, Graphics.RIGHT);

        //the first row shown keeps the selection on the screen
        int i_first= ChatClient.max(0, selectionIndex - i_rows + 1);
        // For example, with 5 rows and the selection at 7, the first row is 3, so rows 3 to 7 are
        // shown and the selection is on the last one.
        for (int n= i_first; n < contacts.size() && n < i_first + i_rows; n++) {
            int i_y= i_top + (n - i_first) * i_rowHeight;
            if (n == selectionIndex) {
                g.setColor(0x335588);
                g.fillRect(0, i_y, i_width, i_rowHeight);
            }
            TextUtil.drawString(contacts.elementAt(n).toString(), 4, i_y + 1, 0);
        }
    }


    /**
     *<B> drops all contacts and the selection.</B>
     */
    public void reset()
    {
        contacts.removeAllElements();
        groupContacts.removeAllElements();
        activeIds= null;
        selectionIndex= 0;
        selectedContact= null;
        selectedId= -1;
        // The status stays -1 until readFrom sets it.
        status= -1;
    }


    /**
     *<B> reads the count, then for each contact its ID, name, position and
     *    flags (1 online, 2 hidden, 4 blocked); known contacts are updated,
     *    the others added. Returns the number of bytes read.</B>
     */
    public int parseUpdate(byte[] b, int offset)
    {
        int i_pos= offset;
        // The count is one unsigned byte, so one update carries at most 255 contacts.
        final int i_amount= b[i_pos++] & 0xFF;

        for (int n= 0; n < i_amount; n++) {
            int i_id= BinaryIo.readInt(b, i_pos);
            // Each entry is a 4-byte ID, a 2-byte name length, the name, a 4-byte position and a
            // flag byte, which is 11 bytes plus the name; a 3-byte name takes 14.
            int i_length= BinaryIo.readShort(b, i_pos + 4) & 0xFFFF;
            String i_name= ChatClient.readString(b, i_pos + 6, i_length);
            i_pos+= 6 + i_length;
            int i_position= BinaryIo.readInt(b, i_pos);
            byte i_flags= b[i_pos + 4];
            i_pos+= 5;

            Contact i_contact= findById(i_id);
            if (i_contact == null) {
                // The contact is looked up again after being added, so new and known contacts get
                // the same updates below, and the flags overwrite whatever the add set.
                addContact(i_id, i_name, i_position, false);
                i_contact= findById(i_id);
            }
            i_contact.name= i_name;
            i_contact.position= i_position;
            i_contact.isOnline= (i_flags & 1) != 0;
            i_contact.isHidden= (i_flags & 2) != 0;
            i_contact.isBlocked= (i_flags & 4) != 0;
        }

        // This is the number of bytes consumed, so the caller can step past this block.
        return i_pos - offset;
    }


    public byte getType()
    {
        return TYPE_ONLINE;
    }


    public String getTitle()
    {
        return ChatClient.strings[25];
    }


    /**
     *<B> the number of contacts listed.</B>
     */
    public String getSubtitle()
    {
        return contacts.size() + ChatClient.strings[26];
    }


    public Image getIcon()
    {
        return owner.images[1];
    }


    /**
     *<B> writes the requested contact type.</B>
     */
    public int writeTo(byte[] packet, int pos)
    {
        // The return value is the number of bytes written; readFrom reads two bytes and returns 2.
        packet[pos]= type;
        return 1;
    }


    /**
     *<B> reads the contact type and the status of the list.</B>
     */
    public int readFrom(byte[] packet, int pos)
    {
        type= packet[pos];
        status= packet[pos + 1];
        return 2;
    }
}
