/*
 * Subclasses supply the byte buffer with a cursor, and this base class keeps the layer bookkeeping
 * on top of it. pushLayer records where a header starts and then moves the cursor past it, so each
 * layer must be pushed while the cursor sits at that header's first byte. getHeader later returns
 * those saved offsets, and markEnd fixes where the packet's data stops.
 */
package com.jaldetra.playback;

/**
 * Base class for an RDP packet: a buffer with a current position, an end mark
 * and the start positions of the MCS, secure, RDP and channel layer headers.
 */
public abstract class RdpPacket {
	public static final int MCS_HEADER = 1;

	public static final int SECURE_HEADER = 2;

	public static final int RDP_HEADER = 3;

	public static final int CHANNEL_HEADER = 4;

	/**
	 * Each layer offset starts at -1, and getHeader returns -1 for any layer whose header was
	 * never set.
	 */
	protected int mcs = -1;

	protected int secure = -1;

	protected int rdp = -1;

	protected int channel = -1;

	protected int start = -1;

	protected int end = -1;

	public abstract int get8();

	public abstract int get8(int position);

	public abstract void set8(int value);

	public abstract void set8(int position, int value);

	public abstract int getLittleEndian16();

	public abstract int getLittleEndian16(int position);

	public abstract void setLittleEndian16(int value);

	public abstract void setLittleEndian16(int position, int value);

	public abstract int getBigEndian16();

	public abstract int getBigEndian16(int position);

	public abstract void setBigEndian16(int value);

	public abstract void setBigEndian16(int position, int value);

	public abstract int getLittleEndian32();

	public abstract int getLittleEndian32(int position);

	public abstract void setLittleEndian32(int value);

	public abstract void setLittleEndian32(int position, int value);

	public abstract int getBigEndian32();

	public abstract int getBigEndian32(int position);

	public abstract void setBigEndian32(int value);

	public abstract void setBigEndian32(int position, int value);

	public abstract void copyToByteArray(byte[] buf, int offset, int position,
			int length);

	public abstract void copyFromByteArray(byte[] buf, int offset, int position,
			int length);

	public abstract void copyToPacket(RdpPacket_Localised packet, int offset,
			int position, int length);

	public abstract void copyFromPacket(RdpPacket_Localised packet,
			int offset, int position, int length);

	public abstract int size();

	public abstract int getPosition();

	public abstract void setPosition(int position);

	public abstract void incrementPosition(int increment);

	/**
	 * Records the current cursor position as the end, so call it after the last write.
	 */
	public void markEnd() {
		this.end = this.getPosition();
	}

	public abstract int capacity();

	public void markEnd(int position) {
		// A position equal to capacity() is accepted as an end one past the last byte; only a
		// larger value throws.
		if (position > capacity()) {
			throw new ArrayIndexOutOfBoundsException("Mark > size!");
		}
		this.end = position;
	}

	public int getEnd() {
		return this.end;
	}

	/**
	 * For example, with the cursor at 0 and increment 7, the MCS offset becomes 0 and the cursor
	 * moves to 7.
	 */
	public void pushLayer(int header, int increment)
			throws RplaybackException {
		this.setHeader(header);
		this.incrementPosition(increment);
	}

	public int getHeader(int header) throws RplaybackException {
		switch (header) {
		case MCS_HEADER:
			return this.mcs;
		case SECURE_HEADER:
			return this.secure;
		case RDP_HEADER:
			return this.rdp;
		case CHANNEL_HEADER:
			return this.channel;
		default:
			throw new RplaybackException("Wrong Header!");
		}
	}

	public void setHeader(int header) throws RplaybackException {
		switch (header) {
		case MCS_HEADER:
			this.mcs = this.getPosition();
			break;
		case SECURE_HEADER:
			this.secure = this.getPosition();
			break;
		case RDP_HEADER:
			this.rdp = this.getPosition();
			break;
		case CHANNEL_HEADER:
			this.channel = this.getPosition();
			break;
		default:
			throw new RplaybackException("Wrong Header!");
		}
	}

	public int getStart() {
		return this.start;
	}

	public void setStart(int position) {
		this.start = position;
	}

	/**
	 * Writes one little-endian 16-bit char for every two units of len, rounded up (len 5 writes 3
	 * chars), then a zero terminator, so str needs at least that many characters.
	 */
	public void outUnicodeString(String str, int len) {
		int i = 0, j = 0;
		if (str.length() != 0) {
			char[] name = str.toCharArray();
			while (j < len) {
				this.setLittleEndian16((short) name[i++]);
				j = j + 2;
			}
			this.setLittleEndian16(0x00);
		} else {
			this.setLittleEndian16(0x00);
		}
	}

	/**
	 * Copies every byte of str at the cursor but advances by length, not by the number of bytes
	 * copied.
	 */
	public void out_uint8p(String str, int length) {
		byte[] bStr = str.getBytes();
		this.copyFromByteArray(bStr, 0, this.getPosition(), bStr.length);
		this.incrementPosition(length);
	}
}
