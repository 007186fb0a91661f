/*
 * Checked exception carrying an optional message and no other data.
 */
package com.jaldetra.playback;

public class OrderException extends Exception {

	public OrderException() {
		super();
	}

	public OrderException(String s) {
		super(s);
	}
}
