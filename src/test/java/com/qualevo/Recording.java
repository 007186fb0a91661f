package com.qualevo;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes recordings in DefaultPlayReader's layout, and the Share Data PDUs that they carry.
 * main writes the sample recording: java -cp target/classes:target/test-classes
 * com.qualevo.Recording stubs/sample.bhr [bpp].
 */
public class Recording {

	public static final long BEGIN = 1796119200L; // 2026-12-01 10:00:00 UTC

	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(bytes);
	private TreeMap<Long, ByteArrayOutputStream> records = new TreeMap<Long, ByteArrayOutputStream>();

	public Recording(String info, int width, int height, int bpp, int seconds) throws IOException {
		byte[] text = info.getBytes(StandardCharsets.UTF_8);
		out.writeBytes("bhr");
		out.writeByte(1);
		out.writeInt(40 + text.length);
		out.writeInt((int) BEGIN);
		out.writeInt(0);
		out.writeInt((int) BEGIN + seconds);
		out.writeInt(0);
		out.writeInt(text.length);
		out.write(text);
		out.writeInt(15);
		out.writeShort(width);
		out.writeShort(height);
		out.writeByte(bpp);
	}

	public static String info(String user) {
		return "{\"username\":\"" + user + "\",\"resource_name\":\"win-server-01\",\"resource_ip\":\"192.0.2.10\","
				+ "\"resource_port\":3389,\"account\":\"administrator\",\"tool_name\":\"mstsc\"}";
	}

	/**
	 * Commands (type 1) follow the header as they come; the other records follow in time order.
	 */
	public Recording record(int type, long ms, byte[] data) throws IOException {
		if (!records.containsKey(ms))
			records.put(ms, new ByteArrayOutputStream());
		DataOutputStream record = type == 1 ? out : new DataOutputStream(records.get(ms));
		record.writeByte(type);
		record.writeInt(data.length + 8);
		record.writeInt((int) (BEGIN + ms / 1000));
		record.writeInt((int) (ms % 1000) * 1000000);
		record.write(data);
		return this;
	}

	public Recording command(long ms, String cmd) throws IOException {
		return record(1, ms, cmd.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A screen PDU as type 4 (deflated) or 14 (stored), after its 4-byte unpacked length.
	 */
	public Recording screen(long ms, byte[] pdu, boolean deflate) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		new DataOutputStream(data).writeInt(pdu.length);
		if (deflate) {
			DeflaterOutputStream zip = new DeflaterOutputStream(data);
			zip.write(pdu);
			zip.close();
		} else {
			data.write(pdu);
		}
		return record(deflate ? 4 : 14, ms, data.toByteArray());
	}

	public Recording mouseMove(long ms, int x, int y) throws IOException {
		return record(5, ms, new byte[] { (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y });
	}

	public byte[] toBytes() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(bytes.toByteArray(), 0, bytes.size());
		for (Map.Entry<Long, ByteArrayOutputStream> e : records.entrySet())
			all.write(e.getValue().toByteArray(), 0, e.getValue().size());
		return all.toByteArray();
	}

	public File write(File file) throws IOException {
		Files.write(file.toPath(), toBytes());
		return file;
	}

	/**
	 * Little-endian bytes of a PDU body.
	 */
	public static class Pdu {
		private ByteArrayOutputStream b = new ByteArrayOutputStream();

		public Pdu u8(int... values) {
			for (int v : values)
				b.write(v);
			return this;
		}

		public Pdu u16(int... values) {
			for (int v : values)
				u8(v, v >> 8);
			return this;
		}

		public Pdu u32(int v) {
			return u16(v, v >> 16);
		}

		public Pdu u24(int v) {
			return u8(v, v >> 8, v >> 16);
		}

		/**
		 * Raw pixel values, Bpp bytes each.
		 */
		public Pdu pels(int Bpp, int... values) {
			for (int v : values)
				for (int i = 0; i < Bpp; i++)
					u8(v >> (8 * i));
			return this;
		}

		public Pdu bytes(byte[] data) {
			b.write(data, 0, data.length);
			return this;
		}

		public byte[] toBytes() {
			return b.toByteArray();
		}

		public int size() {
			return b.size();
		}

		/**
		 * This body behind a share data header of pduType2 (2 update, 0x1B pointer).
		 */
		public byte[] share(int pduType2) {
			return new Pdu().u32(0x103EA).u8(0, 1).u16(size() + 4).u8(pduType2, 0).u16(0).bytes(toBytes()).toBytes();
		}
	}

	public static Pdu orders(int count) {
		return new Pdu().u16(0, 0, count, 0);
	}

	public static Pdu bitmaps(int count) {
		return new Pdu().u16(1, count);
	}

	public static Pdu bitmap(int left, int top, int width, int height, int bpp, int flags, byte[] data) {
		return new Pdu().u16(left, top, left + width - 1, top + height - 1, width, height, bpp, flags, data.length).bytes(data);
	}

	public static Pdu palette(int... rgb) {
		Pdu p = new Pdu().u16(2, 0).u32(rgb.length);
		for (int c : rgb)
			p.u8(c >> 16, c >> 8, c);
		return p;
	}

	/**
	 * A secondary order header: the body that follows is orderLength + 13 - 6 bytes long.
	 */
	public static Pdu secondary(Pdu order, int extraFlags, int type, byte[] body) {
		return order.u8(0x03).u16(body.length - 7, extraFlags).u8(type).bytes(body);
	}

	/**
	 * Raw value of an RGB colour at a depth; at 8 bpp the colour must be in SAMPLE_PALETTE.
	 */
	public static int raw(int rgb, int bpp) {
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		switch (bpp) {
		case 8:
			for (int i = 0; i < SAMPLE_PALETTE.length; i++)
				if (SAMPLE_PALETTE[i] == rgb)
					return i;
			throw new IllegalArgumentException("not in the palette");
		case 15:
			return (r >> 3) << 10 | (g >> 3) << 5 | b >> 3;
		case 16:
			return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
		default:
			return rgb;
		}
	}

	public static final int[] SAMPLE_PALETTE = { 0x000000, 0xFFFFFF, 0x008080, 0x0000A8, 0xC0C0C0, 0xF80000, 0x00F800,
			0xF8F800, 0x404040, 0x8000F8 };

	private static byte[] glyph(char c) {
		BufferedImage image = new BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
		g.drawString(String.valueOf(c), 0, 10);
		byte[] data = new byte[12];
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 8; x++)
				if ((image.getRGB(x, y) & 0xFF) > 0x60)
					data[y] |= 0x80 >> x;
		return data;
	}

