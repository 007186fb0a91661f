/*
 * A checked exception whose message is always the same unsupported-version text.
 */
package com.qualevo.basic;

public class FileFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileFormatException() {
		super("The version of this file is not supported!");
	}
}
