package com.qualevo.basic;

/**
 * Thrown when the data ends in the middle of a record.
 */
public class EndException extends Exception {

	private static final long serialVersionUID = 1L;

	public EndException(String s) {
		super(s);
	}
}
