/*
 * A checked exception that carries only a message text.
 */
package com.qualevo.basic;

public class ArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public ArgumentException(String s) {
		super(s);
	}
}
