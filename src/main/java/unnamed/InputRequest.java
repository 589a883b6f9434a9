package unnamed;

/**
 *<B> The settings of a text input that the client asks the MIDlet's form
 *    for, and the text that the form returns.</B>
 */
public final class InputRequest {

    /**
     *<B> label of the text field.</B>
     */
    public String label;
    /**
     *<B> text shown in the field when the form opens.</B>
     */
    public String defaultText;
    /**
     *<B> the most symbols the field takes, 0 for the form's default.</B>
     */
    public int maxSize;
    /**
     *<B> the TextField constraints.</B>
     */
    public int constraints;
    /**
     *<B> flags of the allowed symbol sets, see SymbolTables; 32 allows
     *    any symbol.</B>
     */
    public int allowedSymbols;
    /**
     *<B> the confirmed text, null until the form is confirmed.</B>
     */
    public String result= null;


    /**
     * The values are kept exactly as given, with no range checks; result stays null until
     * setResult is called.
     */
    public InputRequest(String label, String defaultText, int maxSize,
                        int constraints, int allowedSymbols)
    {
        this.label= label;
        this.defaultText= defaultText;
        this.maxSize= maxSize;
        this.constraints= constraints;
        this.allowedSymbols= allowedSymbols;
    }


    /**
     *<B> keeps the confirmed text for the client's changeState.</B>
     */
    public void setResult(String text) {
        // A null result means the form was not confirmed, so passing null here makes the request
        // unconfirmed again.
        result= text;
    }
}
