package com.jaldetra.orders;

/**
 * Last field values of the MemBlt primary order (0x0D); the high byte of cacheid names the colour table.
 */
public class MemBltOrder implements Order {

	public int cacheid = 0;
	public int x = 0;
	public int y = 0;
	public int cx = 0;
	public int cy = 0;
	public int opcode = 0;
	public int srcx = 0;
	public int srcy = 0;
	public int cacheidx = 0;
}
