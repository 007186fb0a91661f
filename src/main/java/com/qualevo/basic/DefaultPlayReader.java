/*
 * Parses a recording from a stream. readHeader checks the magic and version, then copies the
 * times, info text, service type, screen size and colour depth into Options. readCmdlist then
 * collects the leading command records, and readPacket returns the remaining records one by one.
 * Every packet read is kept in a list, so reset lets playback walk the same packets again from
 * memory before reading further from the stream.
 */
package com.qualevo.basic;

import com.jaldetra.playback.Options;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DefaultPlayReader {

	protected DataInputStream in = null;
	protected int firstDataType = 0;
	protected boolean firstData = false;
	
	protected List<DefaultPlayPacket> packetList = null;
	protected int curIndex = 0;
	
	protected Options opt = null;

	public DefaultPlayReader(InputStream in, Options opt) {
		this.in = new DataInputStream(in);
		this.opt = opt;
		packetList =  new ArrayList<DefaultPlayPacket>();
	}

	public void readHeader() throws Exception {
		byte[] flag = new byte[3];
		in.read(flag, 0, 3);
		if (!new String(flag).equals("bhr"))
			throw new Exception("Invalid file");

		int version = in.readByte();
		if (version != 1)
			throw new FileFormatException();

		// 4 bytes: length of header
		in.readInt();

		long beginsecond = in.readInt();
		long beginnsecond = in.readInt();
		long endsecond = in.readInt();
		long endnsecond = in.readInt();

		// Converted as in DefaultPlayPacket.getPktTime, truncating nanoseconds to whole
		// milliseconds.
		opt.beginmillisecond = beginsecond * 1000 + beginnsecond / 1000 / 1000;
		opt.endmillisecond = endsecond * 1000 + endnsecond / 1000 / 1000;

		// Info len
		int infolen = in.readInt();
		if (infolen < 0)
			throw new Exception("Invalid file");
		byte[] info = readBytes(infolen);
		opt.Info = new String(info);

		opt.servicetype = in.readInt();

		opt.width = in.readShort();
		opt.height = in.readShort();
		int bpp = in.readByte();
		opt.set_bpp(bpp);
	}

	public DefaultPlayPacket readPacket() throws IOException, EndException {
		// Cached packets are served first after reset. Once the list is exhausted, reading
		// continues from the stream where it stopped.
		if(curIndex < packetList.size())
		{
			return packetList.get(curIndex++);
		}

		int type;
		// readCmdlist has already consumed the type byte of the first non-command record, so that
		// byte is used here instead of reading another.
		if(firstData)
		{
			firstData = false;
			type = firstDataType;
		}else
		{
			type = in.readByte();
		}
		int len = in.readInt();
		int second = in.readInt();
		int nsecond = in.readInt();
		
		if(len < 8)
		{
			throw new IOException("Invalid packet length!");
		}
		// The length covers the two time fields plus the payload, so len 20 leaves 12 payload
		// bytes.
		int datalen = len - 8;
		byte[] data = readBytes(datalen);

		DefaultPlayPacket packet = new DefaultPlayPacket(type, second, nsecond, data);
		packetList.add(packet);
		curIndex++;
		return packet;
	}
	
	public void reset() {
		curIndex = 0;
	}
	
	public List<Operation> readCmdlist() throws IOException, EndException {
		ArrayList<Operation> cmdList = new ArrayList<Operation>();
		int type = in.readByte();
		while (type == Const.DATA_TYPE_CMD) {
			int len = in.readInt();
			long second = in.readInt();
			long nsecond = in.readInt();
			
			if(len < 8)
			{
				throw new IOException("Invalid packet length!");
			}
			int cmdlen = len - 8;
			byte[] cmd = readBytes(cmdlen);
			long millisecond = second * 1000 + nsecond / 1000 / 1000;
			cmdList.add(new Operation(millisecond, new String(cmd,"UTF-8")));

			type = in.readByte();
		}
		// The loop ends only after reading one type byte too many. Saving it lets readPacket start
		// on the right record.
		firstDataType = type;
		firstData = true;
		return cmdList;
	}

	private byte[] readBytes(int length) throws IOException, EndException {
		if(length < 0)
		{
			throw new IOException("Invalid length!");
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int total = length;
		while(total>0)
		{
			int ret = in.read(chunk, 0, Math.min(chunk.length, total));
			if(ret == -1)
			{
				throw new EndException("File Eof!");
			}
			buf.write(chunk, 0, ret);
			total -= ret;
		}
		return buf.toByteArray();
	}

}