	/**
	 * The sample: commands, a desktop drawn with every update type, order and cache, a moving
	 * pointer, mouse buttons and keys, over ten seconds.
	 */
	public static void main(String[] args) throws IOException {
		int bpp = args.length > 1 ? Integer.parseInt(args[1]) : 16, Bpp = (bpp + 7) / 8;
		int desktop = raw(0x008080, bpp), white = raw(0xFFFFFF, bpp), blue = raw(0x0000A8, bpp), grey = raw(0xC0C0C0, bpp);
		int red = raw(0xF80000, bpp), green = raw(0x00F800, bpp), yellow = raw(0xF8F800, bpp), dark = raw(0x404040, bpp);
		int violet = raw(0x8000F8, bpp);
		Recording r = new Recording(info("alice"), 640, 400, bpp, 10);
		String[] commands = { "whoami", "ls -l", "cd /var/log", "tail -n 20 syslog", "exit" };
		for (int i = 0; i < commands.length; i++)
			r.command(1000 + 1800 * i, commands[i]);

		r.screen(0, palette(SAMPLE_PALETTE).share(2), false);
		r.screen(0, new Pdu().u16(3, 0).share(2), false);
		// a 16x16 colour pointer: a red square with a white edge, hotspot in its middle
		Pdu xor = new Pdu(), and = new Pdu();
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++)
				xor.u24(x == 0 || y == 0 || x == 15 || y == 15 ? 0xFFFFFF : 0xF80000);
			and.u8(y < 4 ? 0xFF : 0x0F, y < 4 ? 0xFF : 0xF0);
		}
		r.screen(0, new Pdu().u16(6, 0, 0, 8, 8, 16, 16, and.size(), xor.size()).bytes(xor.toBytes()).bytes(and.toBytes()).share(0x1B), true);
		r.screen(100, orders(1).u8(0x09, 0x0A, 0x7F).u16(0, 0, 640, 400).u24(desktop).share(2), true);

		// bitmaps: uncompressed gradient, interleaved RLE with and without its header
		Pdu plain = new Pdu();
		for (int y = 31; y >= 0; y--)
			for (int x = 0; x < 32; x++)
				plain.pels(Bpp, raw(SAMPLE_PALETTE[(x / 8 + y / 8) % SAMPLE_PALETTE.length], bpp));
		Pdu rle = new Pdu().u8(0x60 | 0, 48 - 32).pels(Bpp, red) // colour run, first line
				.u8(0x00, 48 * 3 - 32) // background run: three lines like the one above
				.u8(0xE0 | 12).pels(Bpp, yellow, blue) // dithered run, 24 pixels
				.u8(0x00, 48 * 2 - 24 - 32) // background run
				.u8(0xD0 | 6).pels(Bpp, white).u8(0xF0, 0x0F, 0xAA, 0x55, 0xCC, 0x33) // set fg, fg/bg image
				.u8(0x80 | 8).pels(Bpp, green, green, violet, violet, green, green, violet, violet) // colour image
				.u8(0xF0).u16(48 * 24 - 344); // mega background run to the end
		byte[] rleData = rle.toBytes();
		r.screen(500, bitmaps(3).bytes(bitmap(16, 16, 32, 32, bpp, 0, plain.toBytes()).toBytes())
				.bytes(bitmap(64, 16, 48, 24, bpp, 1, new Pdu().u16(0, rleData.length, 48 * Bpp, 48 * 24 * Bpp).bytes(rleData).toBytes()).toBytes())
				.bytes(bitmap(128, 16, 48, 24, bpp, 0x401, rleData).toBytes()).share(2), true);
		r.screen(500, new Pdu().u16(3, 0, 200, 150).share(0x1B), false);

		// a window: title bar, body, hatched and patterned areas, one clipped by bounds
		r.screen(1500, orders(5).u8(0x01, 0x7F).u16(100, 80, 420, 20).u24(blue)
				.u8(0x49, 0x01, 0x7F).u16(100, 100, 420, 220).u8(0xF0).u24(grey).u24(grey)
				.u8(0x11, 0xDF, 0x07).u8(10, 10, -100, -120).u8(0xF0).u24(dark).u8(0, 0, 2, 4)
				.u8(0x05, 0xFF, 0x0F).u8(0x0F).u16(340, 110, 479, 179).u16(340, 110, 160, 90).u8(0xF0).u24(white).u24(blue).u8(0, 0, 3, 0xAA).u8(0x55, 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55)
				.u8(0x05, 0x1F, 0x00).u8(0xF0, 80, -30, -40, -80).u16(420, 80, 30, 30).u8(0x55)
				.share(2), true);
		// lines: LineTo with copy pen and inverting pen, a polyline zigzag
		Pdu deltas = new Pdu().u8(0x00, 0x00).u8(20, 30, 20, 0x80 - 30, 20, 30, 20, 0x80 - 30, 20, 30, 20, 0x80 - 30, 0x80, 40, 0x00);
		r.screen(2500, orders(3).u8(0x09, 0x09, 0x5E, 0x02).u16(110, 300, 500, 300).u8(13).u24(red)
				.u8(0x41, 0x54).u16(310, 310).u8(6)
				.u8(0x09, 0x16, 0x77).u16(110, 250).u8(13).u24(violet).u8(7).u8(deltas.size()).bytes(deltas.toBytes())
				.share(2), true);
		// text: glyphs cached, then written with a fixed increment and with deltas and fragments
		String letters = "BHR PLAYEOKT";
		Pdu glyphs = new Pdu().u8(0, letters.length());
		for (int i = 0; i < letters.length(); i++)
			glyphs.u16(i, 0, (short) -10, 8, 12).bytes(glyph(letters.charAt(i)));
		r.screen(3500, secondary(orders(1), 0, 3, glyphs.toBytes()).share(2), true);
		Pdu title = new Pdu();
		for (char c : "BHR PLAYER".toCharArray())
			title.u8(letters.indexOf(c));
		r.screen(3600, orders(2).u8(0x09, 0x1B, 0xFF, 0xFF, 0x3F).u8(0, 0, 9, 0).u24(white).u24(blue).u16(104, 82, 300, 98).u16(0, 0, 0, 0)
				.u8(0, 0, 0, 0).u8(0, 0, 0, 0, 0, 0, 0).u16(106, 92).u8(title.size()).bytes(title.toBytes())
				.u8(0x01, 0x34, 0x3C, 0x38).u8(0).u24(dark).u24(white).u16(108, 128, 250, 144).u16(110, 140)
				.u8(21).u8(1, 0, 8, 10, 5, 9, 5, 9, 9, 9, 0xFF, 0, 10, 0xFE, 0, 20, 0xFE, 0, 0x80, 20, 0)
				.share(2), true);
		// icons: colour table, cached bitmaps (rev. 1 uncompressed, rev. 2 compressed), MemBlt, Mem3Blt
		Pdu table = new Pdu().u8(0).u16(256);
		for (int i = 0; i < 256; i++)
			table.u8(i * 7, 255 - i, i).u8(0);
		Pdu icon = new Pdu();
		for (int y = 15; y >= 0; y--)
			for (int x = 0; x < 16; x++)
				icon.pels(Bpp, bpp == 8 ? (x * 16 + y) & 0xFF : (x + y) % 3 == 0 ? yellow : x < 8 ? red : blue);
		byte[] iconRle = new Pdu().u8(0x60 | 16).pels(Bpp, green).u8(0xE0 | 8).pels(Bpp, white, red).u8(0xF0).u16(16 * 14).toBytes();
		Pdu caches = new Pdu().u16(0, 0, 4, 0);
		secondary(caches, 0, 1, table.toBytes());
		secondary(caches, 0, 0, new Pdu().u8(0, 0, 16, 16, bpp).u16(icon.size(), 7).bytes(icon.toBytes()).toBytes());
		secondary(caches, 1 | (Bpp + 2) << 3 | (0x01 | 0x08) << 7, 5, new Pdu().u8(16, iconRle.length, 3).bytes(iconRle).toBytes());
		caches.u8(0x09, 0x0D, 0xFF, 0x01).u16(0, 380, 230, 16, 16).u8(0xCC).u16(0, 0, 7);
		r.screen(4500, caches.share(2), true);
		r.screen(4600, orders(3).u8(0x19, 0x0D, 0x06, 0x00).u8(24, 0).u8(0x11, 0x03, 0x01).u16(1).u8(24).u16(3)
				.u8(0x49, 0x0E, 0xFF, 0xFF).u16(1, 480, 230, 16, 16).u8(0xC0).u16(0, 0).u24(white).u24(dark).u8(0, 0, 3, 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55).u16(3)
				.share(2), true);
		// a menu over the window, its screen area saved and then restored; the pointer hides and comes back
		r.screen(5500, orders(2).u8(0x09, 0x0B, 0x3F).u32(0).u16(150, 150, 269, 229).u8(0)
				.u8(0x09, 0x0A, 0x7F).u16(150, 150, 120, 80).u24(white).share(2), true);
		r.screen(6000, new Pdu().u16(1, 0).u32(0).share(0x1B), false);
		r.screen(6500, new Pdu().u16(1, 0).u32(0x7F00).share(0x1B), false);
		r.screen(7000, orders(1).u8(0x09, 0x0B, 0x20).u8(1).share(2), true);
		r.screen(7000, new Pdu().u16(7, 0, 0).share(0x1B), false);
		// screen to screen copy of the title bar, and an inverted strip
		r.screen(7500, orders(2).u8(0x0D, 0x02, 0x7F, 0x0F).u16(100, 340, 249, 359).u16(100, 340, 200, 20).u8(0xCC).u16(100, 80)
				.u8(0x2D, 0x00, 0x1F).u16(200, 340, 200, 20).u8(0x55).share(2), true);

		// pointer path, mouse buttons and keys
		for (int t = 0; t <= 9500; t += 100) {
			double a = t / 1500.0;
			r.mouseMove(t + 50, 320 + (int) (200 * Math.cos(a)), 200 + (int) (120 * Math.sin(a)));
		}
		int[][] clicks = { { 2000, 102 }, { 2200, 101 }, { 5000, 104 }, { 5200, 103 }, { 8000, 106 }, { 8200, 105 } };
		for (int[] c : clicks)
			r.record(6, c[0], new byte[] { (byte) c[1] });
		String[] keys = { "l", "s", " ", "-", "l", "[Enter]" };
		for (int i = 0; i < keys.length; i++)
			r.record(7, 3000 + 150 * i, keys[i].getBytes(StandardCharsets.UTF_8));
		r.screen(10000, new Pdu().u16(3, 0).share(2), false);
		r.write(new File(args[0]));
	}
}
