package com.jaldetra.orders;

/**
 * Last field values of the PatBlt primary order (0x01).
 */
public class PatBltOrder implements Order {

	public int x = 0;
	public int y = 0;
	public int cx = 0;
	public int cy = 0;
	public int opcode = 0;
	public int bgcolour = 0;
	public int fgcolour = 0;
	public Brush brush = new Brush();
}
