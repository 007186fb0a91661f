package com.jaldetra.playback;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that read and write 1, 2 or 4 byte integers and raw byte strings from streams or
 * arrays.
 */
public class RdpCommon {
	/**
	 * 获取字节 8位
	 * 
	 * @param in
	 * @param len
	 * @return
	 * @throws IOException
	 * @throws RplaybackException
	 */
	public static byte[] getbyte(InputStream in, int len) throws IOException,
			RplaybackException {
		if (in == null) {
			return null;
		}
		byte[] ret = new byte[len];
		int tmp = 0;
		for (int i = 0; i < len; i++) {
			tmp = in.read();
			// If the stream ends before len bytes are read, this throws and the bytes already read
			// are dropped.
			if (tmp == -1) {
				throw new RplaybackException("File Eof!");
			}
			ret[i] = (byte) (tmp & 0x000000ff);
		}
		return ret;
	}

	/**
	 * 获取字符串 8位
	 * 
	 * @param in
	 * @param len
	 * @return
	 * @throws IOException
	 * @throws RplaybackException
	 */
	public static String getString(InputStream in, int len) throws IOException,
			RplaybackException {
		byte[] buf = getbyte(in, len);
		// Bytes are decoded with the platform default charset.
		return new String(buf);
	}

	/**
	 * 获取int型 小端序
	 * 
	 * @param in
	 * @param len
	 * @return
	 * @throws IOException
	 * @throws RplaybackException
	 */
	public static int getLittleEndianint(InputStream in, int len)
			throws IOException, RplaybackException {
		int[] values = new int[len];
		if (in == null) {
			return -1;
		}
		/* Integer只能为 32 16 8 */
		if (len != 1 && len != 2 && len != 4) {
			// Other widths return -1 before anything is read from the stream.
			return -1;
		}
		int ret = 0x00000000;
		for (int i = 0; i < len; i++) {
			values[i] = in.read();
			if (values[i] == -1) {
				throw new RplaybackException("File Eof!");
			}
			// The first byte read is the least significant, so 0x34 then 0x12 gives 0x1234. With
			// len 4 a high top byte gives a negative int.
			ret |= values[i] << (i * 8);
		}
		return ret;
	}

	/**
	 * 获取int型 大端序
	 * 
	 * @param in
	 * @param len
	 * @return
	 * @throws IOException
	 * @throws RplaybackException
	 */
	public static int getBigEndianint(InputStream in, int len)
			throws IOException, RplaybackException {
		int[] values = new int[len];
		if (in == null) {
			return -1;
		}
		/* Integer只能为 32 16 8 */
		if (len != 1 && len != 2 && len != 4) {
			return -1;
		}
		int ret = 0x00000000;
		for (int i = 0; i < len; i++) {
			values[i] = in.read();
			if (values[i] == -1) {
				throw new RplaybackException("File Eof!");
			}
			// The first byte read is the most significant, so 0x12 then 0x34 gives 0x1234.
			ret = (ret << 8) | values[i];
		}
		return ret;
	}

	/**
	 * 获取int型 小端序
	 * 
	 * @param buf
	 * @param offset
	 * @param len
	 * @return
	 */
	public static int getLittleEndianint(byte[] buf, int offset, int len) {
		int ret = 0x00000000;
		int[] values = new int[len];
		if (buf == null) {
			return -1;
		}
		/* Integer只能为 32 16 8 */
		if (len != 1 && len != 2 && len != 4) {
			return -1;
		}
		/* 判断数组越界 */
		if (offset + len > buf.length) {
			// An out-of-range offset plus len returns -1 rather than throwing.
			return -1;
		}
		for (int i = 0; i < len; i++) {
			values[i] = buf[offset + i];
			// The mask undoes byte sign extension. Without it, 0x80 would be read as -128 and set
			// every upper bit of ret.
			values[i] &= 0xff;
			ret |= values[i] << (i * 8);
		}
		return ret;
	}

	/**
	 * 获取int型 大端序
	 * 
	 * @param buf
	 * @param offset
	 * @param len
	 * @return
	 */
	public static int getBigEndianint(byte[] buf, int offset, int len) {
		int ret = 0x00000000;
		int[] values = new int[len];
		if (buf == null) {
			return -1;
		}
		/* Integer只能为 32 16 8 */
		if (len != 1 && len != 2 && len != 4) {
			return -1;
		}
		/* 判断数组越界 */
		if (offset + len > buf.length) {
			return -1;
		}
		for (int i = 0; i < len; i++) {
			values[i] = buf[offset + i];
			values[i] &= 0xff;
			ret = (ret << 8) | values[i];
		}
		return ret;
	}

	/**
	 * 设置int型 大端序
	 * 
	 * @param buf
	 * @param offset
	 * @param value
	 * @param len
	 * @return
	 */
	public static int setBigEndianint(byte[] buf, int offset, int value, int len) {
		/* Integer只能为 32 16 8 */
		if (len != 1 && len != 2 && len != 4) {
			return -1;
		}
		if (buf == null) {
			return -1;
		}
		/* 判断数组越界 */
		if (offset + len > buf.length) {
			return -1;
		}
		for (int i = 0; i < len; i++) {
			// Only the low len bytes are written, most significant first. Value 0x1234 with len 2
			// stores 0x12, 0x34.
			buf[offset + i] = (byte) ((value >> (8 * (len - i - 1))) & 0xff);
		}
		return value;
	}

	/**
	 * 设置int型 小端序
	 * 
	 * @param buf
	 * @param offset
	 * @param value
	 * @param len
	 * @return
	 */
	public static int setLittleEndianint(byte[] buf, int offset, int value,
			int len) {
		/* Integer只能为 32 16 8 */
		if (len != 1 && len != 2 && len != 4) {
			return -1;
		}
		if (buf == null) {
			return -1;
		}
		/* 判断数组越界 */
		if (offset + len > buf.length) {
			return -1;
		}
		for (int i = 0; i < len; i++) {
			// Only the low len bytes are written, least significant first. Value 0x1234 with len 2
			// stores 0x34, 0x12.
			buf[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
		}
		return value;
	}

	/**
	 * 设置字符串
	 * 
	 * @param buf
	 * @param offset
	 * @param value
	 * @return
	 */
	public static int setString(byte[] buf, int offset, String value) {
		if (buf == null) {
			return -1;
		}
		byte[] bytes = value.getBytes();
		/* 判断数组越界 */
		if (offset + bytes.length > buf.length) {
			return -1;
		}
		System.arraycopy(bytes, 0, buf, offset, bytes.length);
		return bytes.length;
	}
}
