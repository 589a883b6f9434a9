/*
 * A horizontal divider item, 88 by 4 unless set otherwise, drawn by the owner's drawSeparator with
 * the label centred vertically on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends FormItem {
	private final ChatClient owner;

	private void applyDefaults() {
		if (width < 0) width = 88;
		if (height < 0) height = 4;
		type = TYPE_SEPARATOR;
	}

	public SeparatorItem(ChatClient chatClient) {
		super(chatClient);
		owner = chatClient;
		applyDefaults();
	}

	/**
	 * Reads no bytes and returns 0; it only forces the width to 170.
	 */
	public final int readFrom(byte[] src, int offset) {
		width = 170;
		return 0;
	}

	public final int writeTo(byte[] dst, int offset) {
		int n = offset;
		dst[offset] = (byte) (type & 15);
		n = ++offset - n;
		return n;
	}

	public final void run() {
	}

	public final void fire() {
	}

	public final void paint(Graphics g, int dx, int dy, int align) {
		try {
			owner.drawSeparator(g, dx, dy, width, align);
			TextUtil.drawString(label, dx, dy + height / 2, align | Graphics.VCENTER);
		} catch (Exception e) {
		}
	}
}
