/*
 * A numeric spinner: a framed box showing value, with the label wrapped to its right. fire starts
 * editing while active; run then raises value by step on up and lowers it on down, clamped to min
 * and max, until fire or back ends editing. readFrom loads the label, step, range and initial
 * value. writeTo returns the current value as a 2-byte number after the masked type byte.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ValueItem extends FormItem {
	public int value;
	private int step;
	private int min;
	private int max;
	private final ChatClient owner;

	private void applyDefaults() {
		if (width < 0) width = 88;
		if (height < 0) {
			// The label wraps beside a box one and a half images wide plus a 3-pixel gap, and the
			// image at index 49 sets the minimum height.
			height = ChatClient.max(owner.images[49].getHeight(), TextUtil.measureHeight(label, width - 3 * owner.images[49].getWidth() / 2 - 3, 0));
		}
		// The one-argument constructor ends with these bounds and value: 0 to 100, value 20.
		step = 1;
		min = 0;
		max = 100;
		value = 20;
		type = TYPE_VALUE;
		active = true;
	}

	public ValueItem(ChatClient chatClient) {
		super(chatClient);
		owner = chatClient;
		applyDefaults();
	}

	/**
	 * Defaults run first and are then overwritten, so step, range and value come only from the
	 * arguments. Height here is the label's measured height alone.
	 */
	public ValueItem(ChatClient chatClient, String text, int w, int st, int mi, int ma, int val) {
		super(chatClient);
		owner = chatClient;
		applyDefaults();
		label = text;
		step = st;
		min = mi;
		max = ma;
		value = val;
		if (w > 0) {
			width = w;
		} else {
			// For example, a 24-pixel image at index 48 gives 170 - 24 - 10 = 136.
			width = 170 - owner.images[48].getWidth() - 10;
		}
		height = TextUtil.measureHeight(text, width - 3 * owner.images[49].getWidth() / 2 - 3, 0);
	}

	/**
	 * The layout is a 2-byte label length, the label, a 1-byte step, and then 2-byte min, max and
	 * value; it returns 2 + length + 7.
	 */
	public final int readFrom(byte[] src, int offset) {
		int n = offset;
		short len = BinaryIo.readShort(src, offset);
		offset += 2;
		label = ChatClient.readString(src, offset, len);
		if (width < 0) {
			width = 170;
		}
		if (height < 0) {
			height = ChatClient.max(owner.images[49].getHeight(), TextUtil.measureHeight(label, width, 0));
		}
		step = src[offset += len];
		min = BinaryIo.readShort(src, ++offset);
		max = BinaryIo.readShort(src, offset += 2);
		value = BinaryIo.readShort(src, offset += 2);
		// Height is recomputed with the narrower text width, replacing any value set just above.
		height = ChatClient.max(owner.images[49].getHeight(), TextUtil.measureHeight(label, width - 3 * owner.images[49].getWidth() / 2 - 3, 0));
		n = (offset += 2) - n;
		return n;
	}

	public final int writeTo(byte[] dst, int offset) {
		int n = offset;
		dst[offset] = (byte) (type & 15);
		BinaryIo.writeShort(dst, ++offset, value);
		n = (offset += 2) - n;
		return n;
	}

	public final void run() {
		try {
			if (running) {
				if (ChatClient.keyUp) {
					ChatClient.keyUp = false;
					increment();
				}
				if (ChatClient.keyDown) {
					ChatClient.keyDown = false;
					decrement();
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
			int w = owner.images[48].getWidth();
			// When the text of max is wider than the image minus 4, the box widens to fit it, so it
			// keeps its size as the value changes.
			int valueWidth = TextUtil.stringWidth("" + max) > w - 4 ? TextUtil.stringWidth("" + max) - w + 4 + w / 3 : w / 3;
			int h = owner.images[48].getHeight();
			// The box has a third of the image width on each side of the value area. For example,
			// with w 24 and "100" 20 pixels wide, 20 > 20 is false, so valueWidth is 8 and the box
			// is 24 wide.
			ChatClient.drawImageFrame(g, owner.images[48], x, y, valueWidth + 2 * w / 3, h, w / 3, w / 3, w / 3, 0);
			if (selected) {
				ChatClient.drawImageFrame(g, owner.images[49], x - 1, y, valueWidth + 2 * w / 3 + 2, h + 2, w / 3, w / 3 + 2, w / 3, 0);
			}
			if (running) {
				owner.drawCursor(g, x + w / 3 + valueWidth / 2, y + 1, h, 1);
			}
			TextUtil.drawString("" + value, x + w / 3 + valueWidth / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
			// The label starts after the box, the 2 pixels of selection frame and a 3-pixel gap,
			// and wraps into what remains of width.
			x += valueWidth + 2 * w / 3 + 2 + 3;
			if (label != null) {
				TextUtil.drawText(label, x, y, dx + width - x, height, 0, 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clamps rather than wraps; value 98 with step 5 and max 100 gives 100.
	 */
	private void increment() {
		value += step;
		if (value > max) {
			value = max;
		}
	}

	private void decrement() {
		value -= step;
		if (value < min) {
			value = min;
		}
	}
}
