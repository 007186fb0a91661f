/*
 * Decodes the drawing orders of one orders update and draws them on the canvas. processOrders
 * reads each order's control byte and sends it either to the secondary path, which fills the
 * bitmap, colour table and glyph caches, or to the primary path. The primary path reuses the last
 * order type, the last bounds and each type's last field values, reading only the fields whose
 * flag bits are set. Because this history and the caches live in the fields and persist between
 * calls, orders must be fed in stream order. Colours and bitmaps go through rdp, and pixels are
 * changed only through the canvas methods.
 */
package com.jaldetra.playback;

import com.jaldetra.orders.Brush;
import com.jaldetra.orders.DstBltOrder;
import com.jaldetra.orders.GlyphIndexOrder;
import com.jaldetra.orders.LineToOrder;
import com.jaldetra.orders.Mem3BltOrder;
import com.jaldetra.orders.MemBltOrder;
import com.jaldetra.orders.OpaqueRectOrder;
import com.jaldetra.orders.PatBltOrder;
import com.jaldetra.orders.PolylineOrder;
import com.jaldetra.orders.SaveBitmapOrder;
import com.jaldetra.orders.ScrBltOrder;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Decodes and draws the drawing orders of an orders update (MS-RDPEGDI 2.2.2.2), keeping the
 * primary order history (last order type, bounds, last field values) and the bitmap, colour
 * table, glyph, fragment and saved-screen caches.
 */
public class Orders {

	/* controlFlags */
	private static final int TS_STANDARD = 0x01;
	private static final int TS_SECONDARY = 0x02;
	private static final int TS_BOUNDS = 0x04;
	private static final int TS_TYPE_CHANGE = 0x08;
	/**
	 * With this flag, coordinate fields read through coord are one signed byte added to the last
	 * value instead of a 16-bit absolute value.
	 */
	private static final int TS_DELTA_COORDINATES = 0x10;
	/**
	 * With this flag, no bounds bytes follow and the last bounds are reused as the clip.
	 */
	private static final int TS_ZERO_BOUNDS_DELTAS = 0x20;

	/* primary orderType */
	private static final int DSTBLT = 0x00;
	private static final int PATBLT = 0x01;
	private static final int SCRBLT = 0x02;
	private static final int LINETO = 0x09;
	private static final int OPAQUERECT = 0x0A;
	private static final int SAVEBITMAP = 0x0B;
	private static final int MEMBLT = 0x0D;
	private static final int MEM3BLT = 0x0E;
	private static final int POLYLINE = 0x16;
	private static final int GLYPHINDEX = 0x1B;

	/* secondary orderType */
	private static final int CACHE_BITMAP_UNCOMPRESSED = 0;
	private static final int CACHE_COLOR_TABLE = 1;
	private static final int CACHE_BITMAP_COMPRESSED = 2;
	private static final int CACHE_GLYPH = 3;
	private static final int CACHE_BITMAP_UNCOMPRESSED_REV2 = 4;
	private static final int CACHE_BITMAP_COMPRESSED_REV2 = 5;

	/**
	 * When this flag is clear in a first-version cache bitmap order, readBitmap is told that a
	 * compression header is present.
	 */
	private static final int NO_BITMAP_COMPRESSION_HDR = 0x0400;
	private static final int CBR2_HEIGHT_SAME_AS_WIDTH = 0x01;
	private static final int CBR2_PERSISTENT_KEY_PRESENT = 0x02;
	private static final int CBR2_NO_BITMAP_COMPRESSION_HDR = 0x08;

	/**
	 * GlyphIndex flag: the position advances by each drawn glyph's width, and no per-glyph
	 * distances are read.
	 */
	private static final int SO_CHAR_INC_EQUAL_BM_BASE = 0x20;

	private Rdp rdp = null;
	private RdesktopCanvas canvas = null;

	/**
	 * A primary order without TS_TYPE_CHANGE reuses this type.
	 */
	private int orderType = PATBLT;
	/**
	 * Left, top, right and bottom, all inclusive, kept so that later orders can give them as
	 * deltas.
	 */
	private int[] bounds = new int[4];

