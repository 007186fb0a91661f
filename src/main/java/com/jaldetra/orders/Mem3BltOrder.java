package com.jaldetra.orders;

/**
 * Last field values of the Mem3Blt primary order (0x0E): a MemBlt with a brush.
 */
public class Mem3BltOrder extends MemBltOrder {

	public int bgcolour = 0;
	public int fgcolour = 0;
	public Brush brush = new Brush();
}
