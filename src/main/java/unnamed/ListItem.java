/*
 * A drop-down choice that shows the chosen string in a field. While running, it lists every item
 * below in rows of the item's height, with the chosen row highlighted. readFrom loads a 2-byte
 * count followed by that many length-prefixed strings. run moves the choice with up and down,
 * wrapping at both ends, and writeTo sends the chosen index as a single byte. Its type code is
 * TYPE_MULTI_LINE.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListItem extends FormItem {
	private String[] items;
	private int selectedIndex;
	private final ChatClient owner;

	private void applyDefaults() {
		if (width < 0) width = 88;
		if (height < 0) height = 20;
		type = TYPE_MULTI_LINE;
		active = true;
	}

	public ListItem(ChatClient chatClient) {
		super(chatClient);
		owner = chatClient;
		items = null;
		// -1 means nothing is chosen, and paint then shows no text in the field.
		selectedIndex = -1;
		applyDefaults();
	}

	public final int readFrom(byte[] src, int offset) {
		int n = offset;
		int i = 0;
		// A count of zero gives an empty array. The returned size is 2, plus 2 and the length for
		// each string.
		items = new String[BinaryIo.readShort(src, offset)];
		offset += 2;
		while (i < items.length) {
			short len = BinaryIo.readShort(src, offset);
			items[i] = ChatClient.readString(src, offset += 2, len);
			offset += len;
			++i;
		}
		if (width < 0) width = 170;
		if (height < 0) height = 20;
		n = offset - n;
		return n;
	}

	public final int writeTo(byte[] dst, int offset) {
		int n = offset;
		dst[offset] = (byte) (type & 15);
		// The index is cast to a byte, so -1 is sent as 0xFF.
		dst[++offset] = (byte) selectedIndex;
		n = ++offset - n;
		return n;
	}

	/**
	 * From -1, the first down press chooses index 0 and the first up press chooses the last item.
	 */
	public final void run() {
		try {
			if (running) {
				if (ChatClient.keyDown) {
					ChatClient.keyDown = false;
					++selectedIndex;
					if (selectedIndex >= items.length) {
						selectedIndex = 0;
					}
				}
				if (ChatClient.keyUp) {
					ChatClient.keyUp = false;
					--selectedIndex;
					if (selectedIndex < 0) {
						selectedIndex = items.length - 1;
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
			g.setColor(0xFFFFFF);
			if (label != null) {
				TextUtil.drawString(label, dx, dy, 0);
				y += TextUtil.fontHeight();
			}
			owner.drawField(g, selected, 0, x, y, width, height, 0);
			if (selected) {
				g.setColor(0xFF8800);
				g.drawRect(x, y, width, height);
			}
			if (selectedIndex >= 0) {
				TextUtil.drawString(items[selectedIndex], x + 2, y, 0);
			}
			if (running) {
				int i = 0;
				y += height;
				while (i < items.length) {
					g.setColor(i == selectedIndex ? 0xAA8800 : 0x222222);
					g.fillRect(x, y, width, height - 1);
					TextUtil.drawString(items[i], x + 2, y + (height - TextUtil.fontHeight()) / 2, 0);
					y += height;
					++i;
				}
			}
		} catch (Exception e) {
		}
	}
}