	/**
	 * One object per primary type, reused for every order of that type, so that fields left out
	 * keep their last values.
	 */
	private DstBltOrder dstblt = new DstBltOrder();
	private PatBltOrder patblt = new PatBltOrder();
	private ScrBltOrder scrblt = new ScrBltOrder();
	private LineToOrder lineto = new LineToOrder();
	private OpaqueRectOrder opaquerect = new OpaqueRectOrder();
	private SaveBitmapOrder savebitmap = new SaveBitmapOrder();
	private MemBltOrder memblt = new MemBltOrder();
	private Mem3BltOrder mem3blt = new Mem3BltOrder();
	private PolylineOrder polyline = new PolylineOrder();
	private GlyphIndexOrder glyphindex = new GlyphIndexOrder();

	/**
	 * Keyed by cacheId << 16 | cacheIndex; cache 2, index 5 gives 0x20005. A later bitmap with the
	 * same key replaces the earlier one.
	 */
	private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
	/**
	 * Indexed by the high byte of a MemBlt cacheid; an entry stays null until a colour table order
	 * fills it.
	 */
	private int[][] colourTables = new int[256][];
	private HashMap<Integer, Glyph> glyphs = new HashMap<Integer, Glyph>();
	/**
	 * Indexed by fragment id; each entry holds a copied run of glyph index bytes.
	 */
	private byte[][] fragments = new byte[256][];
	/**
	 * Keyed by the SaveBitmap offset; each entry holds the RGB pixels copied from the canvas.
	 */
	private HashMap<Integer, int[]> savedScreen = new HashMap<Integer, int[]>();

	/**
	 * Offsets x and y from the text position (signed), size cx by cy, and 1 bpp rows padded to a
	 * byte.
	 */
	private static class Glyph {
		int x, y, cx, cy;
		byte[] data;
	}

	public Orders(Rdp rdp, RdesktopCanvas canvas) {
		this.rdp = rdp;
		this.canvas = canvas;
	}

	/**
	 * Orders lie back to back, so every order must consume exactly its own bytes. An exception
	 * stops the rest of the update.
	 */
	public void processOrders(RdpPacket p, int count) throws RplaybackException, OrderException {
		for (int i = 0; i < count; i++) {
			int controlFlags = p.get8();
			if ((controlFlags & TS_STANDARD) == 0) {
				throw new OrderException("Alternate secondary order " + (controlFlags >> 2) + " is not supported!");
			}
			if ((controlFlags & TS_SECONDARY) != 0) {
				processSecondaryOrder(p);
			} else {
				processPrimaryOrder(p, controlFlags);
			}
		}
	}

	/**
	 * Gives the number of field flag bytes for each supported primary type; any other type throws.
	 */
	private static int fieldBytes(int orderType) throws OrderException {
		switch (orderType) {
		case DSTBLT:
		case SCRBLT:
		case OPAQUERECT:
		case SAVEBITMAP:
		case POLYLINE:
			return 1;
		case PATBLT:
		case LINETO:
		case MEMBLT:
			return 2;
		case MEM3BLT:
		case GLYPHINDEX:
			return 3;
		default:
			throw new OrderException("Primary order " + orderType + " is not supported!");
		}
	}

	private void processPrimaryOrder(RdpPacket p, int controlFlags) throws RplaybackException, OrderException {
		if ((controlFlags & TS_TYPE_CHANGE) != 0) {
			orderType = p.get8();
		}
		// each zero field byte bit leaves out one of the last field flag bytes
		int size = Math.max(fieldBytes(orderType) - (controlFlags >> 6), 0);
		// The flag bytes are little-endian. For example, Mem3Blt has 3 flag bytes; with 1 in the
		// top two control bits, 2 bytes are read, so flags 16-23 stay zero and those fields keep
		// their last values.
		int present = 0;
		for (int i = 0; i < size; i++) {
			present |= p.get8() << (8 * i);
		}
		// The clip is set for every primary order. Without bounds it covers the whole screen, so
		// one order's bounds never limit the next order.
		if ((controlFlags & TS_BOUNDS) != 0) {
			if ((controlFlags & TS_ZERO_BOUNDS_DELTAS) == 0) {
				parseBounds(p);
			}
			canvas.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
		} else {
			canvas.resetClip();
		}
		boolean delta = (controlFlags & TS_DELTA_COORDINATES) != 0;
		switch (orderType) {
		case DSTBLT:
			processDstBlt(p, dstblt, present, delta);
			break;
		case PATBLT:
			processPatBlt(p, patblt, present, delta);
			break;
		case SCRBLT:
			processScrBlt(p, scrblt, present, delta);
			break;
		case LINETO:
			processLineTo(p, lineto, present, delta);
			break;
		case OPAQUERECT:
			processOpaqueRect(p, opaquerect, present, delta);
			break;
		case SAVEBITMAP:
			processSaveBitmap(p, savebitmap, present, delta);
			break;
		case MEMBLT:
			processMemBlt(p, memblt, present, delta);
			break;
		case MEM3BLT:
			processMem3Blt(p, mem3blt, present, delta);
			break;
		case POLYLINE:
			processPolyline(p, polyline, present, delta);
			break;
		case GLYPHINDEX:
			// GlyphIndex gets no delta flag; all its coordinates are read as absolute signed
			// 16-bit values.
			processGlyphIndex(p, glyphindex, present);
			break;
		}
	}

