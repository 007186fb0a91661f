package com.qualevo.basic;

public class IntegerUtil {

	/**
	 * A JSON value, number or numeric string, as an int.
	 */
	public static int objectToInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(String.valueOf(value).trim());
	}
}
