package com.jaldetra.orders;

/**
 * Last field values of the OpaqueRect primary order (0x0A); the colour is kept as its three bytes, red (or palette index) lowest.
 */
public class OpaqueRectOrder implements Order {

	public int x = 0;
	public int y = 0;
	public int cx = 0;
	public int cy = 0;
	public int colour = 0;
}
