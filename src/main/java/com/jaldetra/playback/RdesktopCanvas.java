package com.jaldetra.playback;

import java.awt.Canvas;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

/**
 * The screen of a recording: opt.width x opt.height RGB pixels that the drawing orders change
 * through a ROP3 raster operation, clipped by the current bounds. The area changed since the
 * last flush() is repainted then.
 */
public abstract class RdesktopCanvas extends Canvas {

	private static final long serialVersionUID = 1L;

	protected Options opt = null;
	public int width = 0;
	public int height = 0;

	protected BufferedImage backstore = null;
	protected int[] pixels = null;

	protected int clipLeft, clipTop, clipRight, clipBottom;
	protected int dirtyLeft, dirtyTop, dirtyRight = -1, dirtyBottom = -1;

	public RdesktopCanvas(Options opt) {
		this.opt = opt;
		this.width = opt.width;
		this.height = opt.height;
		backstore = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		pixels = ((DataBufferInt) backstore.getRaster().getDataBuffer()).getData();
		setSize(width, height);
		resetClip();
	}

	/**
	 * Repaints an area of the screen on the display.
	 */
	public abstract void repaintArea(int x, int y, int cx, int cy);

	/**
	 * Shows the pointer shape, or hides the pointer with null.
	 */
	public abstract void setPointer(MouseCursor cursor);

	public abstract void movePointer(int x, int y);

	/**
	 * Black screen and no clip.
	 */
	public void reset() {
		Arrays.fill(pixels, 0);
		resetClip();
		repaintArea(0, 0, width, height);
	}

	/**
	 * Bounds are inclusive.
	 */
	public void setClip(int left, int top, int right, int bottom) {
		clipLeft = Math.max(left, 0);
		clipTop = Math.max(top, 0);
		clipRight = Math.min(right, width - 1);
		clipBottom = Math.min(bottom, height - 1);
	}

	public void resetClip() {
		setClip(0, 0, width - 1, height - 1);
	}

	public int getRGB(int x, int y) {
		return pixels[y * width + x];
	}

	/**
	 * A copy of an area; pixels off the screen are black.
	 */
	public int[] getPixels(int x, int y, int cx, int cy) {
		int[] area = new int[Math.max(cx, 0) * Math.max(cy, 0)];
		for (int j = 0; j < cy; j++) {
			for (int i = 0; i < cx; i++) {
				if (x + i >= 0 && x + i < width && y + j >= 0 && y + j < height) {
					area[j * cx + i] = pixels[(y + j) * width + x + i];
				}
			}
		}
		return area;
	}

	/**
	 * Evaluates a ROP3 code from its truth table: bit (P<<2 | S<<1 | D) of rop is the result for
	 * that pattern, source and destination bit.
	 */
	public static int rop3(int rop, int p, int s, int d) {
		int result = 0;
		for (int i = 0; i < 8; i++) {
			if ((rop >> i & 1) != 0) {
				result |= ((i & 4) != 0 ? p : ~p) & ((i & 2) != 0 ? s : ~s) & ((i & 1) != 0 ? d : ~d);
			}
		}
		return result & 0xFFFFFF;
	}

	/**
	 * The ROP3 code of a ROP2 code (1 to 16), whose truth table is rop2 - 1 indexed by P<<1 | D.
	 */
	public static int rop2to3(int rop2) {
		int rop = 0;
		for (int i = 0; i < 8; i++) {
			if (((rop2 - 1) >> ((i >> 1 & 2) | (i & 1)) & 1) != 0) {
				rop |= 1 << i;
			}
		}
		return rop;
	}

	public static int[] solid(int colour) {
		int[] pattern = new int[64];
		Arrays.fill(pattern, colour);
		return pattern;
	}

	/**
	 * Applies rop to the area x, y, cx, cy within the clip. The source, if any, is srcW pixels
	 * wide and read from srcX, srcY; the 8x8 pattern, if any, is aligned to its origin.
	 */
	public void rop(int x, int y, int cx, int cy, int rop, int[] src, int srcW, int srcX, int srcY, int[] pattern,
			int patX, int patY) {
		int left = Math.max(x, clipLeft), top = Math.max(y, clipTop);
		int right = Math.min(x + cx - 1, clipRight), bottom = Math.min(y + cy - 1, clipBottom);
		if (src != null) {
			left = Math.max(left, x - srcX);
			top = Math.max(top, y - srcY);
			right = Math.min(right, x - srcX + srcW - 1);
			bottom = Math.min(bottom, y - srcY + src.length / srcW - 1);
		}
		for (int j = top; j <= bottom; j++) {
			for (int i = left; i <= right; i++) {
				int s = src == null ? 0 : src[(srcY + j - y) * srcW + srcX + i - x];
				int p = pattern == null ? 0 : pattern[((j - patY) & 7) * 8 + ((i - patX) & 7)];
				pixels[j * width + i] = rop3(rop, p, s, pixels[j * width + i]);
			}
		}
		changed(left, top, right, bottom);
	}

	public void fillRect(int x, int y, int cx, int cy, int colour) {
		rop(x, y, cx, cy, 0xF0, null, 0, 0, 0, solid(colour), 0, 0);
	}

	private void point(int x, int y, int colour, int rop) {
		if (x >= clipLeft && x <= clipRight && y >= clipTop && y <= clipBottom) {
			pixels[y * width + x] = rop3(rop, colour, 0, pixels[y * width + x]);
			changed(x, y, x, y);
		}
	}

	/**
	 * A one pixel wide line from start to end, both drawn.
	 */
	public void line(int x1, int y1, int x2, int y2, int colour, int rop) {
		int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
		int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
		int err = dx + dy;
		while (true) {
			point(x1, y1, colour, rop);
			if (x1 == x2 && y1 == y2) {
				break;
			}
			int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x1 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y1 += sy;
			}
		}
	}

	/**
	 * Draws the set bits of a 1 bpp glyph, rows padded to a byte, in colour.
	 */
	public void glyph(int x, int y, int cx, int cy, byte[] data, int colour) {
		int scanline = (cx + 7) / 8;
		for (int j = 0; j < cy; j++) {
			for (int i = 0; i < cx; i++) {
				if ((data[j * scanline + i / 8] & (0x80 >> (i % 8))) != 0) {
					point(x + i, y + j, colour, 0xF0);
				}
			}
		}
	}

	private void changed(int left, int top, int right, int bottom) {
		if (left > right || top > bottom) {
			return;
		}
		if (dirtyRight < dirtyLeft) {
			dirtyLeft = left;
			dirtyTop = top;
			dirtyRight = right;
			dirtyBottom = bottom;
		} else {
			dirtyLeft = Math.min(dirtyLeft, left);
			dirtyTop = Math.min(dirtyTop, top);
			dirtyRight = Math.max(dirtyRight, right);
			dirtyBottom = Math.max(dirtyBottom, bottom);
		}
	}

	/**
	 * Repaints what changed since the last call.
	 */
	public void flush() {
		if (dirtyRight >= dirtyLeft) {
			repaintArea(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft + 1, dirtyBottom - dirtyTop + 1);
			dirtyRight = -1;
			dirtyLeft = 0;
		}
	}
}
