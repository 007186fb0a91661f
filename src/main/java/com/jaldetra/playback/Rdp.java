/*
 * ProcessDataPDU skips the share header, rejects bulk-compressed PDUs and dispatches update and
 * pointer PDUs; any other pduType2 only flushes the canvas. Drawing orders go to Orders. Bitmap
 * rectangles are decoded here and copied onto the canvas, and palette updates overwrite entries of
 * the shared palette. Colour pointers are stored by cache index so later cached-pointer messages
 * can recall them. Reset replaces Orders and the palette, clears that pointer map and resets the
 * canvas. colour() turns raw pixels into RGB for the depth in opt.
 */
package com.jaldetra.playback;

import java.io.IOException;
import java.util.HashMap;

/**
 * Draws the recorded Share Data PDUs (MS-RDPBCGR 2.2.8.1.1.1.2, from shareId on) onto the
 * canvas: graphics updates (orders, bitmaps, palette, synchronize) and pointer updates.
 */
public class Rdp {

	/* pduType2 */
	private static final int PDUTYPE2_UPDATE = 0x02;
	private static final int PDUTYPE2_POINTER = 0x1B;

	/* updateType */
	private static final int UPDATETYPE_ORDERS = 0;
	private static final int UPDATETYPE_BITMAP = 1;
	private static final int UPDATETYPE_PALETTE = 2;

	/* pointer messageType */
	private static final int TS_PTRMSGTYPE_SYSTEM = 1;
	private static final int TS_PTRMSGTYPE_POSITION = 3;
	private static final int TS_PTRMSGTYPE_COLOR = 6;
	private static final int TS_PTRMSGTYPE_CACHED = 7;

	/**
	 * Bit of compressedType that marks bulk-compressed data.
	 */
	private static final int PACKET_COMPRESSED = 0x20;
	/**
	 * In a bitmap rectangle's flags, 0x0001 marks compressed data and 0x0400 says no TS_CD_HEADER
	 * precedes it.
	 */
	private static final int BITMAP_COMPRESSION = 0x0001;
	private static final int NO_BITMAP_COMPRESSION_HDR = 0x0400;

	protected Options opt = null;
	protected RdesktopCanvas canvas = null;
	protected Orders orders = null;
	/**
	 * Entries stay 0, meaning black, until a palette update sets them.
	 */
	protected int[] palette = new int[256];
	/**
	 * A colour pointer whose index is already stored replaces the earlier shape.
	 */
	protected HashMap<Integer, MouseCursor> pointers = new HashMap<Integer, MouseCursor>();

	public Rdp(Options opt, RdesktopCanvas canvas) {
		this.opt = opt;
		this.canvas = canvas;
		this.orders = new Orders(this, canvas);
	}

	/**
	 * Back to a black screen with no order state, bounds, caches or pointer shapes.
	 */
	public void Reset() {
		orders = new Orders(this, canvas);
		palette = new int[256];
		pointers.clear();
		canvas.reset();
		// canvas.reset leaves the pointer as it was, so the default arrow is installed again, as
		// at construction.
		canvas.setPointer(defaultPointer());
	}

	public void ProcessDataPDU(byte[] data) throws RplaybackException, IOException, OrderException {
		RdpPacket_Localised p = new RdpPacket_Localised(data);
		// Those fields take 4 + 1 + 1 + 2 bytes, so pduType2 is at offset 8 and compressedType at
		// offset 9.
		p.incrementPosition(8); // shareId, pad1, streamId, uncompressedLength
		int pduType2 = p.get8();
		int compressedType = p.get8();
		p.incrementPosition(2); // compressedLength
		if ((compressedType & PACKET_COMPRESSED) != 0) {
			throw new RplaybackException("Bulk compressed data is not supported!");
		}
		try {
			if (pduType2 == PDUTYPE2_UPDATE) {
				processUpdate(p);
			} else if (pduType2 == PDUTYPE2_POINTER) {
				processPointer(p);
			}
		} finally {
			// Runs even when decoding throws, after whatever drawing was already done.
			canvas.flush();
		}
	}

	/**
	 * The pointer position of a mouse-move record.
	 */
	public void movePointer(int x, int y) {
		canvas.movePointer(x, y);
	}

