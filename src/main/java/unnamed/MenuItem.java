package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  This is a menu item class. It holds the data of the item and does the
 * painting.
 */
public final class MenuItem
{

    /**
     * <B> this is the string representing the menu item </B>
     */
    public String label;


    /**
     * <B> the image of the menu item, may be null </B>
     */
    public Image icon= null;


    /**
     * <B> the ID of the item</B>
     */
    public int itemId;


    /**
     * <B> the kind of item</B>
     */
    public int kind;


    /**
     * <B> horizontal scroll offset of the image</B>
     */
    public int scrollX= 0;


    /**
     * <B> vertical scroll offset of the image</B>
     */
    public int scrollY= 0;


    /**
     * <B> whether the item is selected </B>
     */
    public boolean selected;


    /**
     * <B> the top left X of the viewable area of the current menu. </B>
     */
    public static int originX;


    /**
     * <B> the top left Y of the viewable area of the current menu. </B>
     */
    public static int originY;


    /**
     * <B> the width of the viewable area of the current menu. If the image
     * is wider than this value, it can be scrolled.</B>
     */
    public static int viewWidth;


    /**
     * <B> the height of the viewable area of the current menu. If the image
     * is higher than this value, it can be scrolled.</B>
     */
    public static int viewHeight;


    /**
     * constructs a new <loc>MenuItem</loc>.
     * @param itemId the ID of the item.
     * @param label the descriptive name of the item.
     * @param kind the kind of the item.
     * @param selected not stored.
     */
    public MenuItem(int itemId, String label, int kind, boolean selected)
    {
        super();
        this.itemId= itemId;
        this.label= label;
        this.kind= kind;


        // These fields are static, so each new item resets the view origin to 0,0 and the view
        // size to 176 by 220 for every item.
        this.originX= 0;
        this.originY= 0;
        this.viewWidth= 176;
        this.viewHeight= 220;
    }


   /**
    * <B> scroll the image by 10 pixels according to the pressed keys, within
    * the bounds of the image.</B>
    *
    */
    public final void scroll()
    {
        if (this.icon == null) {
            return;
        }

        // Each key flag is cleared once handled, so one press scrolls only once.
        if (ChatClient.keyRight) {
            ChatClient.keyRight= false;
            scrollX+= 10;
            // Right and down scrolling stop where the far edge of the image meets the edge of the
            // view. With origin 0, an image 300 wide and a view 176 wide, scrollX stops at 124.
            if (this.originX -
                    scrollX + this.icon.getWidth()
                        < this.viewWidth) {
                scrollX= (this.originX +
                    this.icon.getWidth())
                        - this.viewWidth;

            }
        }
        if (ChatClient.keyLeft) {
            ChatClient.keyLeft= false;
            scrollX-= 10;
            // Left and up scrolling stop at offset 0.
            if (scrollX < 0) {
                scrollX= 0;
            }
        }
        if (ChatClient.keyDown) {
            ChatClient.keyDown= false;
            scrollY+= 10;
            if (this.originY -
                    scrollY + this.icon.getHeight()
                        < this.viewHeight) {
                scrollY= (this.originY +
                    this.icon.getHeight())
                        - this.viewHeight;
            }
        }
        if (ChatClient.keyUp) {
            ChatClient.keyUp= false;
            scrollY-= 10;
            if (scrollY < 0) {
                scrollY= 0;
            }
        }
    }


    /**
     * <B> draw the image of the item at its scroll offsets.</B>
     * @param g graphics canvas to draw the image on.
     */
    public final void paint(Graphics g)
    {
        //without an image there is nothing to draw
        if (this.icon == null) {
           return;
        }

        // The clip set below is undone by the restore, so it does not carry over to later drawing.
        GraphicsState.save(g);

        g.setClip(this.originX, this.originY,
                    this.viewWidth, viewHeight);
        // Anchor 0 is treated as top left, and the scroll offsets shift the image up and left
        // inside the clipped view.
        g.drawImage(icon,
                    (originX -
                        scrollX), (originY -
                                        scrollY), 0);

        GraphicsState.restore(g);
    }


    /**
     * @return the height of one entry in pixels.
     */
    public final int getItemHeight()
    {
        return 20;
    }


    /**
     * Draws an entry to the graphics.
     */
    public final void drawEntry(Graphics g, int i_x, int i_y,
                                boolean hasFocus, int i_offset)
    {
        // The clip stays narrowed to this entry afterwards, so callers drawing further must reset
        // it.
        g.setClip(i_x, i_y, getItemWidth(), getItemHeight());

        g.setColor((hasFocus ? 0x000000 : 0x888888));
        g.fillRect(i_x, i_y, getItemWidth(), getItemHeight());

        // i_offset moves the label left so that a label wider than 165 pixels can be scrolled
        // inside the entry.
        TextUtil.drawString(label, i_x -
                                i_offset, i_y, 0);
    }


    /**
     * @return the width of one entry in pixels.
     */
    public final int getItemWidth()
    {
        return 165;
    }


    /**
     * @return the length of the string in pixels
     */
    public final int getTextWidth()
    {
        return TextUtil.stringWidth(label);
    }

    /**
     * @return the label of the item
     */
    public final String toString()
    {
        return label;
    }
}
