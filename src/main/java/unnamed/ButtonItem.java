/*
 * A pressable form item that either shows centred, underlined text or, when selected, shows an
 * icon with the owner's image at index 20 drawn to its left. When fired, it passes a command code
 * to the owning ChatClient. Each constructor sets the label or icon, the size and the alignment,
 * and then applyDefaults fills in any size still negative and marks the item as an active button.
 * readFrom decodes a label and an optional subtitle, and the subtitle switches the command code
 * from 60 to 61; fire then hands the subtitle to ChatClient.setCommandParameter before calling
 * handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonItem extends FormItem {
	public int kind;
	public String subtitle;
	public Image icon;
	private final ChatClient owner;

	/**
	 * Only sizes still negative get the 88 by 20 fallback, so sizes given by a constructor or
	 * measured from text are kept.
	 */
	private void applyDefaults() {
		if (width < 0) width = 88;
		if (height < 0) height = 20;
		type = TYPE_BUTTON;
		active = true;
	}

	public ButtonItem(ChatClient chatClient, String text, int callBack) {
		super(chatClient);
		owner = chatClient;
		icon = null;
		label = text;
		align = FormItem.ALIGN_CENTER;
		width = TextUtil.stringWidth(text);
		height = TextUtil.fontHeight();
		kind = callBack;
		applyDefaults();
	}

	public ButtonItem(ChatClient chatClient, String lText, int callBack, int w, int h) {
		super(chatClient);
		owner = chatClient;
		icon = null;
		label = lText;
		width = w;
		height = h;
		align = FormItem.ALIGN_DEFAULT;
		kind = callBack;
		applyDefaults();
	}

	public ButtonItem(ChatClient chatClient, Image sImg, Image lImg, int callBack, int w, int h) {
		super(chatClient);
		owner = chatClient;
		icon = sImg;
		width = w;
		height = h;
		align = FormItem.ALIGN_RIGHT;
		kind = callBack;
		applyDefaults();
	}

	/**
	 * The layout is a 2-byte length, that many label bytes and a flag byte; if the flag is 1, a
	 * second 2-byte length and the subtitle follow. It returns the bytes consumed: a 4-byte label
	 * with flag 0 gives 2 + 4 + 1 = 7.
	 */
	public final int readFrom(byte[] src, int offset) {
		int n = offset;
		short len = BinaryIo.readShort(src, offset);
		offset += 2;
		label = ChatClient.readString(src, offset, len);
		if (src[offset += len] == 1) {
			len = BinaryIo.readShort(src, ++offset);
			subtitle = ChatClient.readString(src, offset += 2, len);
			kind = 61;
			offset += len;
		} else {
			++offset;
			kind = 60;
		}
		// A null or empty label keeps the width the item already had.
		if (label != null && label.compareTo("") != 0) {
			width = TextUtil.stringWidth(label);
		}
		applyDefaults();
		n = offset - n;
		return n;
	}

	/**
	 * Only the low four bits of the type are written, as a single byte.
	 */
	public final int writeTo(byte[] dst, int offset) {
		dst[offset] = (byte) (type & 15);
		return 1;
	}

	public final void run() {
	}

	public final void fire() {
		if (active) {
			if (kind == 61) {
				ChatClient.setCommandParameter(subtitle);
			}
			owner.handleCommand(kind);
		}
	}

	/**
	 * A selected centred button draws its label again one pixel lower, with the underline pair
	 * also shifted down one pixel.
	 */
	public final void paint(Graphics g, int dx, int dy, int align) {
		try {
			g.setColor(0xFFFFFF);
			switch (this.align) {
				case FormItem.ALIGN_CENTER:
					if (label != null) {
						int l = TextUtil.stringWidth(label);
						TextUtil.drawString(label, dx + (width - l) / 2, dy + (height - TextUtil.fontHeight()) / 2, 0);
						g.setColor(0xFFFFFF);
						g.fillRect(dx + (width - l) / 2, dy + height, l + 1, 1);
						g.setColor(0);
						g.fillRect(dx + (width - l) / 2, dy + height + 1, l + 1, 1);
						if (selected) {
							TextUtil.drawString(label, dx + (width - l) / 2, dy + 1 + (height - TextUtil.fontHeight()) / 2, 0);
							g.setColor(0xFFFFFF);
							g.fillRect(dx + (width - l) / 2, dy + height + 1, l + 1, 1);
							g.setColor(0);
							g.fillRect(dx + (width - l) / 2, dy + height + 2, l + 1, 1);
						}
					}
					break;

				case FormItem.ALIGN_RIGHT:
					// Only a selected button with an icon draws here; the image at index 20 is
					// right-aligned width pixels left of dx, and a 2-pixel bar runs from there to
					// just past dx.
					if (selected && icon != null) {
						g.drawImage(icon, dx, dy, 0);
						if (owner.images[20] != null) {
							g.drawImage(owner.images[20], dx - width, dy + icon.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
							g.fillRect(dx - width - 2, dy + icon.getHeight() / 2 - 1, width + 3, 2);
						}
						break;
					}
			}
		} catch (Exception e) {
		}
	}
}
