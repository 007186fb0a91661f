package com.jaldetra.orders;

/**
 * Last field values of the DstBlt primary order (0x00).
 */
public class DstBltOrder implements Order {

	public int x = 0;
	public int y = 0;
	public int cx = 0;
	public int cy = 0;
	public int opcode = 0;
}