	/**
	 * Each side is absolute (2 bytes) or a delta (1 signed byte) from the last bounds.
	 */
	private void parseBounds(RdpPacket p) {
		// Bits 0-3 mark absolute sides and bits 4-7 mark delta sides, in the order left, top,
		// right, bottom; a side with neither bit keeps its value. For example, flags 0x21 read
		// left as 16 bits and add a signed byte to top.
		int flags = p.get8();
		for (int i = 0; i < 4; i++) {
			if ((flags & (1 << i)) != 0) {
				bounds[i] = (short) p.getLittleEndian16();
			} else if ((flags & (0x10 << i)) != 0) {
				bounds[i] += (byte) p.get8();
			}
		}
	}

	/**
	 * With last = 100 and a delta byte 0xF6, the result is 100 + (-10) = 90. An absolute 0xFFFF is
	 * sign-extended to -1.
	 */
	private static int coord(RdpPacket p, int last, boolean delta) {
		return delta ? last + (byte) p.get8() : (short) p.getLittleEndian16();
	}

	private static int colour(RdpPacket p) {
		// Java evaluates the operands left to right, so the bytes 0x11, 0x22, 0x33 give 0x332211.
		return p.get8() | p.get8() << 8 | p.get8() << 16;
	}

	private static byte[] bytes(RdpPacket p, int length) {
		byte[] data = new byte[length];
		p.copyToByteArray(data, 0, p.getPosition(), length);
		p.incrementPosition(length);
		return data;
	}

	/**
	 * The five brush fields, whose flags are the low bits of present.
	 */
	private static void parseBrush(RdpPacket p, Brush brush, int present) {
		// Callers shift present so that the brush flags start at bit 0: PatBlt by 7, Mem3Blt by
		// 10, GlyphIndex by 14.
		if ((present & 0x01) != 0)
			brush.xorigin = p.get8();
		if ((present & 0x02) != 0)
			brush.yorigin = p.get8();
		if ((present & 0x04) != 0)
			brush.style = p.get8();
		if ((present & 0x08) != 0)
			brush.pattern[0] = p.get8();
		if ((present & 0x10) != 0) {
			for (int i = 1; i < 8; i++) {
				brush.pattern[i] = p.get8();
			}
		}
	}

	/**
	 * The brush's 8x8 colours: solid is all foreground; in a pattern a set bit is background; a
	 * hatch draws its lines in the foreground.
	 */
	private int[] pattern(Brush brush, int fgcolour, int bgcolour) {
		// Both colours are converted with a null table. Any style other than 2 or 3 gives a solid
		// brush.
		int fg = rdp.colour(fgcolour, null), bg = rdp.colour(bgcolour, null);
		if (brush.style != 2 && brush.style != 3) {
			return RdesktopCanvas.solid(fg);
		}
		int[] pattern = new int[64];
		for (int y = 0; y < 8; y++) {
			// The hatch row is inverted so that its line bits become 0 and draw in the foreground.
			// Bit 0x80 is column 0; a pattern row of 0xAA puts background at columns 0, 2, 4 and
			// 6.
			int bits = brush.style == 3 ? brush.pattern[y] : ~hatch(brush.pattern[0], y);
			for (int x = 0; x < 8; x++) {
				pattern[y * 8 + x] = (bits & (0x80 >> x)) != 0 ? bg : fg;
			}
		}
		return pattern;
	}

