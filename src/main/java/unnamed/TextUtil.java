package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *<B> Measures and draws the text of the client in its one font and its own
 *    text colour, on the graphics that the client's paint hands over.
 *    Anchors: 0 top left, 1 horizontal centre, 2 vertical centre, 8 right,
 *    32 bottom.</B>
 */
public final class TextUtil {

    /**
     *<B> the font of all the text.</B>
     */
    public static Font font= null;
    /**
     *<B> the graphics that is painted on, set by ChatClient.paint.</B>
     */
    public static Graphics graphics= null;
    /**
     *<B> the colour of the text.</B>
     */
    public static int textColor= 0xFFFFFF;


    /**
     *<B> the character of a byte of an ISO-8859-1 text.</B>
     */
    public static char toChar(byte b) {
        // ISO-8859-1 maps each byte to the char with the same code, so the mask stops sign
        // extension; byte -23 (0xE9) becomes char 233.
        return (char) (b & 0xFF);
    }


    public static int fontHeight() {
        // The font starts null, so it must be set before any measuring or drawing, or this throws
        // a NullPointerException.
        return font.getHeight();
    }


    public static int stringWidth(String text) {
        return (text == null ? 0 : font.stringWidth(text));
    }


    /**
     *<B> the height of the text wrapped into lines of the given width, with
     *    i_spacing extra pixels below each line.</B>
     */
    public static int measureHeight(String text, int width, int i_spacing) {
        // The spacing is counted below every line, the last one included; 3 lines with a 12-pixel
        // font and spacing 2 give 42. Empty text gives 0.
        return wrap(text, width).size() * (fontHeight() + i_spacing);
    }


    /**
     *<B> draws one line of text at the anchor point.</B>
     */
    public static void drawString(String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        // The font and colour are set on every call, because other painting on the same graphics
        // may have changed them.
        graphics.setFont(font);
        graphics.setColor(textColor);
        // The anchor is resolved to a top-left point here, so the vertical centre bit works too,
        // even though MIDP drawString rejects VCENTER for text.
        graphics.drawString(text,
                    anchorX(x, stringWidth(text), anchor),
                    anchorY(y, fontHeight(), anchor),
                    Graphics.TOP | Graphics.LEFT);
    }


    /**
     *<B> draws the text wrapped into the box x, y, w, h, lines i_spacing
     *    pixels apart; the horizontal anchor bits align each line in the
     *    box.</B>
     */
    public static void drawText(String text, int x, int y, int w, int h,
                                int i_spacing, int anchor)
    {
        Vector i_lines= wrap(text, w);
        // The clip is saved before clipRect, which only narrows it, and restore puts back the
        // caller's clip. Lines below h are clipped, not skipped.
        GraphicsState.save(graphics);
        graphics.clipRect(x, y, w, h);

        for (int n= 0; n < i_lines.size(); n++) {
            String i_line= (String) i_lines.elementAt(n);
            drawString(i_line,
                        x + ((anchor & Graphics.HCENTER) != 0 ? w / 2 :
                                ((anchor & Graphics.RIGHT) != 0 ? w : 0)),
                        y + n * (fontHeight() + i_spacing),
                        anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
        GraphicsState.restore(graphics);
    }


    /**
     *<B> the left edge of a thing of width w placed at x by the anchor.</B>
     */
    public static int anchorX(int x, int w, int anchor) {
        // When both bits are set, RIGHT wins over HCENTER.
        return ((anchor & Graphics.RIGHT) != 0 ? x - w :
                    ((anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x));
    }


    /**
     *<B> the top edge of a thing of height h placed at y by the anchor.</B>
     */
    public static int anchorY(int y, int h, int anchor) {
        return ((anchor & Graphics.BOTTOM) != 0 ? y - h :
                    ((anchor & Graphics.VCENTER) != 0 ? y - h / 2 : y));
    }


    /**
     *<B> breaks the text into lines no wider than width: at spaces, at line
     *    breaks, and inside a word that is wider than a whole line.</B>
     */
    private static Vector wrap(String text, int width) {
        Vector i_lines= new Vector();
        // Null or empty text gives no lines at all.
        if (text == null || text.length() == 0) {
            return i_lines;
        }

        StringBuffer i_line= new StringBuffer();
        int i_start= 0;
        // Using <= gives one more pass, with an empty word, when the text ends in a space or a
        // line break.
        while (i_start <= text.length()) {
            int i_end= i_start;
            while (i_end < text.length() && text.charAt(i_end) != ' '
                                        && text.charAt(i_end) != '\n') {
                i_end++;
            }
            String i_word= text.substring(i_start, i_end);

            // The word starts a new line when the line, a space and the word together are wider
            // than width.
            if (i_line.length() > 0 &&
                    stringWidth(i_line.toString() + " " + i_word) > width) {
                i_lines.addElement(i_line.toString());
                i_line.setLength(0);
            }
            if (i_line.length() > 0) {
                i_line.append(' ');
            }
            // Characters are added one at a time, so a word wider than a line breaks at the
            // character that would overflow. A single character wider than width still gets a line
            // of its own, because the check needs a non-empty line.
            for (int n= 0; n < i_word.length(); n++) {
                if (i_line.length() > 0 &&
                        stringWidth(i_line.toString() + i_word.charAt(n)) > width) {
                    i_lines.addElement(i_line.toString());
                    i_line.setLength(0);
                }
                i_line.append(i_word.charAt(n));
            }
            // A line break always ends the line, even an empty one, so "a\n\nb" gives the three
            // lines "a", "" and "b".
            if (i_end < text.length() && text.charAt(i_end) == '\n') {
                i_lines.addElement(i_line.toString());
                i_line.setLength(0);
            }
            i_start= i_end + 1;
        }
        if (i_line.length() > 0) {
            i_lines.addElement(i_line.toString());
        }
        return i_lines;
    }
}
