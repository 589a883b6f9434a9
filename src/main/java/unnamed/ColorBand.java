/*
 * Builds a gradient colour table and paints it as a moving trail of small squares inside a w by h
 * clipped box. One trail runs along the bottom edge and turns up the right edge; the other climbs
 * the left edge and turns along the top. advance moves the head one step along the longer side,
 * scales the other offset in proportion and wraps to zero past limit. paint reads those offsets.
 */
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

	public ColorBand(ChatClient chatClient, int w, int h, int fromColor, int toColor, int colorCount, int limit, boolean b) {
		pixelSize = 1;
		maxX = w - 1;
		maxY = h - 1;
		colors = new int[colorCount];
		// interpolates each channel from fromColor to toColor in colorCount steps
		for (int i = 0; i < colorCount; i++) {
			// Each colour is built channel by channel, stepping i/colorCount of the way from
			// fromColor towards toColor, so the last entry stops one step short of toColor;
			// colorCount must be positive.
			colors[i] = ((fromColor >> 8) & 255 << 16) + ((i * (((toColor >> 8) & 0xFF << 16) - ((fromColor >> 8) & 255 << 16))) / colorCount);
			colors[i] = colors[i] << 8 & 0xFF000000;
			colors[i] |= ((fromColor & 255 << 16) + i * ((toColor & 255 << 16) - (fromColor & 255 << 16)) / colorCount) & 0xFF0000;
			colors[i] |= ((fromColor & 255 << 8) + i * ((toColor & 255 << 8) - (fromColor & 255 << 8)) / colorCount) & 0xFF00;
			colors[i] |= ((fromColor & 255) + i * ((toColor & 255) - (fromColor & 255)) / colorCount) & 0xFF;
		}

		offsetX = 0;
		offsetY = 0;
		this.limit = limit;
	}

	/**
	 * For example, with w 100, h 50 and limit 150, offsetX runs from 0 to 150 and offsetY =
	 * offsetX / 2, so at 60 the pair is (60, 30); at 151 both fall back to 0.
	 */
	public final void advance(int w, int h) {
		if (w > h) {
			offsetX++;
			if (offsetX > limit) {
				offsetX = 0;
			}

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
		// The clip set next is undone by the matching restore at the end.
		GraphicsState.save(graphics);
		graphics.setClip(x, y, maxX + 1, maxY + 1);

		// Entry i is drawn i pixels behind the head, so colors[0] leads the trail. Points past the
		// bottom edge turn up the right edge, and points past the left edge turn along the top.
		for (int i = 0; i < colors.length; i++) {
			graphics.setColor(colors[i]);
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
