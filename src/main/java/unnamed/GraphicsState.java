package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 *<B> A stack of clip rectangles, so that a painter can set its own clip and
 *    put the previous one back.</B>
 */
public final class GraphicsState {

    /**
     *<B> the saved clips, each an int[4] of x, y, width and height.</B>
     */
    private static Vector clips= new Vector();


    /**
     *<B> pushes the clip of the graphics.</B>
     */
    public static void save(Graphics g) {
        // The four values are stored in the order that restore hands them back to setClip. The
        // stack is static, so saves and restores must nest across every painter and graphics.
        clips.addElement(new int[] {g.getClipX(), g.getClipY(),
                                    g.getClipWidth(), g.getClipHeight()});
    }


    /**
     *<B> pops the last saved clip and sets it on the graphics.</B>
     */
    public static void restore(Graphics g) {
        // A restore without a matching save leaves the clip as it is; without this check
        // lastElement would throw on the empty stack.
        if (clips.size() > 0) {
            int i_clip[]= (int[]) clips.lastElement();
            clips.removeElementAt(clips.size() - 1);
            g.setClip(i_clip[0], i_clip[1], i_clip[2], i_clip[3]);
        }
    }
}
