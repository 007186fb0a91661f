package com.jaldetra.orders;

/**
 * Last field values of the ScrBlt primary order (0x02).
 */
public class ScrBltOrder implements Order {

	public int x = 0;
	public int y = 0;
	public int cx = 0;
	public int cy = 0;
	public int opcode = 0;
	public int srcx = 0;
	public int srcy = 0;
}
