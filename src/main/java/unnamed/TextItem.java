/*
 * A wrapped text item whose size lives in textHeight, while height is kept at 0; fire does
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends FormItem {

	/**
	 * With a null or empty label, textHeight is one font line. With a label, updateTextSize has
	 * already changed an unset width to 88.
	 */
	private void applyDefaults() {
		height = 0;
		if (!updateTextSize()) {
			textHeight = TextUtil.fontHeight();
		}
		if (width < 0) {
			width = 88;
		}
		type = TYPE_TEXT;
	}

	public TextItem(ChatClient chatClient) {
		super(chatClient);
		applyDefaults();
	}

	public TextItem(ChatClient chatClient, String text) {
		super(chatClient);
		label = text;
		applyDefaults();
	}

	public TextItem(ChatClient chatClient, String text, int w) {
		super(chatClient);
		label = text;
		width = w;
		applyDefaults();
	}

	/**
	 * Returns 2 plus the label length, and activates the item even when the label is empty.
	 */
	public final int readFrom(byte[] src, int offset) {
		int n = offset;
		short len = BinaryIo.readShort(src, offset);
		offset += 2;
		label = ChatClient.readString(src, offset, len);
		width = 170;
		applyDefaults();
		activate();
		n = (offset += len) - n;
		return n;
	}

	public final int writeTo(byte[] dst, int offset) {
		int n = offset;
		dst[offset] = (byte) (type & 15);
		n = ++offset - n;
		return n;
	}

	public final void run() {
	}

	public final void paint(Graphics g, int dx, int dy, int align) {
		if (label != null) {
			int x = dx;
			int y = dy;
			if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
				x -= width / 2;
			} else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
				x -= width;
			}
			if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
				y -= textHeight / 2;
			} else if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
				y -= textHeight;
			}
			TextUtil.drawText(label, x, y, width, textHeight, 0, align);
			if (selected) {
				ChatClient.drawFrame(g, 0xFFFFFF, x - 3, y, width + 6 - 1, textHeight);
			}
		}
	}

	public final void fire() {
	}

	public final void setText(String text) {
		setLabel(text);
		// Whitespace-only text also makes the item inactive, so fire-driven focus logic can skip
		// it.
		if (text == null || text.trim().compareTo("") == 0) {
			active = false;
		} else {
			active = true;
		}
	}
}
