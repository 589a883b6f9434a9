/*
 * A day.month.year field holding three byte parts, each shown as two digits separated by dots.
 * fire starts editing while the item is active. On each run while editing, up and down step the
 * part under the cursor, wrapping between 0 and its maximum (31, 12, 99); left and right move the
 * cursor cyclically over the three parts; fire or back ends editing. Each key flag is cleared once
 * handled, so one press acts once. writeTo emits the masked type and the three parts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DateItem extends FormItem {
	private byte[] parts;
	private final byte[] maxValues;
	private byte cursor;
	private final ChatClient owner;

	/**
	 * Height always follows the image at index 35, even if it was set before. Width falls back to
	 * the width of the text "__.__.__" plus 6.
	 */
	private void applyDefaults() {
		if (width < 0) width = TextUtil.stringWidth("__.__.__") + 6;
		height = owner.images[35].getHeight();
		updateTextSize();
		type = TYPE_DATE;
		active = true;
	}

	public DateItem(ChatClient chatClient, String text) {
		super(chatClient);
		owner = chatClient;
		parts = new byte[3];
		maxValues = new byte[]{31, 12, 99};
		cursor = 0;
		label = text;
		applyDefaults();
	}

	public DateItem(ChatClient chatClient) {
		super(chatClient);
		owner = chatClient;
		parts = new byte[3];
		maxValues = new byte[]{31, 12, 99};
		cursor = 0;
		applyDefaults();
	}

	/**
	 * Consumes no input bytes and returns 0; it only reapplies the defaults.
	 */
	public final int readFrom(byte[] src, int offset) {
		int n = offset;
		applyDefaults();
		n = offset - n;
		return n;
	}

	public final void setParts(int day, int month, int year) {
		parts[0] = (byte) day;
		parts[1] = (byte) month;
		parts[2] = (byte) year;
	}

	/**
	 * An index outside 0 to 2 returns 0 instead of throwing.
	 */
	public final byte getPart(byte part) {
		try {
			return parts[part];
		} catch (Exception e) {
			return 0;
		}
	}

	public final int writeTo(byte[] dst, int offset) {
		int n = offset;
		dst[offset] = (byte) (type & 15);
		dst[++offset] = parts[0];
		dst[++offset] = parts[1];
		dst[++offset] = parts[2];
		n = ++offset - n;
		return n;
	}

	public final void run() {
		try {
			if (running) {
				if (ChatClient.keyUp) {
					ChatClient.keyUp = false;
					// For example, day 31 plus one exceeds 31 and wraps to 0, while month 0 minus
					// one wraps to 12.
					parts[cursor] += 1;
					if (parts[cursor] > maxValues[cursor]) {
						parts[cursor] = 0;
					}
				}
				if (ChatClient.keyDown) {
					ChatClient.keyDown = false;
					parts[cursor] -= 1;
					if (parts[cursor] < 0) {
						parts[cursor] = maxValues[cursor];
					}
				}
				if (ChatClient.keyLeft) {
					ChatClient.keyLeft = false;
					--cursor;
					if (cursor < 0) {
						cursor = 2;
					}
				}
				if (ChatClient.keyRight) {
					ChatClient.keyRight = false;
					++cursor;
					if (cursor >= 3) {
						cursor = 0;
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
		GraphicsState.save(g);
		try {
			int x = dx;
			int y = dy;
			int h = owner.images[34].getHeight();
			if (label != null) {
				TextUtil.drawString(label, dx, dy, 0);
				y += TextUtil.fontHeight();
			}
			// this.align is the item's own alignment and align is the caller's; both are passed to
			// drawField.
			owner.drawField(g, selected, this.align, x, y, width, height, align);
			if (running) {
				int pos = 0;
				int w = 0;
				// The cursor x sums the widths of the earlier two-digit parts plus a dot each,
				// then centres on the current part. For cursor 2 it is x + 3 + day width + dot +
				// month width + half the year width.
				if (cursor == 0 || cursor == 1 || cursor == 2) {
					pos += x + 3;
					w = TextUtil.stringWidth("" + (parts[0] < 10 ? "0" + parts[0] : "" + parts[0]));
				}
				if (cursor == 1 || cursor == 2) {
					pos += w + TextUtil.stringWidth(".");
					w = TextUtil.stringWidth("" + (parts[1] < 10 ? "0" + parts[1] : "" + parts[1]));
				}
				if (cursor == 2) {
					pos += w + TextUtil.stringWidth(".");
					w = TextUtil.stringWidth("" + (parts[2] < 10 ? "0" + parts[2] : "" + parts[2]));
				}
				owner.drawCursor(g, pos + w / 2, y + 1, h, 1);
			}
			// Values below 10 get a leading zero, so 5.3.7 shows as 05.03.07. The text is centred
			// vertically on half the height of the image at index 34.
			TextUtil.drawString("" + (parts[0] < 10 ? "0" + parts[0] : "" + parts[0]) + "."
					+ (parts[1] < 10 ? "0" + parts[1] : "" + parts[1]) + "."
					+ (parts[2] < 10 ? "0" + parts[2] : "" + parts[2]), x + 3, y + owner.images[34].getHeight() / 2, Graphics.VCENTER);
		} catch (Exception e) {
		}
		GraphicsState.restore(g);
	}
}
