package com.jaldetra.playback;

/**
 * A bitmap of raw pixel values (palette indices, 5-5-5, 5-6-5 or 24-bit values, as the colour
 * depth gives), top row first. The decoders read the bottom-up rows that RDP sends.
 */
public class Bitmap {

	public int width = 0;
	public int height = 0;
	public int[] data = null;

	private RdpPacket data_in = null;
	private int Bpp = 0;
	private int pos = 0;

	public Bitmap(int width, int height) {
		this.width = width;
		this.height = height;
		this.data = new int[width * height];
	}

	private int readPel() {
		int value = 0;
		for (int i = 0; i < Bpp; i++) {
			value |= data_in.get8() << (8 * i);
		}
		return value;
	}

	/**
	 * Writes the next pixel; above is the pixel one row before it, black on the first row.
	 */
	private void put(int value) throws RplaybackException {
		if (pos >= data.length) {
			throw new RplaybackException("Bitmap data overflow!");
		}
		data[pos++] = value;
	}

	private int above() {
		return pos >= width ? data[pos - width] : 0;
	}

	private void fgbg(int mask, int count, int fgPel) throws RplaybackException {
		for (int bit = 0; bit < count; bit++) {
			put((mask >> bit & 1) != 0 ? above() ^ fgPel : above());
		}
	}

	/**
	 * Interleaved RLE (MS-RDPBCGR 2.2.9.1.1.3.1.2.4) of size bytes at Bpp bytes per pixel.
	 */
	public static Bitmap decompress(RdpPacket in, int width, int height, int size, int Bpp) throws RplaybackException {
		Bitmap b = new Bitmap(width, height);
		b.data_in = in;
		b.Bpp = Bpp;
		int end = in.getPosition() + size;
		int white = (int) ((1L << (8 * Bpp)) - 1);
		int fgPel = white;
		boolean insertFgPel = false;
		boolean firstLine = true;
		while (in.getPosition() < end) {
			if (firstLine && b.pos >= width) {
				firstLine = false;
				insertFgPel = false;
			}
			int header = in.get8();
			int code, length = 0;
			if ((header & 0xC0) != 0xC0) {
				// regular form: 3-bit code, 5-bit length
				code = header >> 5;
				length = header & 0x1F;
				if (code == 2) {
					length = length == 0 ? in.get8() + 1 : length * 8;
				} else if (length == 0) {
					length = in.get8() + 32;
				}
			} else if ((header & 0xF0) != 0xF0) {
				// lite form: 4-bit code, 4-bit length
				code = header >> 4;
				length = header & 0x0F;
				if (code == 0xD) {
					length = length == 0 ? in.get8() + 1 : length * 8;
				} else if (length == 0) {
					length = in.get8() + 16;
				}
			} else if (header <= 0xF8) {
				// MEGA_MEGA form: the 16-bit length follows; 0xF6-0xF8 map onto the lite codes
				code = (header & 0x0F) < 5 ? header & 0x0F : (header & 0x0F) + 6;
				length = in.getLittleEndian16();
			} else {
				code = header;
			}

			if (code == 0) {
				// a background run right after another starts with one foreground pixel
				if (insertFgPel) {
					b.put(b.above() ^ fgPel);
					length--;
				}
				while (length-- > 0) {
					b.put(b.above());
				}
				insertFgPel = true;
				continue;
			}
			insertFgPel = false;

			switch (code) {
			case 0xC:
				fgPel = b.readPel();
			case 1:
				while (length-- > 0) {
					b.put(b.above() ^ fgPel);
				}
				break;
			case 0xD:
				fgPel = b.readPel();
			case 2:
				while (length > 0) {
					b.fgbg(in.get8(), Math.min(8, length), fgPel);
					length -= 8;
				}
				break;
			case 3:
				int colour = b.readPel();
				while (length-- > 0) {
					b.put(colour);
				}
				break;
			case 4:
				while (length-- > 0) {
					b.put(b.readPel());
				}
				break;
			case 0xE:
				int first = b.readPel();
				int second = b.readPel();
				while (length-- > 0) {
					b.put(first);
					b.put(second);
				}
				break;
			case 0xF9:
				b.fgbg(0x03, 8, fgPel);
				break;
			case 0xFA:
				b.fgbg(0x05, 8, fgPel);
				break;
			case 0xFD:
				b.put(white);
				break;
			case 0xFE:
				b.put(0);
				break;
			default:
				throw new RplaybackException("Invalid bitmap compression code " + code + "!");
			}
		}
		b.flip();
		return b;
	}

	/**
	 * Uncompressed rows, each padded to four bytes.
	 */
	public static Bitmap uncompressed(RdpPacket in, int width, int height, int Bpp) {
		Bitmap b = new Bitmap(width, height);
		b.data_in = in;
		b.Bpp = Bpp;
		int pad = ((width * Bpp + 3) & ~3) - width * Bpp;
		for (int i = 0; i < height; i++) {
			for (int x = 0; x < width; x++) {
				b.data[i * width + x] = b.readPel();
			}
			in.incrementPosition(pad);
		}
		b.flip();
		return b;
	}

	private void flip() {
		int[] row = new int[width];
		for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
			System.arraycopy(data, top * width, row, 0, width);
			System.arraycopy(data, bottom * width, data, top * width, width);
			System.arraycopy(row, 0, data, bottom * width, width);
		}
	}
}