	/**
	 * Row y of a hatch style: horizontal, vertical, forward and backward diagonal, cross, and
	 * diagonal cross.
	 */
	private static int hatch(int style, int y) {
		// The horizontal line is on row 3 and the vertical line on column 4 (0x80 >> 4). At y = 2,
		// forward is 0x20 and backward is 0x04, so style 5 or any higher style gives 0x24.
		int horizontal = y == 3 ? 0xFF : 0, vertical = 0x08, forward = 0x80 >> y, backward = 0x01 << y;
		switch (style) {
		case 0:
			return horizontal;
		case 1:
			return vertical;
		case 2:
			return forward;
		case 3:
			return backward;
		case 4:
			return horizontal | vertical;
		default:
			return forward | backward;
		}
	}

	private void processDstBlt(RdpPacket p, DstBltOrder o, int present, boolean delta) {
		if ((present & 0x01) != 0)
			o.x = coord(p, o.x, delta);
		if ((present & 0x02) != 0)
			o.y = coord(p, o.y, delta);
		if ((present & 0x04) != 0)
			o.cx = coord(p, o.cx, delta);
		if ((present & 0x08) != 0)
			o.cy = coord(p, o.cy, delta);
		if ((present & 0x10) != 0)
			o.opcode = p.get8();
		// With no source and no pattern, the raster operation uses only the destination.
		canvas.rop(o.x, o.y, o.cx, o.cy, o.opcode, null, 0, 0, 0, null, 0, 0);
	}

	private void processPatBlt(RdpPacket p, PatBltOrder o, int present, boolean delta) {
		if ((present & 0x01) != 0)
			o.x = coord(p, o.x, delta);
		if ((present & 0x02) != 0)
			o.y = coord(p, o.y, delta);
		if ((present & 0x04) != 0)
			o.cx = coord(p, o.cx, delta);
		if ((present & 0x08) != 0)
			o.cy = coord(p, o.cy, delta);
		if ((present & 0x10) != 0)
			o.opcode = p.get8();
		if ((present & 0x20) != 0)
			o.bgcolour = colour(p);
		if ((present & 0x40) != 0)
			o.fgcolour = colour(p);
		// PatBlt's brush flags start at bit 7.
		parseBrush(p, o.brush, present >> 7);
		canvas.rop(o.x, o.y, o.cx, o.cy, o.opcode, null, 0, 0, 0, pattern(o.brush, o.fgcolour, o.bgcolour),
				o.brush.xorigin, o.brush.yorigin);
	}

	private void processScrBlt(RdpPacket p, ScrBltOrder o, int present, boolean delta) {
		if ((present & 0x01) != 0)
			o.x = coord(p, o.x, delta);
		if ((present & 0x02) != 0)
			o.y = coord(p, o.y, delta);
		if ((present & 0x04) != 0)
			o.cx = coord(p, o.cx, delta);
		if ((present & 0x08) != 0)
			o.cy = coord(p, o.cy, delta);
		if ((present & 0x10) != 0)
			o.opcode = p.get8();
		if ((present & 0x20) != 0)
			o.srcx = coord(p, o.srcx, delta);
		if ((present & 0x40) != 0)
			o.srcy = coord(p, o.srcy, delta);
		// The source is copied out first, so overlapping source and destination areas are read as
		// they were before this order.
		int[] source = canvas.getPixels(o.srcx, o.srcy, o.cx, o.cy);
		// The copy starts at the source corner and is cx wide, so its offsets are 0.
		canvas.rop(o.x, o.y, o.cx, o.cy, o.opcode, source, o.cx, 0, 0, null, 0, 0);
	}

	private void processLineTo(RdpPacket p, LineToOrder o, int present, boolean delta) {
		if ((present & 0x001) != 0)
			o.mixmode = p.getLittleEndian16();
		if ((present & 0x002) != 0)
			o.startx = coord(p, o.startx, delta);
		if ((present & 0x004) != 0)
			o.starty = coord(p, o.starty, delta);
		if ((present & 0x008) != 0)
			o.endx = coord(p, o.endx, delta);
		if ((present & 0x010) != 0)
			o.endy = coord(p, o.endy, delta);
		if ((present & 0x020) != 0)
			o.bgcolour = colour(p);
		if ((present & 0x040) != 0)
			o.opcode = p.get8();
		if ((present & 0x080) != 0)
			o.penstyle = p.get8();
		if ((present & 0x100) != 0)
			o.penwidth = p.get8();
		if ((present & 0x200) != 0)
			o.pencolour = colour(p);
		// The line uses only start, end, pen colour and the ROP2 opcode turned into a ROP3 code.
		canvas.line(o.startx, o.starty, o.endx, o.endy, rdp.colour(o.pencolour, null), RdesktopCanvas.rop2to3(o.opcode));
	}

