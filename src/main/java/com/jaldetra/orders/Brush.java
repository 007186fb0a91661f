package com.jaldetra.orders;

/**
 * The brush fields of PatBlt, Mem3Blt and GlyphIndex: origin, style (0 solid, 2 hatched, 3 8x8
 * pattern) and the pattern rows; row 0 is the hatch byte, which names the hatch style for a
 * hatched brush.
 */
public class Brush {

	public int xorigin = 0;
	public int yorigin = 0;
	public int style = 0;
	public int[] pattern = new int[8];
}
