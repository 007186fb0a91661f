package com.jaldetra.orders;

/**
 * Last field values of the LineTo primary order (0x09).
 */
public class LineToOrder implements Order {

	public int mixmode = 0;
	public int startx = 0;
	public int starty = 0;
	public int endx = 0;
	public int endy = 0;
	public int bgcolour = 0;
	public int opcode = 0;
	public int penstyle = 0;
	public int penwidth = 0;
	public int pencolour = 0;
}