	private void processOpaqueRect(RdpPacket p, OpaqueRectOrder o, int present, boolean delta) {
		if ((present & 0x01) != 0)
			o.x = coord(p, o.x, delta);
		if ((present & 0x02) != 0)
			o.y = coord(p, o.y, delta);
		if ((present & 0x04) != 0)
			o.cx = coord(p, o.cx, delta);
		if ((present & 0x08) != 0)
			o.cy = coord(p, o.cy, delta);
		// Each colour byte has its own flag (0x10, 0x20, 0x40) and replaces only its own byte. For
		// example, colour 0x332211 with flag 0x20 and byte 0x44 becomes 0x334411.
		for (int i = 0; i < 3; i++) {
			if ((present & (0x10 << i)) != 0) {
				o.colour = (o.colour & ~(0xFF << (8 * i))) | p.get8() << (8 * i);
			}
		}
		canvas.fillRect(o.x, o.y, o.cx, o.cy, rdp.colour(o.colour, null));
	}

	/**
	 * Saves an area of the screen under its position in the save bitmap, or restores it.
	 */
	private void processSaveBitmap(RdpPacket p, SaveBitmapOrder o, int present, boolean delta) {
		if ((present & 0x01) != 0)
			o.offset = p.getLittleEndian32();
		if ((present & 0x02) != 0)
			o.left = coord(p, o.left, delta);
		if ((present & 0x04) != 0)
			o.top = coord(p, o.top, delta);
		if ((present & 0x08) != 0)
			o.right = coord(p, o.right, delta);
		if ((present & 0x10) != 0)
			o.bottom = coord(p, o.bottom, delta);
		if ((present & 0x20) != 0)
			o.action = p.get8();
		// The rectangle is inclusive, so left 10 and right 19 give cx = 10.
		int cx = o.right - o.left + 1, cy = o.bottom - o.top + 1;
		// Action 0 saves the area; any other action restores it, and does nothing if nothing is
		// saved under that offset.
		if (o.action == 0) {
			savedScreen.put(o.offset, canvas.getPixels(o.left, o.top, cx, cy));
		} else if (savedScreen.containsKey(o.offset)) {
			// ROP 0xCC copies the source unchanged.
			canvas.rop(o.left, o.top, cx, cy, 0xCC, savedScreen.get(o.offset), cx, 0, 0, null, 0, 0);
		}
	}

	/**
	 * The eight fields that MemBlt and Mem3Blt share.
	 */
	private static void parseMemBlt(RdpPacket p, MemBltOrder o, int present, boolean delta) {
		// Covers flag bits 0-7; each caller reads its own later bits.
		if ((present & 0x01) != 0)
			o.cacheid = p.getLittleEndian16();
		if ((present & 0x02) != 0)
			o.x = coord(p, o.x, delta);
		if ((present & 0x04) != 0)
			o.y = coord(p, o.y, delta);
		if ((present & 0x08) != 0)
			o.cx = coord(p, o.cx, delta);
		if ((present & 0x10) != 0)
			o.cy = coord(p, o.cy, delta);
		if ((present & 0x20) != 0)
			o.opcode = p.get8();
		if ((present & 0x40) != 0)
			o.srcx = coord(p, o.srcx, delta);
		if ((present & 0x80) != 0)
			o.srcy = coord(p, o.srcy, delta);
	}

	private void processMemBlt(RdpPacket p, MemBltOrder o, int present, boolean delta) {
		parseMemBlt(p, o, present, delta);
		if ((present & 0x100) != 0)
			o.cacheidx = p.getLittleEndian16();
		drawCachedBitmap(o, null, 0, 0);
	}

	private void processMem3Blt(RdpPacket p, Mem3BltOrder o, int present, boolean delta) {
		parseMemBlt(p, o, present, delta);
		// Mem3Blt flags: colours at 0x100 and 0x200, brush at 0x400 to 0x4000, cache index at
		// 0x8000.
		if ((present & 0x0100) != 0)
			o.bgcolour = colour(p);
		if ((present & 0x0200) != 0)
			o.fgcolour = colour(p);
		parseBrush(p, o.brush, present >> 10);
		if ((present & 0x8000) != 0)
			o.cacheidx = p.getLittleEndian16();
		drawCachedBitmap(o, pattern(o.brush, o.fgcolour, o.bgcolour), o.brush.xorigin, o.brush.yorigin);
	}

