/*
 * Tests playback decoding by building byte streams with the Recording helpers. The streams go into
 * Rdp.ProcessDataPDU or Bitmap.decompress, and the resulting pixels, read back from a
 * RdesktopCanvas_Localised, are compared with expected RGB values. The tests cover RLE codes and
 * errors, bitmap updates at each depth, primary and secondary orders, ROP tables, bitmap, glyph
 * and pointer caches, pointer messages, unsupported input and Reset. One test plays a whole
 * generated recording through DefaultPlayControl and waits for the end of play.
 */
package com.jaldetra.playback;

import static com.qualevo.Recording.bitmap;
import static com.qualevo.Recording.bitmaps;
import static com.qualevo.Recording.orders;
import static com.qualevo.Recording.raw;
import static com.qualevo.Recording.secondary;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.qualevo.Recording;
import com.qualevo.Recording.Pdu;
import com.qualevo.basic.DefaultPlayControl;
import com.qualevo.basic.DefaultPlayListener;
import com.qualevo.basic.DefaultPlayReader;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RdpTest {

	/**
	 * Set by rdp() so assertions can read the canvas the latest Rdp draws on. A loop that calls
	 * rdp() again sees only the newest one.
	 */
	private RdesktopCanvas_Localised canvas = null;

	/**
	 * The depth chosen here decides which branch of Rdp.colour turns raw pixels into RGB.
	 */
	private Rdp rdp(int bpp, int width, int height) {
		Options opt = new Options();
		opt.width = (short) width;
		opt.height = (short) height;
		opt.set_bpp(bpp);
		canvas = new RdesktopCanvas_Localised(opt);
		return new Rdp(opt, canvas);
	}

	/**
	 * No Rdp is involved, so the results are raw pixel values, not RGB. The whole stream counts as
	 * the compressed length.
	 */
	private static int[] decode(int width, int height, int Bpp, int... stream) throws RplaybackException {
		byte[] data = new Pdu().u8(stream).toBytes();
		return Bitmap.decompress(new RdpPacket_Localised(data), width, height, data.length, Bpp).data;
	}

	/**
	 * Expected rows, listed bottom-up as sent.
	 */
	private static int[] rows(int[]... bottomUp) {
		// The helper flips the bottom-up rows into top-down order, so row i lands at (n - 1 - i) *
		// width. With four rows, the first argument fills the last quarter. Every row must have
		// the first row's length.
		int width = bottomUp[0].length;
		int[] all = new int[width * bottomUp.length];
		for (int i = 0; i < bottomUp.length; i++)
			System.arraycopy(bottomUp[i], 0, all, (bottomUp.length - 1 - i) * width, width);
		return all;
	}

	@Test
	public void sampleRecordingPlaysOntoTheCanvas() throws Exception {
		File file = File.createTempFile("sample", ".bhr");
		Recording.main(new String[] { file.getPath(), "16" });
		Options opt = new Options();
		// The header and command list are read before the control is built. The listener is
		// registered before startPlay, so onPlayOver cannot be missed.
		DefaultPlayReader reader = new DefaultPlayReader(new FileInputStream(file), opt);
		reader.readHeader();
		reader.readCmdlist();
		RdesktopCanvas_Localised canvas = new RdesktopCanvas_Localised(opt);
		Rdp rdp = new Rdp(opt, canvas);
		DefaultPlayControl control = new DefaultPlayControl(opt, reader, rdp);
		final CountDownLatch over = new CountDownLatch(1);
		// The proxy gives onPlayOver one job, releasing the latch; every other callback returns
		// null.
		control.addPlaylistener((DefaultPlayListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DefaultPlayListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onPlayOver"))
						over.countDown();
					return null;
				}));
		for (int i = 0; i < 8; i++)
			control.fast();
		control.startPlay();
		// await returns false if play has not ended within 30 seconds, which fails the test
		// instead of hanging it.
		assertEquals(true, over.await(30, TimeUnit.SECONDS));

		// Expected colours pass through rdp.colour, the same conversion playback uses. An inverted
		// pixel is the 24-bit complement ~blue & 0xFFFFFF.
		int blue = rdp.colour(raw(0x0000A8, 16), null);
		assertEquals(rdp.colour(raw(0x008080, 16), null), canvas.getRGB(5, 395));
		assertEquals(blue, canvas.getRGB(150, 85));
		assertEquals(~blue & 0xFFFFFF, canvas.getRGB(425, 85)); // inverted by PatBlt within delta bounds
		assertEquals(rdp.colour(raw(0xC0C0C0, 16), null), canvas.getRGB(260, 220)); // menu restored
		assertEquals(blue, canvas.getRGB(150, 345)); // ScrBlt copy of the title
		assertEquals(~blue & 0xFFFFFF, canvas.getRGB(220, 345)); // DstBlt in the same bounds
		assertEquals(rdp.colour(raw(0x008080, 16), null), canvas.getRGB(260, 345)); // outside them
		assertEquals(320 + (int) (200 * Math.cos(9.5 / 1.5)), canvas.pointerX);
	}

	/**
	 * Each result is compared as a whole array, so a wrong length in any code shifts every later
	 * pixel and fails the comparison.
	 */
	@Test
	public void rleRegularAndLiteCodes() throws Exception {
		// colour run; fg run, bg run, white, black, colour image; fg/bg image; set fg + fg/bg image
		assertArrayEquals(rows(new int[] { 5, 5, 5, 5, 5, 5, 5, 5 },
				new int[] { 0xFA, 0xFA, 0xFA, 5, 5, 0xFF, 0, 9 },
				new int[] { 5, 5, 5, 0xFA, 5, 0xFF, 0, 9 },
				new int[] { 5, 5, 5, 0xFA, 0x0A, 0xF0, 0x0F, 0x06 }),
				decode(8, 4, 1, 0x68, 5, 0x23, 0x02, 0xFD, 0xFE, 0x81, 9, 0x41, 0x0F, 0xD1, 0x0F, 0xF0));
		// mega colour run; special fg/bg 1 and 2; lite set fg + fg run; mega dithered run
		assertArrayEquals(rows(new int[] { 7, 7, 7, 7, 7, 7, 7, 7 },
				new int[] { 0xF8, 0xF8, 7, 7, 7, 7, 7, 7 },
				new int[] { 7, 0xF8, 0xF8, 7, 7, 7, 7, 7 },
				new int[] { 6, 0xF9, 0x0A, 0x0B, 0x0A, 0x0B, 0x0A, 0x0B }),
				decode(8, 4, 1, 0xF3, 8, 0, 7, 0xF9, 0xFA, 0xC2, 0x01, 0xF8, 3, 0, 0x0A, 0x0B));
		// lengths in the next byte: regular +32, fg/bg image +1, lite +16
		int[] expected = new int[80];
		// In the 40x2 result, indices 0 to 39 are the top row and 40 to 79 the bottom row, which
		// is sent first.
		for (int i = 0; i < 80; i++)
			expected[i] = i < 40 ? (i < 9 ? 0xFD : 0x12) : 2;
		assertArrayEquals(expected, decode(40, 2, 1, 0x60, 8, 2, 0x40, 8, 0xFF, 0x01, 0xC0, 15, 0x10));
	}

	@Test
	public void rleBackgroundRunsAfterEachOther() throws Exception {
		// a second bg run starts with a fg pixel, except on the first order of a new line
		assertArrayEquals(rows(new int[] { 0, 0, 0xFF, 0 }, new int[] { 0, 0, 0xFF, 0 }, new int[] { 3, 3, 3, 3 },
				new int[] { 3, 3, 0xFC, 3 }), decode(4, 4, 1, 0x02, 0x02, 0x04, 0x64, 3, 0x02, 0x02));
	}

	@Test
	public void rleErrors() {
		// Each malformed stream must throw RplaybackException. fail() throws AssertionError, which
		// the catch does not take, so a stream that decodes cleanly fails the test.
		for (int[] stream : new int[][] { { 0x65, 1 }, { 0xA1, 1, 1, 1, 1 } }) {
			try {
				decode(2, 2, 1, stream);
				fail();
			} catch (RplaybackException e) {
			}
		}
	}

	@Test
	public void bitmapUpdatesAtEachDepthAndThePalette() throws Exception {
		// Each row holds the depth, the first raw value and its RGB, then the second raw value and
		// its RGB. At 16 bpp, 0xF800 has red 31, scaled to 255, giving 0xFF0000. At 24 bpp,
		// colour() keeps the value.
		int[][] depths = { { 15, 0x7C00, 0xFF0000, 0x03E0, 0x00FF00 }, { 16, 0xF800, 0xFF0000, 0x07E0, 0x00FF00 },
				{ 24, 0x123456, 0x123456, 0xABCDEF, 0xABCDEF } };
		for (int[] d : depths) {
			Rdp rdp = rdp(d[0], 4, 4);
			int Bpp = (d[0] + 7) / 8;
			byte[] rle = new Pdu().u8(0x82).pels(Bpp, d[1], d[3]).toBytes();
			// 0x401 sets both flag bits processBitmapRect tests: compressed data and no
			// TS_CD_HEADER, so no header is skipped.
			rdp.ProcessDataPDU(bitmaps(1).bytes(bitmap(1, 1, 2, 1, d[0], 0x401, rle).toBytes()).share(2));
			assertEquals(d[2], canvas.getRGB(1, 1));
			assertEquals(d[4], canvas.getRGB(2, 1));
		}
		// 8 bpp through the palette; uncompressed rows are bottom-up and padded to four bytes
		Rdp rdp = rdp(8, 4, 4);
		// This must come first, because toRGB looks up 8 bpp pixels without a colour table in the
		// palette when the rectangle is drawn.
		rdp.ProcessDataPDU(Recording.palette(0, 0xABCDEF, 0x123456).share(2));
		byte[] plain = new Pdu().u8(2, 2, 2, 0, 1, 2, 1, 0).toBytes();
		// Flags 0 take the uncompressed path in readBitmap.
		rdp.ProcessDataPDU(bitmaps(1).bytes(bitmap(0, 0, 3, 2, 8, 0, plain).toBytes()).share(2));
		assertEquals(0xABCDEF, canvas.getRGB(0, 0));
		assertEquals(0x123456, canvas.getRGB(1, 0));
		assertEquals(0x123456, canvas.getRGB(2, 1));
		assertEquals(0, canvas.getRGB(3, 0));
	}

	@Test
	public void primaryOrderFieldEncoding() throws Exception {
		// At 24 bpp, colour() only masks to 24 bits, so each expected colour equals the colour
		// bytes in the orders.
		Rdp rdp = rdp(24, 32, 32);
		rdp.ProcessDataPDU(orders(6).u8(0x09, 0x0A, 0x7F).u16(0, 0, 32, 32).u24(0x112233) // type change
				.u8(0x11, 0x13).u8(4, 4).u8(0x44) // same type, delta coordinates, one colour byte
				.u8(0x05, 0x7F, 0x0F).u16(8, 8, 15, 15).u16(0, 0, 32, 32).u24(0xAABBCC) // absolute bounds
				.u8(0x05, 0x70, 0xF0).u8(8, 8, 8, 8).u24(0x010203) // bounds deltas
				.u8(0x25, 0x70).u24(0x040506) // zero bounds deltas: the same bounds
				.u8(0x49, 0x01, 0x7F).u16(28, 0, 4, 4).u8(0xF0).u24(0).u24(0x070809) // one field byte left out
				.share(2));
		// The pixels sit on both sides of each edge: 0x112244 at (7, 8) but 0xAABBCC at (8, 8). At
		// 16 to 23 the later order with the same bounds wins.
		assertEquals(0x112233, canvas.getRGB(3, 3));
		assertEquals(0x112244, canvas.getRGB(4, 4));
		assertEquals(0x112244, canvas.getRGB(7, 8));
		assertEquals(0xAABBCC, canvas.getRGB(8, 8));
		assertEquals(0xAABBCC, canvas.getRGB(15, 15));
		assertEquals(0x040506, canvas.getRGB(16, 16));
		assertEquals(0x040506, canvas.getRGB(23, 23));
		assertEquals(0x112244, canvas.getRGB(24, 24));
		assertEquals(0x070809, canvas.getRGB(28, 0));
	}

	@Test
	public void primaryOrdersDraw() throws Exception {
		Rdp rdp = rdp(24, 64, 32);
		// A white fill first, so pixels that no order may touch still read 0xFFFFFF.
		rdp.ProcessDataPDU(orders(1).u8(0x09, 0x0A, 0x7F).u16(0, 0, 64, 32).u24(0xFFFFFF).share(2));
		Pdu o = orders(9);
		o.u8(0x09, 0x00, 0x1F).u16(0, 0, 2, 2).u8(0x55); // DstBlt, invert
		o.u8(0x09, 0x01, 0xFF, 0x07).u16(4, 0, 8, 8).u8(0xF0).u24(0x0000FF).u24(0xFF0000).u8(0, 0, 2, 0); // hatch
		o.u8(0x09, 0x01, 0xFF, 0x0F).u16(12, 0, 8, 8).u8(0xF0).u24(0x0000FF).u24(0xFF0000).u8(1, 0, 3, 0x80).u8(0, 0, 0, 0, 0, 0, 0); // pattern, origin 1
		o.u8(0x09, 0x02, 0x7F).u16(20, 0, 8, 8).u8(0xCC).u16(4, 0); // ScrBlt
		o.u8(0x09, 0x09, 0x5E, 0x02).u16(0, 10, 5, 10).u8(13).u24(0x00FF00); // LineTo, copy pen
		o.u8(0x09, 0x16, 0x77).u16(10, 20).u8(13).u24(0x123456).u8(2, 3).u8(0x40 | 0x20, 5, 5); // Polyline
		o.u8(0x09, 0x0B, 0x3F).u32(3).u16(30, 0, 33, 3).u8(0); // SaveBitmap: save
		o.u8(0x09, 0x0A, 0x7F).u16(30, 0, 4, 4).u24(0x00FF00);
		o.u8(0x09, 0x0B, 0x20).u8(1); // restore
		rdp.ProcessDataPDU(o.share(2));
		// Inverting white gives black at (1, 1); (2, 1) lies outside the DstBlt and stays white.
		assertEquals(0, canvas.getRGB(1, 1));
		assertEquals(0xFFFFFF, canvas.getRGB(2, 1));
		assertEquals(0xFF0000, canvas.getRGB(5, 3)); // horizontal hatch line in the foreground
		assertEquals(0x0000FF, canvas.getRGB(5, 2));
		assertEquals(0x0000FF, canvas.getRGB(17, 0)); // pattern bit 0x80 where (x - origin) % 8 == 0
		assertEquals(0xFF0000, canvas.getRGB(12, 0));
		assertEquals(0xFF0000, canvas.getRGB(21, 3));
		assertEquals(0x0000FF, canvas.getRGB(21, 2));
		assertEquals(0x00FF00, canvas.getRGB(5, 10));
		assertEquals(0xFFFFFF, canvas.getRGB(6, 10));
		assertEquals(0x123456, canvas.getRGB(15, 20));
		assertEquals(0x123456, canvas.getRGB(15, 25));
		assertEquals(0xFFFFFF, canvas.getRGB(14, 25));
		// The restore brings back the white saved before the green fill at the same place.
		assertEquals(0xFFFFFF, canvas.getRGB(31, 1));
	}

	@Test
	public void ropAndRop2TruthTables() {
		// P, S and D hold the ROP3 index patterns 0xF0, 0xCC and 0xAA in every byte, so each
		// result byte equals its code. For example, s ^ d = 0x666666, p & s = 0xC0C0C0 and ~(s |
		// d) = 0x111111.
		int p = 0xF0F0F0, s = 0xCCCCCC, d = 0xAAAAAA;
		assertEquals(s, RdesktopCanvas.rop3(0xCC, p, s, d));
		assertEquals(s ^ d, RdesktopCanvas.rop3(0x66, p, s, d));
		assertEquals(p & s, RdesktopCanvas.rop3(0xC0, p, s, d));
		assertEquals((s & p | ~s & d) & 0xFFFFFF, RdesktopCanvas.rop3(0xE2, p, s, d));
		assertEquals(~(s | d) & 0xFFFFFF, RdesktopCanvas.rop3(0x11, p, s, d));
		// ROP2 codes and ROP3 equivalents that use only pattern and destination: copy pen 13 is
		// 0xF0, the pattern alone, and 11 is 0xAA, the destination unchanged.
		int[][] rop2 = { { 1, 0x00 }, { 6, 0x55 }, { 7, 0x5A }, { 9, 0xA0 }, { 11, 0xAA }, { 13, 0xF0 }, { 16, 0xFF } };
		for (int[] r : rop2)
			assertEquals(r[1], RdesktopCanvas.rop2to3(r[0]));
	}

	@Test
	public void cachedBitmapsThroughColourTables() throws Exception {
		// At 8 bpp, colour() uses a colour table when an order supplies one, and otherwise the
		// palette set next.
		Rdp rdp = rdp(8, 16, 8);
		rdp.ProcessDataPDU(Recording.palette(0, 0x0000FF, 0x0000F0).share(2));
		Pdu table = new Pdu().u8(2).u16(2).u8(0, 0, 0, 0).u8(0, 0, 0xFF, 0);
		byte[] rle = new Pdu().u8(0x64, 1).toBytes();
		Pdu o = orders(6);
		secondary(o, 0, 1, table.toBytes());
		secondary(o, 0, 0, new Pdu().u8(0, 0, 4, 2, 8).u16(8, 5).u8(1, 1, 1, 1, 1, 1, 1, 1).toBytes());
		secondary(o, 1 | 3 << 3 | (0x01 | 0x08) << 7, 5, new Pdu().u8(2, rle.length, 0x81, 0x2C).bytes(rle).toBytes());
		o.u8(0x09, 0x0D, 0xFF, 0x01).u16(0x0200, 0, 0, 4, 2).u8(0xCC).u16(0, 0, 5); // table 2
		o.u8(0x01, 0x1F, 0x01).u16(1, 6, 0, 2, 2).u16(300); // rev. 2 bitmap, the palette
		o.u8(0x09, 0x0E, 0xFF, 0x83, 0x80).u16(1, 10, 0, 2, 2).u8(0xC0).u16(0, 0).u24(0).u24(2).u16(300); // P & S
		rdp.ProcessDataPDU(o.share(2));
		// 0xFF0000 is not in the palette, so (3, 1) shows the cached colour table at work. (7, 1)
		// and (11, 1) show the two palette entries.
		assertEquals(0xFF0000, canvas.getRGB(3, 1));
		assertEquals(0x0000FF, canvas.getRGB(7, 1));
		assertEquals(0x0000F0, canvas.getRGB(11, 1));
		assertEquals(0, canvas.getRGB(12, 0));
	}

	@Test
	public void glyphAndFragmentCaches() throws Exception {
		Rdp rdp = rdp(24, 32, 8);
		Pdu glyphs = new Pdu().u8(0, 2).u16(0, 0, 0, 2, 2).u8(0xC0, 0xC0, 0, 0).u16(1, 0, 0, 1, 1).u8(0x80, 0, 0, 0);
		rdp.ProcessDataPDU(secondary(orders(1), 0, 3, glyphs.toBytes()).share(2));
		// text colour red, opaque rectangle green; deltas, a fragment kept and used with a 2-byte delta
		rdp.ProcessDataPDU(orders(2).u8(0x09, 0x1B, 0xFF, 0xFF, 0x3F).u8(0, 0, 0, 0).u24(0xFF0000).u24(0x00FF00)
				.u16(0, 0, 0, 0).u16(0, 0, 20, 4).u8(0, 0, 0, 0).u8(0, 0, 0, 0, 0, 0, 0).u16(1, 1)
				.u8(12).u8(0, 0, 1, 3, 0xFF, 0, 4, 0xFE, 0, 0x80, 5, 0)
				// a fixed increment of 6, no opaque rectangle
				.u8(0x01, 0x04, 0x10, 0x38).u8(6).u16(0).u16(1, 5).u8(3).u8(1, 1, 1).share(2));
		// Red glyph pixels on row 1. The green at (3, 1) and (13, 2) is the opaque rectangle
		// behind them, and (20, 1) keeps a new canvas's black.
		int[] red = { 1, 4, 9, 12 };
		for (int x : red)
			assertEquals(0xFF0000, canvas.getRGB(x, 1));
		assertEquals(0x00FF00, canvas.getRGB(3, 1));
		assertEquals(0x00FF00, canvas.getRGB(13, 2));
		assertEquals(0, canvas.getRGB(20, 1));
		// With a fixed increment of 6, the glyphs land 6 apart, at x = 7 and 13, and (8, 5) stays
		// black.
		assertEquals(0xFF0000, canvas.getRGB(7, 5));
		assertEquals(0xFF0000, canvas.getRGB(13, 5));
		assertEquals(0, canvas.getRGB(8, 5));
	}

	@Test
	public void pointerShapesAndPositions() throws Exception {
		// The pointer is 2x2 with hotspot (1, 0) and cache index 4. readColourPointer uses 6-byte
		// XOR rows and 2-byte AND rows. Top row y = 0 reads stored row 1, so the array starts
		// 0xFF0000, 0. The AND byte 0x40 shifted right by 7 - 1 masks pixel (1, 0).
		Rdp rdp = rdp(24, 16, 16);
		// 2x2: XOR rows bottom-up (6 bytes, already even), AND mask rows bottom-up; top-right transparent
		Pdu pointer = new Pdu().u16(6, 0, 4, 1, 0, 2, 2, 4, 12).u24(0x0000FF).u24(0x00FF00).u24(0xFF0000).u24(0)
				.u8(0x00, 0, 0x40, 0);
		rdp.ProcessDataPDU(pointer.share(0x1B));
		assertArrayEquals(new int[] { 0xFF0000, 0, 0x0000FF, 0x00FF00 }, canvas.pointer.getCursor());
		assertArrayEquals(new int[] { 0, 1, 0, 0 }, canvas.pointer.getCurmask());
		assertEquals(1, canvas.pointer.getPointx());
		// Kept so the cached-pointer message can be checked to return this same object.
		MouseCursor cached = canvas.pointer;
		// The value 0 hides the pointer; 0x7F00, being non-zero, brings back the 11-pixel-wide
		// default arrow.
		rdp.ProcessDataPDU(new Pdu().u16(1, 0).u32(0).share(0x1B));
		assertNull(canvas.pointer);
		rdp.ProcessDataPDU(new Pdu().u16(1, 0).u32(0x7F00).share(0x1B));
		assertEquals(11, canvas.pointer.getWidth());
		rdp.ProcessDataPDU(new Pdu().u16(7, 0, 4).share(0x1B));
		assertEquals(cached, canvas.pointer);
		// x is read before y, giving pointerX 7 and pointerY 9.
		rdp.ProcessDataPDU(new Pdu().u16(3, 0, 7, 9).share(0x1B));
		assertEquals(9, canvas.pointerY);
		// a mouse-move record moves it too
		new DefaultPlayControl(rdp.opt, null, rdp).processData(5, new byte[] { 0, 12, 0, 3 }, true);
		assertEquals(12, canvas.pointerX);
		// Reset clears the pointer map, so index 4 finds nothing and the default arrow from Reset
		// stays.
		rdp.Reset();
		assertEquals(11, canvas.pointer.getWidth());
		rdp.ProcessDataPDU(new Pdu().u16(7, 0, 4).share(0x1B));
		assertEquals(11, canvas.pointer.getWidth());
	}

	@Test
	public void unsupportedDataAndReset() throws Exception {
		Rdp rdp = rdp(24, 8, 8);
		// Both malformed order streams must end in OrderException thrown through ProcessDataPDU.
		byte[][] bad = { orders(1).u8(0x09, 0x13, 0x01).u8(0).share(2), orders(1).u8(0x02).share(2) };
		for (byte[] pdu : bad) {
			try {
				rdp.ProcessDataPDU(pdu);
				fail();
			} catch (OrderException e) {
			}
		}
		byte[] bulk = orders(0).share(2);
		// ProcessDataPDU reads compressedType at offset 9, so 0x20 sets PACKET_COMPRESSED and
		// throws before any order is read.
		bulk[9] = 0x20;
		try {
			rdp.ProcessDataPDU(bulk);
			fail();
		} catch (RplaybackException e) {
		}
		// an unknown secondary order is skipped by its length; other pduType2 values change nothing
		Pdu skipped = secondary(orders(2), 0, 7, new Pdu().u8(1, 2, 3, 4, 5, 6, 7, 8).toBytes());
		rdp.ProcessDataPDU(skipped.u8(0x09, 0x0A, 0x7F).u16(0, 0, 8, 8).u24(0x0000FF).share(2));
		// 0x1F is neither 0x02 nor 0x1B, so ProcessDataPDU only flushes the canvas.
		rdp.ProcessDataPDU(orders(1).u8(0x09, 0x0A, 0x7F).u16(0, 0, 8, 8).u24(0xFF).share(0x1F));
		// The blue comes from the fill after the skipped secondary order, which shows the skip
		// kept the stream aligned.
		assertEquals(0x0000FF, canvas.getRGB(7, 7));
		rdp.Reset();
		// Reset clears the canvas to black.
		assertEquals(0, canvas.getRGB(7, 7));
		// order state is gone: a PatBlt is the default type again
		rdp.ProcessDataPDU(orders(1).u8(0x01, 0x7F, 0x00).u16(0, 0, 8, 8).u8(0xF0).u24(0).u24(0x00FF00).share(2));
		assertEquals(0x00FF00, canvas.getRGB(7, 7));
	}
}
