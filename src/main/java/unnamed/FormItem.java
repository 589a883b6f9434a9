/*
 * Common state and contract for form items. A subclass sets its type code and sizes, decodes
 * itself from a byte buffer in readFrom, encodes its entered state in writeTo, handles keys in run
 * while running, starts work in fire and draws in paint. Width and height start at -1, meaning
 * unset, and subclass defaults replace them. Shared helpers give a preferred height by type, the
 * wrapped label height and key-driven scrolling over contentHeight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FormItem {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_TEXT_FIELD = 1;
	public static final int TYPE_BUTTON = 2;
	public static final int TYPE_CHECK = 3;
	public static final int TYPE_DATE = 4;
	public static final int TYPE_LIST = 5;
	public static final int TYPE_MULTI_LINE = 6;
	public static final int TYPE_IMAGE = 7;
	public static final int TYPE_SEPARATOR = 8;
	public static final int TYPE_VALUE = 9;
	public static final int TYPE_TEXT_AREA = 10;

	public static final int ALIGN_DEFAULT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	/** Type of the form item. See {@code TYPE_*} constants for details. */
	public int type;

	/** Label of the form item. */
	public String label;

	/**
	 * One of the ALIGN_* constants; ButtonItem and DateItem read it when painting.
	 */
	public int align;
	public int width;
	public int height;

	/** Full height of the content. */
	public int contentHeight;
	/**
	 * Height of the wrapped label, set by updateTextSize and added to height in getTotalHeight.
	 */
	public int textHeight;

	/** Scrolling offset for visible portion of this item. */
	public int scrollOffset;

	/** Supposed scrolling speed, in pixels per step. */
	public int scrollStep;
	/**
	 * Subclass fire methods that check this flag do nothing while it is cleared.
	 */
	public boolean active;

	/** Shows that current item is in use. */
	public boolean running;

	/** Shows that current item is in focus. */
	public boolean selected;

	public FormItem(ChatClient chatClient) {
		type = -1;
		align = ALIGN_DEFAULT;
		width = -1;
		height = -1;
		contentHeight = 0;
		textHeight = 0;
		scrollOffset = 0;
		scrollStep = 5;
		active = false;
		running = false;
		selected = false;
	}

	/**
	 * Returns the number of bytes consumed from src starting at offset.
	 */
	public abstract int readFrom(byte[] src, int offset);

	/**
	 * Returns the number of bytes written to dst starting at offset.
	 */
	public abstract int writeTo(byte[] dst, int offset);

	/**
	 * Fixed-line types get one font line plus 20, wrapping types get their label height plus 20,
	 * and all others get 20; a 12-pixel font gives 32.
	 */
	public final int getPreferredHeight() {
		switch (type) {
			case TYPE_TEXT:
			case TYPE_BUTTON:
			case TYPE_CHECK:
			case TYPE_DATE:
			case TYPE_MULTI_LINE:
			case TYPE_VALUE:
				return (TextUtil.fontHeight() + 20);

			case TYPE_TEXT_FIELD:
			case TYPE_LIST:
			case TYPE_TEXT_AREA:
				return (textHeight + 20);
		}

		return 20;
	}

	public final void setLabel(String text) {
		label = text;
		updateTextSize();
	}

	public abstract void run();

	public abstract void fire();

	public abstract void paint(Graphics g, int dx, int dy, int align);

	public final int getTotalHeight() {
		return (height + textHeight);
	}

	/**
	 * Returns true when the offset moved. Moving down stops once exactly height pixels of content
	 * remain and clears the key, so the clamp happens once. For example, content 100, height 40,
	 * step 5: offset 58 goes to 63 and is then clamped to 60.
	 */
	public boolean scroll() {
		if (ChatClient.keyDown) {
			if (contentHeight - scrollOffset > height) {
				scrollOffset += scrollStep;
				if (contentHeight - scrollOffset < height) {
					scrollOffset = contentHeight - height;
					ChatClient.keyDown = false;
				}
				return true;
			} else {
				return false;
			}

		} else if (ChatClient.keyUp) {
			if (scrollOffset > 0) {
				scrollOffset -= scrollStep;
				if (scrollOffset < 0) {
					scrollOffset = 0;
					ChatClient.keyUp = false;
				}
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	public final void activate() {
		active = true;
	}

	public final void deactivate() {
		active = false;
	}

	/**
	 * A non-positive width becomes 88 before measuring. For a null or empty label it returns false
	 * and leaves textHeight unchanged.
	 */
	public final boolean updateTextSize() {
		if (label != null && label.compareTo("") != 0) {
			if (width <= 0) {
				width = 88;
			}
			textHeight = TextUtil.measureHeight(label, width, 0);
			return true;
		} else {
			return false;
		}
	}
}