	/**
	 * The low byte of cacheid names the bitmap cache, the high byte the colour table.
	 */
	private void drawCachedBitmap(MemBltOrder o, int[] pattern, int patX, int patY) {
		// A bitmap missing from the cache draws nothing.
		Bitmap bitmap = bitmaps.get((o.cacheid & 0xFF) << 16 | o.cacheidx);
		if (bitmap != null) {
			int[] source = rdp.toRGB(bitmap.data, colourTables[o.cacheid >> 8 & 0xFF]);
			// The source stride is the cached bitmap's width, and reading starts at srcx, srcy
			// inside it.
			canvas.rop(o.x, o.y, o.cx, o.cy, o.opcode, source, bitmap.width, o.srcx, o.srcy, pattern, patX, patY);
		}
	}

	/**
	 * A coded delta: one byte for -64 to 63, else two bytes with bit 15 set.
	 */
	private static int deltaValue(RdpPacket p) {
		// One byte holds a 7-bit signed value: 0x3F gives 63 and 0x7F gives -1. Two bytes hold a
		// 15-bit signed value: 0x80 0x80 gives 128 and 0xC0 0x00 gives -16384.
		int value = p.get8();
		if ((value & 0x80) != 0) {
			value = (value & 0x7F) << 8 | p.get8();
			return (value & 0x4000) != 0 ? value - 0x8000 : value;
		}
		return (value & 0x40) != 0 ? value - 0x80 : value;
	}

	private void processPolyline(RdpPacket p, PolylineOrder o, int present, boolean delta) {
		if ((present & 0x01) != 0)
			o.x = coord(p, o.x, delta);
		if ((present & 0x02) != 0)
			o.y = coord(p, o.y, delta);
		if ((present & 0x04) != 0)
			o.opcode = p.get8();
		if ((present & 0x08) != 0)
			o.brushcache = p.getLittleEndian16();
		if ((present & 0x10) != 0)
			o.pencolour = colour(p);
		if ((present & 0x20) != 0)
			o.lines = p.get8();
		if ((present & 0x40) != 0)
			o.data = bytes(p, p.get8());
		// zero bits first: two a point, set when the x or y delta is zero and left out
		RdpPacket deltas = new RdpPacket_Localised(o.data);
		// The zero bit bytes take (lines + 3) / 4 bytes, so 5 lines use 2 bytes and the deltas
		// start after them.
		deltas.setPosition((o.lines + 3) / 4);
		int x = o.x, y = o.y, colour = rdp.colour(o.pencolour, null), rop = RdesktopCanvas.rop2to3(o.opcode);
		for (int i = 0; i < o.lines; i++) {
			// Point 5 uses byte 1 shifted left by 2, which moves its pair to bits 7 and 6. The
			// sign extension of the byte only touches higher bits.
			int zeroBits = o.data[i / 4] << (2 * (i % 4));
			// The x delta is read before the y delta, matching their order in the data.
			int nextX = x + ((zeroBits & 0x80) != 0 ? 0 : deltaValue(deltas));
			int nextY = y + ((zeroBits & 0x40) != 0 ? 0 : deltaValue(deltas));
			// Each segment starts where the previous one ended.
			canvas.line(x, y, nextX, nextY, colour, rop);
			x = nextX;
			y = nextY;
		}
	}