	private void processUpdate(RdpPacket p) throws RplaybackException, OrderException {
		int updateType = p.getLittleEndian16();
		if (updateType == UPDATETYPE_ORDERS) {
			// TS_UPDATE_ORDERS places a 2-byte pad before the order count and another after it.
			p.incrementPosition(2);
			int count = p.getLittleEndian16();
			p.incrementPosition(2);
			orders.processOrders(p, count);
		} else if (updateType == UPDATETYPE_BITMAP) {
			int count = p.getLittleEndian16();
			for (int i = 0; i < count; i++) {
				processBitmapRect(p);
			}
		} else if (updateType == UPDATETYPE_PALETTE) {
			// Skips the pad and reads a 32-bit colour count. Only the first 256 entries are
			// stored. The bytes 0x12 0x34 0x56 become 0x123456.
			p.incrementPosition(2);
			int count = p.getLittleEndian32();
			for (int i = 0; i < count && i < 256; i++) {
				palette[i] = p.get8() << 16 | p.get8() << 8 | p.get8();
			}
		}
	}

	private void processBitmapRect(RdpPacket p) throws RplaybackException {
		int left = p.getLittleEndian16();
		int top = p.getLittleEndian16();
		int right = p.getLittleEndian16();
		int bottom = p.getLittleEndian16();
		int width = p.getLittleEndian16();
		int height = p.getLittleEndian16();
		// Bits are rounded up to whole bytes: 15 and 16 give 2, and 24 gives 3.
		int Bpp = (p.getLittleEndian16() + 7) / 8;
		int flags = p.getLittleEndian16();
		int length = p.getLittleEndian16();
		// The end is taken from bitmapLength before decoding, so the next rectangle starts there
		// however many bytes the decoder consumed.
		int next = p.getPosition() + length;
		Bitmap bitmap = readBitmap(p, width, height, Bpp, length, (flags & BITMAP_COMPRESSION) != 0,
				(flags & NO_BITMAP_COMPRESSION_HDR) == 0);
		p.setPosition(next);
		canvas.resetClip();
		// Edges are inclusive: left 1 and right 2 make 2 columns. ROP3 0xCC copies the source, so
		// the decoded pixels replace the screen.
		canvas.rop(left, top, right - left + 1, bottom - top + 1, 0xCC, toRGB(bitmap.data, null), width, 0, 0, null, 0, 0);
	}

	/**
	 * Bitmap data, compressed with or without its 8-byte header (TS_CD_HEADER), or not.
	 */
	Bitmap readBitmap(RdpPacket p, int width, int height, int Bpp, int length, boolean compressed, boolean header)
			throws RplaybackException {
		if (!compressed) {
			return Bitmap.uncompressed(p, width, height, Bpp);
		}
		if (header) {
			// Skips cbCompFirstRowSize, takes cbCompMainBodySize as the length, then skips
			// cbScanWidth and cbUncompressedSize.
			p.incrementPosition(2);
			length = p.getLittleEndian16();
			p.incrementPosition(4);
		}
		return Bitmap.decompress(p, width, height, length, Bpp);
	}

	/**
	 * A raw pixel value at the session's colour depth as 0xRRGGBB; 8 bpp values go through the
	 * colour table, or the palette when there is none.
	 */
	public int colour(int value, int[] table) {
		switch (opt.server_bpp) {
		case 8:
			// Masking to 8 bits keeps the index within the 256 entries.
			return (table != null ? table : palette)[value & 0xFF];
		case 15:
			// Each 5-bit field is scaled to 0–255. 0x7C00 has red 31, and 31 * 255 / 31 = 255
			// gives 0xFF0000.
			return ((value >> 10) & 0x1F) * 255 / 31 << 16 | ((value >> 5) & 0x1F) * 255 / 31 << 8 | (value & 0x1F) * 255 / 31;
		case 16:
			// Green has 6 bits and is scaled by 63, so 0x07E0 becomes 0x00FF00.
			return ((value >> 11) & 0x1F) * 255 / 31 << 16 | ((value >> 5) & 0x3F) * 255 / 63 << 8 | (value & 0x1F) * 255 / 31;
		default:
			// At other depths only the low 24 bits are kept.
			return value & 0xFFFFFF;
		}
	}

