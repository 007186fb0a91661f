/*
 * Holds one recorded packet: a type code, a timestamp split into seconds and nanoseconds, and its
 * raw payload. getPktTime merges the timestamp into milliseconds. getData unpacks the payload on
 * each call according to the type: it inflates deflate-compressed data, copies length-prefixed
 * plain data, or returns the bytes as they are.
 */
package com.qualevo.basic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.InflaterInputStream;

/**
 * 数据包实体，封装了数据包的基本属性以及操作
 */
public class DefaultPlayPacket {

	protected int type = 0; //类型
	protected long second = 0; //秒
	protected long nsecond = 0; //纳秒
	protected int rawdatalen = 0;
	protected byte[] data = null; //数据

	public DefaultPlayPacket(int type, long second, long nsecond, byte[] data) {
		this.type = type;
		this.second = second;
		this.nsecond = nsecond;
		this.data = data;
	}

	/**
	 * 
	 * @return 类型
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return second
	 */
	public long getSecond() {
		return second;
	}

	/**
	 * @return nsecond
	 */
	public long getNSecond() {
		return nsecond;
	}
	
	/**
	 * 
	 * @return 毫秒表示的时间
	 */
	public long getPktTime()
	{
		// Nanoseconds are truncated to whole milliseconds: second 5 and nsecond 250999999 give
		// 5250.
		return second*1000 + nsecond/1000/1000;
	}
	
	/**
	 * @return length
	 */
	public int getLength() {
		return data.length;
	}
	
	/**
	 * 当数据为压缩数据时，进行解压缩
	 * @return data
	 * @throws IOException
	 * @throws DataFormatException
	 */
	public byte[] getData() throws IOException, DataFormatException {
		byte[] rawdata = null;
		if(type==Const.DATA_TYPE_PLAYBACK || type==Const.DATA_TYPE_PLAYBACK_UNZIP)
		{
			// Both playback types start with a four-byte length of the unpacked payload, and the
			// rest of the data follows from offset 4.
			int rawdatalen = Utils.getBigEndianint(data, 0, 4);
			if(rawdatalen < 0)
			{
				throw new DataFormatException("Invalid data length!");
			}
			if(type==Const.DATA_TYPE_PLAYBACK)		
			{
				// Inflates exactly rawdatalen bytes. A stream that ends earlier throws
				// DataFormatException, and any inflated bytes beyond that length are ignored.
				try(InputStream in = new InflaterInputStream(new ByteArrayInputStream(data, 4, data.length-4)))
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(rawdatalen, 8192));
					byte[] buf = new byte[8192];
					int total = rawdatalen;
					int ret = 0;
					while(total>0)
					{
						ret = in.read(buf, 0, Math.min(buf.length, total));
						if(ret==-1)
						{
							throw new DataFormatException("Unzip Error!");
						}
						out.write(buf, 0, ret);
						total -= ret;
					}
					rawdata = out.toByteArray();
				}
			}else
			{
				if(rawdatalen > data.length - 4)
				{
					throw new DataFormatException("Invalid data length!");
				}
				rawdata = new byte[rawdatalen];
				System.arraycopy(data, 4, rawdata, 0, rawdatalen);
			}

		}else
		{
			// Other types return the stored array itself, so changes made by the caller show up in
			// this packet.
			rawdata = data;
		}
		return rawdata;
	}
	
}
