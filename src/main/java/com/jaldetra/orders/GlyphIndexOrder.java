package com.jaldetra.orders;

/**
 * Last field values of the GlyphIndex primary order (0x1B); bgcolour is the text colour, fgcolour the opaque rectangle's, and the rectangles are exclusive at right and bottom.
 */
public class GlyphIndexOrder implements Order {

	public int cacheid = 0;
	public int flags = 0;
	public int charinc = 0;
	public int opredundant = 0;
	public int bgcolour = 0;
	public int fgcolour = 0;
	public int bkleft = 0;
	public int bktop = 0;
	public int bkright = 0;
	public int bkbottom = 0;
	public int opleft = 0;
	public int optop = 0;
	public int opright = 0;
	public int opbottom = 0;
	public Brush brush = new Brush();
	public int x = 0;
	public int y = 0;
	public byte[] data = new byte[0];
}