	public int[] toRGB(int[] data, int[] table) {
		int[] rgb = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			rgb[i] = colour(data[i], table);
		}
		return rgb;
	}

	private void processPointer(RdpPacket p) {
		int messageType = p.getLittleEndian16();
		// Skips the 2-byte pad after messageType.
		p.incrementPosition(2);
		switch (messageType) {
		case TS_PTRMSGTYPE_SYSTEM:
			// The value 0 hides the pointer; paint then draws none. Any other value shows the
			// default arrow.
			canvas.setPointer(p.getLittleEndian32() == 0 ? null : defaultPointer());
			break;
		case TS_PTRMSGTYPE_POSITION:
			// Java evaluates the arguments left to right, so x is read before y.
			canvas.movePointer(p.getLittleEndian16(), p.getLittleEndian16());
			break;
		case TS_PTRMSGTYPE_COLOR:
			int index = p.getLittleEndian16();
			MouseCursor cursor = readColourPointer(p);
			pointers.put(index, cursor);
			canvas.setPointer(cursor);
			break;
		case TS_PTRMSGTYPE_CACHED:
			// An unknown index, such as one cleared by Reset, leaves the current pointer as it is.
			cursor = pointers.get(p.getLittleEndian16());
			if (cursor != null) {
				canvas.setPointer(cursor);
			}
			break;
		}
	}

	/**
	 * A colour pointer: hotspot, size, then the 24 bpp XOR mask and the 1 bpp AND mask, both
	 * bottom-up with rows padded to two bytes.
	 */
	private MouseCursor readColourPointer(RdpPacket p) {
		MouseCursor cursor = new MouseCursor();
		cursor.setPointx(p.getLittleEndian16());
		cursor.setPointy(p.getLittleEndian16());
		int width = p.getLittleEndian16();
		int height = p.getLittleEndian16();
		int andLength = p.getLittleEndian16();
		int xorLength = p.getLittleEndian16();
		int xorStart = p.getPosition();
		int andStart = xorStart + xorLength;
		// The XOR row is padded to an even byte count: width 2 gives 6 bytes, width 3 gives 9
		// rounded up to 10.
		int xorLine = (width * 3 + 1) & ~1;
		// AND rows hold 1 bit per pixel padded to 16 bits. Width 2 gives 2 bytes, and width 17
		// gives 4.
		int andLine = ((width + 15) / 16) * 2;
		int[] pixels = new int[width * height];
		int[] mask = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Rows are stored bottom-up, so output row 0 reads the last stored row.
			int row = height - 1 - y;
			for (int x = 0; x < width; x++) {
				int at = xorStart + row * xorLine + x * 3;
				// The bytes come as blue, green, red and are assembled into 0xRRGGBB.
				pixels[y * width + x] = p.get8(at) | p.get8(at + 1) << 8 | p.get8(at + 2) << 16;
				// Bit 7 is the leftmost pixel, so x = 1 shifts right by 6.
				mask[y * width + x] = p.get8(andStart + row * andLine + x / 8) >> (7 - x % 8) & 1;
			}
		}
		// The position is moved by the declared AND length, so any extra bytes after the mask are
		// skipped.
		p.setPosition(andStart + andLength);
		cursor.setWidth(width);
		cursor.setHeight(height);
		cursor.setCursor(pixels);
		cursor.setCurmask(mask);
		return cursor;
	}

	/**
	 * The default system pointer: a white arrow with a black edge, hotspot at its tip.
	 */
	public static MouseCursor defaultPointer() {
		int width = 11, height = 16;
		int[] pixels = new int[width * height];
		int[] mask = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// On row 3, edge = 2: columns 0–2 are drawn, column 1 is white, and columns 0 and
				// 2 are black. The last row, with edge 10, is all black.
				int edge = y * 2 / 3;
				mask[y * width + x] = x <= edge ? 0 : 1;
				pixels[y * width + x] = x < edge && x > 0 && y < height - 1 ? 0xFFFFFF : 0;
			}
		}
		MouseCursor cursor = new MouseCursor();
		cursor.setWidth(width);
		cursor.setHeight(height);
		cursor.setCursor(pixels);
		cursor.setCurmask(mask);
		return cursor;
	}
}
