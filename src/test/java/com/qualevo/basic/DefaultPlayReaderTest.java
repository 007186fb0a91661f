/*
 * Checks DefaultPlayReader on bytes built by Recording: readHeader fills the shared Options,
 * readCmdlist then takes the commands that follow the header, and readPacket returns the remaining
 * records in time order until EOFException. Malformed input is checked by exact exception class
 * through fails(), and DefaultPlayPacket.getData decodes deflated and stored screen records.
 */
package com.qualevo.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.jaldetra.playback.Options;
import com.qualevo.Recording;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

import org.junit.Test;

public class DefaultPlayReaderTest {

	private Options opt = new Options();

	private DefaultPlayReader reader(byte[] data) {
		return new DefaultPlayReader(new ByteArrayInputStream(data), opt);
	}

	/**
	 * Requires the exact class, not a subclass; fail() throws an AssertionError, which is no
	 * Exception, so it passes the catch and fails the test.
	 */
	private static void fails(Class<? extends Exception> expected, Callable call) {
		try {
			call.run();
			fail();
		} catch (Exception e) {
			assertEquals(expected, e.getClass());
		}
	}

	interface Callable {
		void run() throws Exception;
	}

	@Test
	public void headerChecks() throws Exception {
		byte[] good = new Recording(Recording.info("bob"), 800, 600, 15, 90).toBytes();
		DefaultPlayReader reader = reader(good);
		reader.readHeader();
		assertEquals(Recording.BEGIN * 1000, opt.beginmillisecond);
		assertEquals(Recording.BEGIN * 1000 + 90000, opt.endmillisecond);
		assertEquals(Recording.info("bob"), opt.Info);
		assertEquals(800, opt.width);
		// 15 bpp rounds up to 2 bytes per pixel.
		assertEquals(2, opt.Bpp);

		byte[] magic = good.clone();
		magic[2] = 'x';
		// A bad magic must throw a plain Exception, not a subclass.
		fails(Exception.class, () -> reader(magic).readHeader());
		byte[] version = good.clone();
		version[3] = 2;
		fails(FileFormatException.class, () -> reader(version).readHeader());
	}

	@Test
	public void commandsThenRecordsReplayedFromMemory() throws Exception {
		Recording r = new Recording(Recording.info("bob"), 8, 8, 24, 2);
		r.command(1250, "ls -l").command(1500, "cat 日志");
		r.record(7, 1000, "a".getBytes()).record(5, 2000, new byte[] { 0, 1, 0, 2 });
		DefaultPlayReader reader = reader(r.toBytes());
		reader.readHeader();
		List<Operation> commands = reader.readCmdlist();
		assertEquals(2, commands.size());
		// Commands come straight after the header even though the key record at 1000 ms is earlier
		// in time.
		assertEquals(Recording.BEGIN * 1000 + 1250, commands.get(0).Millisecond);
		assertEquals("cat 日志", commands.get(1).Cmd);
		DefaultPlayPacket first = reader.readPacket();
		assertEquals(7, first.getType());
		assertEquals(Recording.BEGIN * 1000 + 1000, first.getPktTime());
		assertEquals(5, reader.readPacket().getType());
		fails(EOFException.class, () -> reader.readPacket());
		reader.reset();
		// After reset the same packet object comes back, so records are replayed from memory, not
		// read again.
		assertSame(first, reader.readPacket());
	}

	@Test
	public void shortAndTruncatedRecords() throws Exception {
		byte[] header = new Recording("{}", 8, 8, 24, 1).toBytes();
		byte[] shortRecord = Arrays.copyOf(header, header.length + 13);
		// Byte 4 of a record is the low byte of its big-endian length, so this zero-type record
		// claims 7 bytes, fewer than the 8 of its timestamp.
		shortRecord[header.length + 4] = 7;
		DefaultPlayReader reader = reader(shortRecord);
		reader.readHeader();
		fails(IOException.class, () -> reader.readPacket());

		byte[] whole = new Recording("{}", 8, 8, 24, 1).record(7, 0, "abcdef".getBytes()).toBytes();
		// Two of the six data bytes are cut off.
		DefaultPlayReader truncated = reader(Arrays.copyOf(whole, whole.length - 2));
		truncated.readHeader();
		truncated.readCmdlist();
		fails(EndException.class, () -> truncated.readPacket());
	}

	@Test
	public void deflatedAndStoredPackets() throws Exception {
		byte[] pdu = { 1, 2, 3, 4, 5 };
		byte[] file = new Recording("{}", 8, 8, 24, 1).screen(0, pdu, true).screen(1, pdu, false).record(6, 2, pdu).toBytes();
		DefaultPlayReader reader = reader(file);
		reader.readHeader();
		reader.readCmdlist();
		DefaultPlayPacket deflated = reader.readPacket(), stored = reader.readPacket();
		assertEquals(4, deflated.getType());
		assertArrayEquals(pdu, deflated.getData());
		assertEquals(14, stored.getType());
		assertArrayEquals(pdu, stored.getData());
		assertArrayEquals(pdu, reader.readPacket().getData());

		// A stored packet whose 4-byte length prefix says 9 but carries only 2 bytes.
		byte[] tooLong = { 0, 0, 0, 9, 1, 2 };
		fails(DataFormatException.class, () -> new DefaultPlayPacket(14, 0, 0, tooLong).getData());
		byte[] longer = deflated.data.clone();
		longer[3] = 9; // more than the five bytes that inflate
		fails(DataFormatException.class, () -> new DefaultPlayPacket(4, 0, 0, longer).getData());
	}
}