	/**
	 * Flag bits 0-13 are read first, then the brush at bits 14-18, then x, y and the glyph data.
	 */
	private void processGlyphIndex(RdpPacket p, GlyphIndexOrder o, int present) {
		if ((present & 0x000001) != 0)
			o.cacheid = p.get8();
		if ((present & 0x000002) != 0)
			o.flags = p.get8();
		if ((present & 0x000004) != 0)
			o.charinc = p.get8();
		if ((present & 0x000008) != 0)
			o.opredundant = p.get8();
		if ((present & 0x000010) != 0)
			o.bgcolour = colour(p);
		if ((present & 0x000020) != 0)
			o.fgcolour = colour(p);
		if ((present & 0x000040) != 0)
			o.bkleft = (short) p.getLittleEndian16();
		if ((present & 0x000080) != 0)
			o.bktop = (short) p.getLittleEndian16();
		if ((present & 0x000100) != 0)
			o.bkright = (short) p.getLittleEndian16();
		if ((present & 0x000200) != 0)
			o.bkbottom = (short) p.getLittleEndian16();
		if ((present & 0x000400) != 0)
			o.opleft = (short) p.getLittleEndian16();
		if ((present & 0x000800) != 0)
			o.optop = (short) p.getLittleEndian16();
		if ((present & 0x001000) != 0)
			o.opright = (short) p.getLittleEndian16();
		if ((present & 0x002000) != 0)
			o.opbottom = (short) p.getLittleEndian16();
		parseBrush(p, o.brush, present >> 14);
		if ((present & 0x080000) != 0)
			o.x = (short) p.getLittleEndian16();
		if ((present & 0x100000) != 0)
			o.y = (short) p.getLittleEndian16();
		if ((present & 0x200000) != 0)
			o.data = bytes(p, p.get8());

		// When opredundant is set, the background rectangle is filled in place of the opaque one.
		// The sides are exclusive, so the width is right - left.
		if (o.opredundant != 0) {
			canvas.fillRect(o.bkleft, o.bktop, o.bkright - o.bkleft, o.bkbottom - o.bktop, rdp.colour(o.fgcolour, null));
		} else if (o.opright > o.opleft) {
			canvas.fillRect(o.opleft, o.optop, o.opright - o.opleft, o.opbottom - o.optop, rdp.colour(o.fgcolour, null));
		}
		// x is wrapped in an array so that recursive fragment drawing advances the same position.
		drawGlyphs(o, o.data, new int[] { o.x });
	}

	/**
	 * Glyph indices, each followed by its distance from the last one unless the increment is
	 * fixed. 0xFF index size keeps the size bytes before it as a fragment; 0xFE index (distance)
	 * draws a kept fragment. x[0] is the current position.
	 */
	private void drawGlyphs(GlyphIndexOrder o, byte[] data, int[] x) {
		// Per-glyph distances are read only when there is neither a fixed increment nor a
		// width-based advance.
		boolean deltas = o.charinc == 0 && (o.flags & SO_CHAR_INC_EQUAL_BM_BASE) == 0;
		int i = 0;
		while (i < data.length) {
			int index = data[i++] & 0xFF;
			// data[i] is the fragment id and data[i + 1] its size; the stored bytes are the ones
			// just before 0xFF. For [a, b, c, 0xFF, 7, 3], i is 4, so bytes 0 to 2 are stored
			// under id 7.
			if (index == 0xFF) {
				fragments[data[i] & 0xFF] = Arrays.copyOfRange(data, i - 1 - (data[i + 1] & 0xFF), i - 1);
				i += 2;
				continue;
			}
			// For 0xFE, the next byte names the fragment; its distance is read before the fragment
			// is replayed.
			byte[] fragment = index == 0xFE ? fragments[data[i++] & 0xFF] : null;
			if (deltas) {
				int d = data[i++] & 0xFF;
				// 0x80 escapes to a signed 16-bit little-endian distance.
				if (d == 0x80) {
					d = (short) RdpCommon.getLittleEndianint(data, i, 2);
					i += 2;
				}
				x[0] += d;
			}
			if (fragment != null) {
				drawGlyphs(o, fragment, x);
				continue;
			}
			// A glyph missing from the cache draws nothing, but charinc is still added.
			Glyph glyph = glyphs.get(o.cacheid << 16 | index);
			if (glyph != null) {
				// The glyph is drawn at the current x plus its offset, in bgcolour.
				canvas.glyph(x[0] + glyph.x, o.y + glyph.y, glyph.cx, glyph.cy, glyph.data, rdp.colour(o.bgcolour, null));
				if ((o.flags & SO_CHAR_INC_EQUAL_BM_BASE) != 0) {
					x[0] += glyph.cx;
				}
			}
			// charinc is 0 whenever distances were read, so this adds nothing then.
			x[0] += o.charinc;
		}
	}

