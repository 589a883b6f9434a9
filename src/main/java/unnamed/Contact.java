package unnamed;

/**
 *  A contact of a contact panel.
 */
public final class Contact
{

    /**
     *<B> The name for this contact.</B>
     */
    public String name;
    /**
     *<B> number shown behind the name.</B>
     */
    public int position = -1;
    /**
     *<B> The ID of this contact.</B>
     */
    public int contactId = -1;
    /**
     *<B> The type of this contact.</B>
     */
    public byte type = -1;
    /**
     *<B> The contact is hidden.</B>
     */
    public boolean isHidden = false;
    /**
     *<B> The contact is online.</B>
     */
    public boolean isOnline = false;
    /**
     *<B> The contact is blocked.</B>
     */
    public boolean isBlocked = false;


    public byte priority= 1;



    public Contact()
    {
    }


    public Contact(String contactName,
            int position, int contactId, byte type)
    {
        this.name= contactName;
        this.position= position;
        this.contactId= contactId;
        this.type= type;
    }


    /**
     * Unlike the four-argument constructor, this one also sets the hidden, online and blocked
     * flags; the other constructor leaves them false.
     */
    public Contact(String contactName,
            int position, int contactId, byte type,
            boolean isHidden, boolean isOnline, boolean isBlocked)
    {
        this.name= contactName;
        this.position= position;
        this.contactId= contactId;
        this.type= type;

        this.isOnline= isOnline;
        this.isHidden = isHidden;
        this.isBlocked= isBlocked;
    }


    /**
     *<B> the name followed by the number in brackets.</B>
     */
    public final String toString()
    {
        // Example: name "x" and position 3 give "x (" + strings[52] + "3)".
        return name+" ("+
                ChatClient.strings[52]+position+")";
    }
}
