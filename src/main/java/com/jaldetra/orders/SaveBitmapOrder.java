package com.jaldetra.orders;

/**
 * Last field values of the SaveBitmap primary order (0x0B); the rectangle is inclusive.
 */
public class SaveBitmapOrder implements Order {

	public int offset = 0;
	public int left = 0;
	public int top = 0;
	public int right = 0;
	public int bottom = 0;
	public int action = 0;
}
