package com.jaldetra.orders;

/**
 * Last field values of the Polyline primary order (0x16); data is the coded delta list.
 */
public class PolylineOrder implements Order {

	public int x = 0;
	public int y = 0;
	public int opcode = 0;
	public int brushcache = 0;
	public int pencolour = 0;
	public int lines = 0;
	public byte[] data = new byte[0];
}
