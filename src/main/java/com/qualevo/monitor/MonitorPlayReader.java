package com.qualevo.monitor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qualevo.basic.DefaultPlayPacket;
import com.qualevo.basic.DefaultPlayReader;
import com.qualevo.basic.EndException;
import com.qualevo.basic.SocketUtil;
import com.qualevo.basic.Utils;
import com.qualevo.basic.ValidateResultUtil;
import com.jaldetra.playback.Options;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the stored part of a live session through DefaultPlayReader, then its new records from
 * the monitor server. A message either way is a 4-byte big-endian length and that many bytes of
 * UTF-8 JSON; after an accepted start the server sends records in the recording's own layout.
 */
public class MonitorPlayReader extends DefaultPlayReader {

	private DataInputStream live = null;

	public MonitorPlayReader(InputStream in, Options opt) {
		super(in, opt);
	}

	private JSONObject request(int type) {
		JSONObject json = new JSONObject();
		json.put("version", 1);
		json.put("type", type);
		json.put("subType", 1);
		json.put("session_guid", opt.argument.session_guid);
		json.put("user_id", opt.argument.user_id);
		json.put("auth_key", opt.argument.auth_key);
		return json;
	}

	private InputStream send(JSONObject json) throws IOException {
		byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		byte[] msg = new byte[4 + body.length];
		Utils.setBigEndianint(msg, 0, body.length, 4);
		System.arraycopy(body, 0, msg, 4, body.length);
		InputStream answer = SocketUtil.getData(msg);
		if (answer == null) {
			throw new SocketException(opt.getString("SESSION_ENDED_TIPS"));
		}
		return answer;
	}

	/**
	 * Connects to the first of server_addresses (host:port, comma-separated) that opens and asks
	 * for the session's live data.
	 */
	public void startSessionMonitor() throws IOException {
		IOException failure = new IOException(opt.getString("MONITOR_SERVER_UNREACHABLE"));
		boolean opened = false;
		for (String address : opt.argument.server_addresses.split(",")) {
			try {
				int colon = address.lastIndexOf(':');
				SocketUtil.openSocket(address.substring(0, colon).trim(), Integer.parseInt(address.substring(colon + 1).trim()));
				opened = true;
				break;
			} catch (IOException | RuntimeException e) {
				failure.addSuppressed(e);
			}
		}
		if (!opened) {
			throw failure;
		}
		live = new DataInputStream(send(request(1)));
		byte[] body = new byte[live.readInt()];
		live.readFully(body);
		JSONObject answer = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
		ValidateResultUtil.validateResultHeader(answer, 1, 1, 2, opt);
		if (answer.getIntValue("result") != 0) {
			throw new IOException(answer.getString("message"));
		}
	}

	/**
	 * The next live record, or null when none came in time. The end of the stream throws
	 * SocketException. Live records are not kept for a replay.
	 */
	public DefaultPlayPacket getPacket() throws IOException {
		in = live;
		packetList.clear();
		curIndex = 0;
		try {
			return readPacket();
		} catch (SocketTimeoutException e) {
			return null;
		} catch (EOFException | EndException e) {
			throw new SocketException(opt.getString("SESSION_ENDED_TIPS"));
		}
	}

	/**
	 * Asks the server to end the session; it then closes the connection.
	 */
	public void sessionBlock() throws IOException {
		send(request(2));
	}

	public void close() {
		SocketUtil.closeSocket();
	}
}
