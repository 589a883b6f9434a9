package Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatClient;
import unnamed.SymbolTables;

/**
 *<B> This is the main application class, the MIDlet class. It owns the
 *    client screen and shows the input forms.</B>
 */
public class MOMidlet extends MIDlet implements CommandListener {

    /**
     *<B> The display of this MIDlet.</B>
     */
    public Display display= null;
    /**
     *<B> The client screen that handles the rest of the application.</B>
     */
    public ChatClient controller= null;
    /**
     *<B> used to show forms for input.</B>
     */
    public Form form= null;
    /**
     *<B> the text field of the input form.</B>
     */
    public TextField inputField= null;
    /**
     *<B> this is the descriptive text listing the allowed symbols in the
     *    input form.</B>
     */
    public StringItem statusItem= null;
    /**
     *<B> flags of the symbol sets allowed in the input, used in showForm and
     *    checkAllowedSymbols. The flag 32 allows any symbol.</B>
     */
    public int inputFlags= 0;
    /**
     *<B> the state passed to the controller when the form of showForm is
     *    confirmed.</B>
     */
    public int returnState= -1;
    /**
     *<B> the send commands of the chat message form. This is used in
     *    commandAction.</B>
     */
    public Command extraCommands[]= null;
    /**
     *<B> the states belonging to the send commands. </B>
     */
    public int commandIds[]= null;    


    /**
     *<B> Creates the client screen and shows it.</B>
     */
    public MOMidlet() {
        // The display is fetched and the client screen made current before startClient runs, so
        // the client starts with its own screen already showing.
        display= Display.getDisplay(this);
        controller= new ChatClient(this);
        display.setCurrent(controller);
        controller.startClient();
    }


    /**
     *<B> From MIDlet.</B>
     */
    public void startApp() {    }


    /**
     *<B> From MIDlet.</B>
     */
    public void pauseApp() {    }


    /**
     *<B> From MIDlet. Quits the application.</B>
     */
    public void destroyApp(boolean unconditionally) {
        quit();
    }
 


