/*
 * A form item that shows a label above an image, or a placeholder frame when no image is loaded,
 * and adds a white frame when selected. Its size follows the image once one is set, otherwise 30
 * by 30. readFrom decodes an image from a length-prefixed byte block. There is no key handling,
 * and only the type is written out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends FormItem {
	private Image image;

	private void applyDefaults() {
		if (width < 0) width = 30;
		if (height < 0) height = 30;
		updateTextSize();
		type = TYPE_IMAGE;
		active = true;
	}

	public ImageItem(ChatClient chatClient, String text) {
		super(chatClient);
		image = null;
		label = text;
		applyDefaults();
	}

	public ImageItem(ChatClient chatClient, String text, Image img) {
		super(chatClient);
		label = text;
		image = img;
		if (img != null) {
			width = img.getWidth();
			height = img.getHeight();
		}
		applyDefaults();
	}

	/**
	 * A block that fails to decode is still skipped by its length, so the next item starts at the
	 * right offset; either way it returns 2 + length.
	 */
	public final int readFrom(byte[] src, int offset) {
		int n = offset;
		short len = BinaryIo.readShort(src, offset);
		offset += 2;
		try {
			image = Image.createImage(src, offset, len);
			offset += len;
			width = image.getWidth();
			height = image.getHeight();
		} catch (Exception e) {
			offset += len;
		}
		applyDefaults();
		n = offset - n;
		return n;
	}

	public final int writeTo(byte[] dst, int offset) {
		int n = offset;
		dst[offset] = (byte) (type & 15);
		n = ++offset - n;
		return n;
	}

	public final void paint(Graphics g, int dx, int dy, int align) {
		try {
			int x = dx;
			int y = dy;
			// The anchor bits in align shift the top-left corner; for example, HCENTER with width
			// 30 moves x 15 pixels left.
			if ((align & Graphics.RIGHT) != 0) {
				x -= width;
			} else if ((align & Graphics.HCENTER) != 0) {
				x -= width / 2;
			}
			if ((align & Graphics.BOTTOM) != 0) {
				y -= height;
			} else if ((align & Graphics.VCENTER) != 0) {
				y -= height / 2;
			}
			TextUtil.drawText(label, x, y, width, textHeight, 0, align);
			y += textHeight;
			if (image != null) {
				g.drawImage(image, x, y, 0);
			} else {
				ChatClient.drawFrame(g, 0xFFDD88, x, dy, width - 1, height - 1);
			}
			if (selected) {
				ChatClient.drawFrame(g, 0xFFFFFF, x - 1, dy - 1, width + 1, height + 1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike the constructors, this does not rerun the defaults, so a null image keeps the
	 * previous size.
	 */
	public final void setImage(Image img) {
		image = img;
		if (img != null) {
			width = img.getWidth();
			height = img.getHeight();
		}
	}

	public final void run() {
	}

	public final void fire() {
	}
}
