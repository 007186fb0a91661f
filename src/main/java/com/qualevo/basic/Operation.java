package com.qualevo.basic;

/**
 * One recorded command and its time in milliseconds.
 */
public class Operation {

	public long Millisecond = 0;
	public String Cmd = null;

	public Operation(long millisecond, String cmd) {
		this.Millisecond = millisecond;
		this.Cmd = cmd;
	}
}