	private void processSecondaryOrder(RdpPacket p) throws RplaybackException {
		int orderLength = (short) p.getLittleEndian16();
		int extraFlags = p.getLittleEndian16();
		int type = p.get8();
		// Moving to next at the end skips any bytes left unread, including the whole body of an
		// unknown type. For example, orderLength 20 resumes 27 bytes after the type byte.
		int next = p.getPosition() + orderLength + 7;
		switch (type) {
		case CACHE_BITMAP_UNCOMPRESSED:
		case CACHE_BITMAP_COMPRESSED:
			processCacheBitmap(p, extraFlags, type == CACHE_BITMAP_COMPRESSED);
			break;
		case CACHE_COLOR_TABLE:
			// Each entry is 4 bytes: blue, green, red and a skipped byte, stored as 0xRRGGBB. i &
			// 0xFF wraps counts above 256, and the new table replaces any earlier one at that
			// index.
			int index = p.get8();
			int count = p.getLittleEndian16();
			int[] table = new int[256];
			for (int i = 0; i < count; i++) {
				int blue = p.get8(), green = p.get8(), red = p.get8();
				p.get8();
				table[i & 0xFF] = red << 16 | green << 8 | blue;
			}
			colourTables[index] = table;
			break;
		case CACHE_GLYPH:
			int cacheId = p.get8();
			int glyphCount = p.get8();
			for (int i = 0; i < glyphCount; i++) {
				Glyph glyph = new Glyph();
				int cacheIndex = p.getLittleEndian16();
				glyph.x = (short) p.getLittleEndian16();
				glyph.y = (short) p.getLittleEndian16();
				glyph.cx = p.getLittleEndian16();
				glyph.cy = p.getLittleEndian16();
				// Each row is rounded up to whole bytes and the total to a multiple of four: cx 9,
				// cy 3 gives 2 × 3 = 6, rounded to 8.
				glyph.data = bytes(p, ((glyph.cx + 7) / 8 * glyph.cy + 3) & ~3);
				glyphs.put(cacheId << 16 | cacheIndex, glyph);
			}
			break;
		case CACHE_BITMAP_UNCOMPRESSED_REV2:
		case CACHE_BITMAP_COMPRESSED_REV2:
			processCacheBitmapRev2(p, extraFlags, type == CACHE_BITMAP_COMPRESSED_REV2);
			break;
		}
		p.setPosition(next);
	}

	private void processCacheBitmap(RdpPacket p, int extraFlags, boolean compressed) throws RplaybackException {
		int cacheId = p.get8();
		// The skipped byte lies between the cache id and the width. Bits per pixel round up to
		// bytes, so 15 gives 2 and 24 gives 3.
		p.get8();
		int width = p.get8();
		int height = p.get8();
		int Bpp = (p.get8() + 7) / 8;
		int length = p.getLittleEndian16();
		int cacheIndex = p.getLittleEndian16();
		bitmaps.put(cacheId << 16 | cacheIndex, rdp.readBitmap(p, width, height, Bpp, length, compressed,
				(extraFlags & NO_BITMAP_COMPRESSION_HDR) == 0));
	}

	/**
	 * A set top bit adds a second byte: 0x81 0x02 gives 0x102 = 258.
	 */
	private static int twoByteUnsigned(RdpPacket p) {
		int value = p.get8();
		return (value & 0x80) != 0 ? (value & 0x7F) << 8 | p.get8() : value;
	}

	/**
	 * The top two bits count the extra bytes: 0x41 0x23 gives 0x123.
	 */
	private static int fourByteUnsigned(RdpPacket p) {
		int value = p.get8();
		int count = value >> 6;
		value &= 0x3F;
		for (int i = 0; i < count; i++) {
			value = value << 8 | p.get8();
		}
		return value;
	}

	/**
	 * extraFlags holds the cache id (bits 0-2), the depth id (bits 3-6: 3 for 8 bpp to 6 for 32
	 * bpp) and the CBR2 flags (bits 7 on).
	 */
	private void processCacheBitmapRev2(RdpPacket p, int extraFlags, boolean compressed) throws RplaybackException {
		int cacheId = extraFlags & 0x07;
		// Depth ids 3 to 6 give 1 to 4 bytes per pixel.
		int Bpp = ((extraFlags >> 3) & 0x0F) - 2;
		int flags = extraFlags >> 7;
		if ((flags & CBR2_PERSISTENT_KEY_PRESENT) != 0) {
			// The 8-byte persistent key is skipped unread.
			p.incrementPosition(8);
		}
		int width = twoByteUnsigned(p);
		int height = (flags & CBR2_HEIGHT_SAME_AS_WIDTH) != 0 ? width : twoByteUnsigned(p);
		int length = fourByteUnsigned(p);
		int cacheIndex = twoByteUnsigned(p);
		bitmaps.put(cacheId << 16 | cacheIndex, rdp.readBitmap(p, width, height, Bpp, length, compressed,
				(flags & CBR2_NO_BITMAP_COMPRESSION_HDR) == 0));
	}
}
