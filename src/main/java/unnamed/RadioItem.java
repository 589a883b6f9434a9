/*
 * A group of options drawn one per row, each with a radio image; the chosen one is overlaid with a
 * second image. readFrom or setOptions loads the strings, widens the item to the longest option
 * plus the image width and a 3-pixel gap, and sets height to one row per option. fire starts a
 * selection run in which up and down move the choice, stopping at the first and last option, until
 * fire or back. writeTo sends the chosen index as one byte, and the type code is TYPE_LIST.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RadioItem extends FormItem {
	private String[] options;
	public int selectedIndex;
	private final ChatClient owner;

	/**
	 * updateTextSize measures the label at the current width, so it has to come after the width
	 * fallback.
	 */
	private void applyDefaults() {
		if (width < 0) width = 88;
		type = TYPE_LIST;
		updateTextSize();
		active = true;
	}

	public RadioItem(ChatClient chatClient, String text) {
		super(chatClient);
		owner = chatClient;
		options = null;
		selectedIndex = -1;
		label = text;
		applyDefaults();
	}

	public RadioItem(ChatClient chatClient) {
		super(chatClient);
		owner = chatClient;
		options = null;
		selectedIndex = -1;
		applyDefaults();
	}

	public RadioItem(ChatClient chatClient, String text, int w) {
		super(chatClient);
		owner = chatClient;
		options = null;
		selectedIndex = -1;
		label = text;
		width = w;
		applyDefaults();
	}

	public final int readFrom(byte[] src, int offset) {
		int n = offset;
		// The count is a single signed byte, followed by that many strings, each with a 2-byte
		// length prefix.
		options = new String[src[offset]];
		++offset;
		int i = 0;
		while (i < options.length) {
			int len = BinaryIo.readShort(src, offset);
			options[i] = ChatClient.readString(src, offset += 2, len);
			offset += len;
			int w = TextUtil.stringWidth(options[i]);
			// For example, a 60-pixel option with a 10-pixel image needs 73, so a width of 88
			// stays but a width of 70 grows to 73.
			if (w + owner.images[45].getWidth() + 3 > width) {
				width = w + owner.images[45].getWidth() + 3;
			}
			++i;
		}
		if (options != null) {
			// Each row is the taller of the image at index 45 and one font line, plus 1 pixel; 3
			// options with 12-pixel rows give 3 * 13 = 39.
			height = (options.length) * (ChatClient.max(owner.images[45] != null ? owner.images[45].getHeight() : 0, TextUtil.fontHeight()) + 1);
		}
		applyDefaults();
		n = offset - n;
		return n;
	}

	public final int writeTo(byte[] dst, int offset) {
		int n = offset;
		dst[offset] = (byte) (type & 15);
		dst[++offset] = (byte) selectedIndex;
		n = ++offset - n;
		return n;
	}

	/**
	 * Null data is ignored, and width only ever grows, so the widest option seen so far sets it.
	 */
	public final void setOptions(String[] data) {
		if (data != null) {
			options = data;
			for (int i = 0; i < data.length; i++) {
				int w = TextUtil.stringWidth(data[i]);
				if (w + owner.images[45].getWidth() + 3 > width) {
					width = w + owner.images[45].getWidth() + 3;
				}
			}

			height = data.length * (ChatClient.max(owner.images[45] != null ? owner.images[45].getHeight() : 0, TextUtil.fontHeight()) + 1);
		}
	}

	/**
	 * Movement stops at both ends rather than wrapping; from -1, either key lands on 0.
	 */
	public final void run() {
		try {
			if (running) {
				if (ChatClient.keyDown) {
					ChatClient.keyDown = false;
					++selectedIndex;
					if (selectedIndex >= options.length) {
						selectedIndex = options.length - 1;
					}
				}
				if (ChatClient.keyUp) {
					ChatClient.keyUp = false;
					--selectedIndex;
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
				}
				if (ChatClient.keyFire || ChatClient.keyBack) {
					ChatClient.keyFire = false;
					ChatClient.keyBack = false;
					running = false;
				}
			}
		} catch (Exception e) {
		}
	}

	public final void fire() {
		if (active) {
			running = true;
		}
	}

	public final void paint(Graphics g, int dx, int dy, int align) {
		try {
			int x = dx;
			int y = dy;
			if (label != null) {
				TextUtil.drawText(label, x, y, width, textHeight, 0, align);
				y += textHeight;
			}
			// These match the row height used by readFrom. The image is centred in the first w
			// pixels and the text starts at x + w.
			int h = ChatClient.max(owner.images[45].getHeight(), TextUtil.fontHeight()) + 1;
			int w = owner.images[45].getWidth() + 4;
			if (options != null) {
				for (int i = 0; i < options.length; i++) {
					g.drawImage(owner.images[45], x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
					if (i == selectedIndex) {
						g.drawImage(owner.images[47], x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					TextUtil.drawString(options[i], x + w, y + h / 2, Graphics.VCENTER);
					y += h;
				}
			}
			// A running item gets an extra inner and outer frame, giving a thicker border.
			if (selected) {
				ChatClient.drawFrame(g, 0xFFFFFF, dx, dy + textHeight, width + 3, height);
				if (running) {
					ChatClient.drawFrame(g, 0xFFFFFF, dx + 1, dy + textHeight, width + 3 - 2, height);
					ChatClient.drawFrame(g, 0xFFFFFF, dx, dy + textHeight - 1, width + 3, height + 2);
				}
			}
		} catch (Exception e) {
		}
	}
}
