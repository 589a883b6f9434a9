/*
 * A check box form item: a box image, a focus image when selected and a tick image when checked,
 * followed by wrapped label text. fire flips the checked state while active, and writeTo emits the
 * type byte and a 0 or 1 state byte. The static isChecked and setChecked read and set that state
 * from outside. Heights come from the larger of the image at index 49 and the label's wrapped
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckItem extends FormItem {
	private boolean checked;
	private final ChatClient owner;

	private void applyDefaults() {
		if (width < 0) width = 170;
		if (height < 0) {
			// The text wraps into the width left after the image at index 49 and a 3-pixel gap;
			// for example, width 170 with a 14-pixel image leaves 153.
			height = ChatClient.max(owner.images[49].getHeight(), TextUtil.measureHeight(label, width - owner.images[49].getWidth() - 3, 0));
		}
		type = TYPE_CHECK;
		active = true;
	}

	public CheckItem(ChatClient chatClient) {
		super(chatClient);
		owner = chatClient;
		checked = false;
		applyDefaults();
	}

	public CheckItem(ChatClient chatClient, String lText) {
		super(chatClient);
		owner = chatClient;
		checked = false;
		label = lText;
		applyDefaults();
	}

	public CheckItem(ChatClient chatClient, String text, int w) {
		super(chatClient);
		owner = chatClient;
		checked = false;
		label = text;
		if (w > 0) {
			width = w;
		}
		applyDefaults();
	}

	/**
	 * Reads a 2-byte length and the label bytes and returns 2 + length. Height is recomputed here
	 * because applyDefaults only sets it while it is negative.
	 */
	public final int readFrom(byte[] src, int offset) {
		int n = offset;
		short len = BinaryIo.readShort(src, offset);
		offset += 2;
		label = ChatClient.readString(src, offset, len);
		height = ChatClient.max(owner.images[49].getHeight(), TextUtil.measureHeight(label, width - owner.images[49].getWidth() - 3, 0));
		applyDefaults();
		n = (offset += len) - n;
		return n;
	}

	/**
	 * Writes the type byte and then 1 or 0 for checked; always returns 2.
	 */
	public final int writeTo(byte[] dst, int offset) {
		int n = offset;
		dst[offset] = (byte) type;
		dst[++offset] = (byte) (checked ? 1 : 0);
		n = ++offset - n;
		return n;
	}

	public final void run() {
	}

	public final void fire() {
		if (active) {
			checked = !checked;
		}
	}

	public final void paint(Graphics g, int dx, int dy, int align) {
		try {
			g.setColor(0xFFFFFF);
			g.drawImage(owner.images[48], dx, dy + owner.images[48].getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
			if (selected) {
				g.drawImage(owner.images[49], dx - 1, dy + owner.images[49].getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
			}
			if (checked) {
				g.drawImage(owner.images[50], dx + owner.images[50].getWidth() / 2, dy + owner.images[50].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			int pos = dx + (owner.images[49].getWidth() + 3);
			if (label != null) {
				TextUtil.drawText(label, pos, dy, dx + width - pos, height, 0, align);
			}
		} catch (Exception e) {
		}
	}

	public static boolean isChecked(CheckItem c) {
		return c.checked;
	}

	/**
	 * Returns the value it stores, so the call can be used inside an expression.
	 */
	public static boolean setChecked(CheckItem c, boolean b) {
		c.checked = b;
		return b;
	}
}
