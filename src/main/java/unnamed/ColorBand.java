package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBand {

	public int offsetX;
	public int offsetY;
	public int maxX;
	public int maxY;
	public int pixelSize;
	public int limit;
	public int[] colors;

	public ColorBand(ChatClient mainMIDlet, int w, int h, int dw, int dh, int sizeColor, int speed, boolean b) {
		pixelSize = 1;
		maxX = w - 1;
		maxY = h - 1;
		colors = new int[sizeColor];
		// interpolates each channel from colour dw to colour dh in sizeColor steps
		for (int i = 0; i < sizeColor; i++) {
			// Each colour is built channel by channel, stepping i/sizeColor of the way from dw
			// towards dh, so the last entry stops one step short of dh; sizeColor must be
			// positive.
			colors[i] = ((dw >> 8) & 255 << 16) + ((i * (((dh >> 8) & 0xFF << 16) - ((dw >> 8) & 255 << 16))) / sizeColor);
			colors[i] = colors[i] << 8 & 0xFF000000;
			colors[i] |= ((dw & 255 << 16) + i * ((dh & 255 << 16) - (dw & 255 << 16)) / sizeColor) & 0xFF0000;
			colors[i] |= ((dw & 255 << 8) + i * ((dh & 255 << 8) - (dw & 255 << 8)) / sizeColor) & 0xFF00;
			colors[i] |= ((dw & 255) + i * ((dh & 255) - (dw & 255)) / sizeColor) & 0xFF;
		}

		offsetX = 0;
		offsetY = 0;
		this.limit = speed;
	}

	public final void advance(int w, int h) {
		if (w > h) {
			offsetX++;
			if (offsetX > limit) {
				offsetX = 0;
			}

			// Keeps the offsets in the item's aspect ratio, e.g. w=100, h=20, offsetX=50 gives
			// offsetY=10; the wrap to 0 past limit makes the band cycle.
			offsetY = offsetX * h / w;
		} else {
			offsetY++;
			if (offsetY > limit) {
				offsetY = 0;
			}

			offsetX = offsetY * w / h;
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		GraphicsState.save(graphics);
		graphics.setClip(x, y, maxX + 1, maxY + 1);

		for (int i = 0; i < colors.length; i++) {
			graphics.setColor(colors[i]);
			// Each colour is drawn as one pixel trailing the offset along the bottom and left
			// edges, moving on to the right and top edges once it passes the corner.
			if (offsetX - i <= maxX) {
				graphics.fillRect(x + offsetX - i, y + maxY, pixelSize, pixelSize);
			} else {
				graphics.fillRect(x + maxX, y + maxY - offsetX + i + maxX, pixelSize, pixelSize);
			}

			if (offsetY - i <= maxY) {
				graphics.fillRect(x, y + maxY - offsetY + i, pixelSize, pixelSize);
			} else {
				graphics.fillRect(x + offsetY - i - maxY, y, pixelSize, pixelSize);
			}
		}

		GraphicsState.restore(graphics);
	}
}
