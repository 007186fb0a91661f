package com.jaldetra.playback;

/**
 * RdpPacket over a byte array. The getters and setters without a position work at the current
 * position and move it on; those with a position leave it alone. Reading past the array throws
 * ArrayIndexOutOfBoundsException.
 */
public class RdpPacket_Localised extends RdpPacket {

	private byte[] bb = null;

	private int position = 0;

	public RdpPacket_Localised(int capacity) {
		this(new byte[capacity]);
	}

	public RdpPacket_Localised(byte[] data) {
		bb = data;
		markEnd(data.length);
	}

	private int get(int position, int len, boolean little) {
		if (position < 0 || position + len > bb.length) {
			throw new ArrayIndexOutOfBoundsException("Read past the end of the packet!");
		}
		return little ? RdpCommon.getLittleEndianint(bb, position, len) : RdpCommon.getBigEndianint(bb, position, len);
	}

	private int next(int len, boolean little) {
		int value = get(position, len, little);
		position += len;
		return value;
	}

	private void set(int position, int value, int len, boolean little) {
		if (position < 0 || position + len > bb.length) {
			throw new ArrayIndexOutOfBoundsException("Write past the end of the packet!");
		}
		if (little) {
			RdpCommon.setLittleEndianint(bb, position, value, len);
		} else {
			RdpCommon.setBigEndianint(bb, position, value, len);
		}
	}

	private void put(int value, int len, boolean little) {
		set(position, value, len, little);
		position += len;
	}

	public int get8() {
		return next(1, true);
	}

	public int get8(int position) {
		return get(position, 1, true);
	}

	public void set8(int value) {
		put(value, 1, true);
	}

	public void set8(int position, int value) {
		set(position, value, 1, true);
	}

	public int getLittleEndian16() {
		return next(2, true);
	}

	public int getLittleEndian16(int position) {
		return get(position, 2, true);
	}

	public void setLittleEndian16(int value) {
		put(value, 2, true);
	}

	public void setLittleEndian16(int position, int value) {
		set(position, value, 2, true);
	}

	public int getBigEndian16() {
		return next(2, false);
	}

	public int getBigEndian16(int position) {
		return get(position, 2, false);
	}

	public void setBigEndian16(int value) {
		put(value, 2, false);
	}

	public void setBigEndian16(int position, int value) {
		set(position, value, 2, false);
	}

	public int getLittleEndian32() {
		return next(4, true);
	}

	public int getLittleEndian32(int position) {
		return get(position, 4, true);
	}

	public void setLittleEndian32(int value) {
		put(value, 4, true);
	}

	public void setLittleEndian32(int position, int value) {
		set(position, value, 4, true);
	}

	public int getBigEndian32() {
		return next(4, false);
	}

	public int getBigEndian32(int position) {
		return get(position, 4, false);
	}

	public void setBigEndian32(int value) {
		put(value, 4, false);
	}

	public void setBigEndian32(int position, int value) {
		set(position, value, 4, false);
	}

	/**
	 * Copies length bytes from this packet at position into buf at offset.
	 */
	public void copyToByteArray(byte[] buf, int offset, int position, int length) {
		System.arraycopy(bb, position, buf, offset, length);
	}

	/**
	 * Copies length bytes from buf at offset into this packet at position.
	 */
	public void copyFromByteArray(byte[] buf, int offset, int position, int length) {
		System.arraycopy(buf, offset, bb, position, length);
	}

	/**
	 * Copies length bytes from this packet at position into packet at offset.
	 */
	public void copyToPacket(RdpPacket_Localised packet, int offset, int position, int length) {
		packet.copyFromByteArray(bb, position, offset, length);
	}

	/**
	 * Copies length bytes from packet at offset into this packet at position.
	 */
	public void copyFromPacket(RdpPacket_Localised packet, int offset, int position, int length) {
		packet.copyToByteArray(bb, position, offset, length);
	}

	public int size() {
		return bb.length;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		if (position < 0 || position > bb.length) {
			throw new ArrayIndexOutOfBoundsException("Position past the end of the packet!");
		}
		this.position = position;
	}

	public void incrementPosition(int increment) {
		setPosition(position + increment);
	}

	public int capacity() {
		return bb.length;
	}
}