    /**
     *<B> It displays a form so that we can give some input.
     * The title of this form is i_title, the okay command returns the state
     *    rt to the controller.
     * The settings of the text field are taken from the pending input of the
     *    controller.</B>
     */
    public void showForm(String i_title, String c_okLabel, String c_cancelLabel, int rt) 
    {        
        // Stored first so that commandAction can hand this state to the controller when OK is
        // chosen.
        returnState= rt;

        // The controller is told before the form replaces it on the display.
        controller.onDisplayChange();

        display= Display.getDisplay(this);
        form= new Form(i_title);

        int i_maxSize= 0;
        int i_constraints= 0;

        // With unrestricted input, flag 32 accepts any text, so no status item is built. The field
        // takes up to 255 characters with constraints 0 (TextField.ANY).
        if (controller.unrestrictedInput) {
            i_maxSize= 0;
            inputFlags= 32;
            inputField= new TextField("", "", 255, i_constraints);
            
            form.append(inputField);
        }
        else {
            // A maxSize of zero or less falls back to 255.
            i_maxSize= (controller.pendingInput.maxSize > 0 ?
                                    controller.pendingInput.maxSize : 255);
            i_constraints= controller.pendingInput.constraints;
            inputFlags= controller.pendingInput.allowedSymbols;

            // The TextField constructor throws IllegalArgumentException when the constraints are
            // invalid, or when the default text breaks them or exceeds maxSize. The fallback keeps
            // the label and size but drops the default text and the constraints.
            try {
                inputField= new TextField(controller.pendingInput.label,
                                            controller.pendingInput.defaultText, 
                                            i_maxSize, 
                                            i_constraints);
               
            } catch(Exception ex) {
                System.out.println("=>\t showForm, "+
                                            "new TextField(...): "+ex);
                //a plain field in place of the one the platform rejected
                inputField= new TextField(controller.pendingInput.label, "",
                                            i_maxSize, TextField.ANY);
            }

            form.append(inputField);
        }

        // The status item is built only when flag 32 is clear. commandAction writes to it only
        // after a failed symbol check, which cannot happen with flag 32, so an item left from an
        // earlier form is never touched.
        if ((inputFlags & 32) != 32) {
            //string item listing the allowed symbol sets
            String i_str= ChatClient.strings[1]+" ";

            // The labels follow this order, so flag 2 is shown with strings[2] and flag 1 with
            // strings[3].
            int i_flagValues[]= {2, 1, 4, 8, 16};

            String i_flagLabels[]= {ChatClient.strings[2],
                                    ChatClient.strings[3], 
                                    ChatClient.strings[4],
                                    ChatClient.strings[5],
                                    ChatClient.strings[6]};

            // The first pass counts the set flags so the second pass knows which label is last.
            // Example: flags 5 (1 and 4) give strings[1] + " " + strings[3] + "; " + strings[4] +
            // ".". With none of the five flags set, only strings[1] and a space remain.
            int i_amountToShow= 0;
            int i_found= 0;
            for (int m= 0; m < i_flagValues.length; m++) {
                if ((inputFlags & i_flagValues[m]) ==
                                            i_flagValues[m]) {
                    i_amountToShow++;
                }
            }

            for (int m= 0; m < i_flagValues.length; m++) {
                if ((inputFlags & i_flagValues[m]) ==
                                            i_flagValues[m]) {
                    i_found++;
                    i_str+= i_flagLabels[m];
                    if (i_found < i_amountToShow) {
                        i_str+= "; ";
                    }
                    else {
                        i_str+= ".";
                    }
                }
            }

            statusItem= new StringItem("", i_str);
            form.append(statusItem);
        }

        // commandAction tells the two buttons apart by type only: OK confirms and STOP cancels.
        form.addCommand(new Command(c_okLabel,
                                                Command.OK, 0));
        form.addCommand(new Command(c_cancelLabel,
                                                Command.STOP, 0));

        form.setCommandListener(this);
        display.setCurrent(form); 
    }

    
    /**
     *<B> Displays a form to write a chat message, with one send command for
     *    each given label. It is a modified duplicate of showForm().</B>
     *
     */
    public void showChatMessageForm(String i_message_subInfo_text, 
                                    String c_sendLabels[], 
                                    int i_sendCommands[], 
                                    String c_cancelLabel)
    {
        // commandIds keeps the caller's array itself, and commandIds[n] is the state of
        // extraCommands[n]. c_sendLabels needs at least as many entries as i_sendCommands.
        extraCommands= new Command[i_sendCommands.length];
        commandIds= i_sendCommands;

        for (int n= 0; n < extraCommands.length; n++) {
            extraCommands[n]= new Command(c_sendLabels[n], Command.OK, 1);
        }
        
        controller.onDisplayChange();

        display= Display.getDisplay(this);
        form= new Form(i_message_subInfo_text);

        int i_maxSize= 0;
        int i_constraints= 0;

        // Unlike showForm, this branch uses the label and default text of the pending input, so
        // pendingInput must be set even for unrestricted input.
        if (controller.unrestrictedInput) {
            i_maxSize= 0;
            inputFlags= 32;
            inputField= new TextField(controller.pendingInput.label,
                                        controller.pendingInput.defaultText, 
                                        255, i_constraints);
            
            form.append(inputField);
        }
        else {
            i_maxSize= (controller.pendingInput.maxSize > 0 ?
                                    controller.pendingInput.maxSize : 255);
            i_constraints= controller.pendingInput.constraints;
            inputFlags= controller.pendingInput.allowedSymbols;

            try {
                inputField= new TextField(controller.pendingInput.label,
                                            controller.pendingInput.defaultText, 
                                            i_maxSize, 
                                            i_constraints);
               
            } catch(Exception ex) {
                System.out.println("=>\t showForm, "+
                                            "new TextField(...): "+ex);
                //a plain field in place of the one the platform rejected
                inputField= new TextField(controller.pendingInput.label, "",
                                            i_maxSize, TextField.ANY);
            }

            form.append(inputField);
        }

        if ((inputFlags & 32) != 32) {
            //string item listing the allowed symbol sets
            String i_str= ChatClient.strings[1]+" ";

            int i_flagValues[]= {2, 1, 4, 8, 16};

            String i_flagLabels[]= {ChatClient.strings[2],
                                    ChatClient.strings[3], 
                                    ChatClient.strings[4],
                                    ChatClient.strings[5],
                                    ChatClient.strings[6]};

            int i_amountToShow= 0;
            int i_found= 0;
            for (int m= 0; m < i_flagValues.length; m++) {
                if ((inputFlags & i_flagValues[m]) ==
                                            i_flagValues[m]) {
                    i_amountToShow++;
                }
            }

            for (int m= 0; m < i_flagValues.length; m++) {
                if ((inputFlags & i_flagValues[m]) ==
                                            i_flagValues[m]) {
                    i_found++;
                    i_str+= i_flagLabels[m];
                    if (i_found < i_amountToShow) {
                        i_str+= "; ";
                    }
                    else {
                        i_str+= ".";
                    }
                }
            }

            statusItem= new StringItem("", i_str);
            form.append(statusItem);
        }

        // All send commands are of type OK, so commandAction runs its OK branch for each of them
        // and then picks the state by matching the command.
        for (int p= 0; p < extraCommands.length; p++) {
            form.addCommand(extraCommands[p]);
        }
      
        form.addCommand(new Command(c_cancelLabel,
                                                Command.STOP, 0));

        form.setCommandListener(this);
        display.setCurrent(form); 
    }

    
    /**
     *<B> from J2ME. It takes the action the user has made against a form that
     *    was created and returns to the client screen.</B>
     */
    public void commandAction(Command c, Displayable d) 
    {
        // Both the OK of showForm and every send command of the chat form land here.
        if (c.getCommandType() == Command.OK) {
            if (inputField.getString() != null) {

                // A text that fails the check keeps the form open, and nothing is passed to the
                // controller.
                if (MOMidlet.checkAllowedSymbols(inputField.getString(), inputFlags)) {
                    // The result is stored before changeState so that the new state can read it.
                    controller.pendingInput.setResult(inputField.getString());
                    
                    display= Display.getDisplay(this);

                    controller.onDisplayChange();
                    display.setCurrent(controller);

                    // extraCommands being set means the confirmed form was the chat message form.
                    // If no command matches, the state does not change. The commands are cleared
                    // here so the OK of a later showForm falls through to returnState, because
                    // showForm itself never clears them.
                    if (extraCommands != null) {
                        for (int n= 0; n < extraCommands.length; n++) {
                            if (c.equals(extraCommands[n])) {
                                controller.changeState(commandIds[n]);
                                break;
                            }
                        }
                        commandIds= null;
                        extraCommands= null;
                    }
                    else {
                        controller.changeState(returnState);
                    }

                    //the pending input is done
                    controller.pendingInput= null;
                }
                else {
                    //tell the user that the text contains symbols that are
                    //not allowed
                    statusItem.setLabel(ChatClient.strings[0]);                        
                }
            }
        }
        // Cancel returns to the client screen without storing a result or changing state.
        if (c.getCommandType() == Command.STOP) {
            display= Display.getDisplay(this);

            controller.onDisplayChange();
            display.setCurrent(controller);

            //the send commands of a cancelled chat message form are dropped
            commandIds= null;
            extraCommands= null;

            //the pending input is done
            controller.pendingInput= null;
        }
    }


