/*
 * Keeps the pointer out of the screen image. paint draws the backstore first and then the pointer
 * image, offset by its hotspot. Changing or moving the pointer therefore repaints only the area it
 * leaves and the area it enters. setPointer converts a cursor's pixel and mask arrays into an ARGB
 * image once, so painting does no per-pixel work.
 */
package com.jaldetra.playback;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Shows the screen in AWT and draws the pointer on top of it, not into it.
 */
public class RdesktopCanvas_Localised extends RdesktopCanvas {

	private static final long serialVersionUID = 1L;

	/**
	 * pointer and pointerImage are set together in setPointer, so pointerImage is non-null
	 * whenever pointer is, and paint can read the hotspot safely.
	 */
	protected MouseCursor pointer = null;
	protected BufferedImage pointerImage = null;
	protected int pointerX = 0;
	protected int pointerY = 0;

	public RdesktopCanvas_Localised(Options opt) {
		super(opt);
		setPointer(Rdp.defaultPointer());
	}

	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}

	/**
	 * Painting straight away skips the background clear that AWT's default update does first.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public synchronized void paint(Graphics g) {
		g.drawImage(backstore, 0, 0, null);
		if (pointerImage != null) {
			g.drawImage(pointerImage, pointerX - pointer.getPointx(), pointerY - pointer.getPointy(), null);
		}
	}

	public void repaintArea(int x, int y, int cx, int cy) {
		repaint(x, y, cx, cy);
	}

	private void repaintPointer() {
		if (pointer != null) {
			repaint(pointerX - pointer.getPointx(), pointerY - pointer.getPointy(), pointer.getWidth(), pointer.getHeight());
		}
	}

	/**
	 * Mask bit 0: the pixel's colour; mask bit 1: transparent, or black where the pixel inverts
	 * the screen.
	 */
	public synchronized void setPointer(MouseCursor cursor) {
		// The old pointer's area is queued for repaint before the pointer is replaced, so it does
		// not stay on screen.
		repaintPointer();
		pointer = cursor;
		pointerImage = null;
		if (cursor != null) {
			pointerImage = new BufferedImage(cursor.getWidth(), cursor.getHeight(), BufferedImage.TYPE_INT_ARGB);
			int[] pixels = cursor.getCursor();
			int[] mask = cursor.getCurmask();
			for (int i = 0; i < pixels.length; i++) {
				// Mask 0 with pixel 0x123456 gives opaque 0xFF123456. Mask 1 with pixel 0 gives 0,
				// which is fully transparent. Mask 1 with any non-zero pixel gives opaque black.
				int argb = mask[i] == 0 ? 0xFF000000 | pixels[i] : (pixels[i] != 0 ? 0xFF000000 : 0);
				// The arrays are row-major from the top. With width 11, i = 23 lands at (1, 2).
				pointerImage.setRGB(i % cursor.getWidth(), i / cursor.getWidth(), argb);
			}
		}
		repaintPointer();
	}

	public synchronized void movePointer(int x, int y) {
		repaintPointer();
		pointerX = x;
		pointerY = y;
		repaintPointer();
	}
}