    /**
     *<B> Shuts the client down and ends the MIDlet.</B>
     */
    public void quit() {
        // The client is shut down before the MIDlet reports itself destroyed.
        controller.shutdown();
        this.notifyDestroyed();
    }



    /**
     *<B> This function is used to determine if all characters of the given
     *     string belong to the symbol sets allowed by the i_flags argument.</B>
     */
    public static boolean checkAllowedSymbols(String i_str, int i_flags) {        
        // Flag 32 accepts any string, even null; otherwise i_str must not be null. An empty string
        // passes for every flag value, while with no flag set any non-empty string fails.
        if ((i_flags & 32) == 32) {
            return true;
        }
        else {
            for (int n= 0; n < i_str.length(); n++) {
                boolean i_exists= false;

                // Flags 1, 2, 4 and 8 accept the characters of symbolSets[0] to [3]. A later set
                // is searched only if the earlier ones missed.
                if ((i_flags & 1) == 1) {
                    for (int r= 0; r < SymbolTables.symbolSets[0].length(); r++) {
                        if (i_str.charAt(n) ==
                                SymbolTables.symbolSets[0].charAt(r)) {
                            i_exists= true;
                            break;                    
                        }
                    }
                }
                if (i_exists == false) {
                    if ((i_flags & 2) == 2) {
                        for (int r= 0; r < SymbolTables.symbolSets[1].length(); r++) {
                            if (i_str.charAt(n) ==
                                    SymbolTables.symbolSets[1].charAt(r)) {
                                i_exists= true;
                                break;                    
                            }
                        }
                    }
                    if (i_exists == false) {
                        if ((i_flags & 4) == 4) {
                            for (int r= 0; r < SymbolTables.symbolSets[2].length(); r++) {
                                if (i_str.charAt(n) ==
                                        SymbolTables.symbolSets[2].charAt(r)) {
                                    i_exists= true;
                                    break;                    
                                }
                            }
                        }
                        if (i_exists == false) {
                            if ((i_flags & 8) == 8) {
                                for (int r= 0; r < SymbolTables.symbolSets[3].length(); r++) {
                                    if (i_str.charAt(n) ==
                                            SymbolTables.symbolSets[3].charAt(r)) {
                                        i_exists= true;
                                        break;                    
                                    }
                                }
                            }
                            // Flag 16 accepts a character only if it is in none of the symbol
                            // sets. Example: flags 17 (1 and 16) accept set 0 and any character
                            // outside every set, but reject a character found only in set 1.
                            if (i_exists == false && (i_flags & 16) == 16) {
                                //flag 16: the symbols that are in none of the four sets
                                i_exists= true;
                                for (int r= 0; r < SymbolTables.symbolSets.length; r++) {
                                    if (SymbolTables.symbolSets[r].indexOf(i_str.charAt(n)) >= 0) {
                                        i_exists= false;
                                    }
                                }
                            }
                            if (i_exists == false) {
                                return false;
                            }
                        }
                    }
                }
            }

            return true;
        }
    }

}
