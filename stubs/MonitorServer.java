/*
 * Stand-in for the bastion host's monitor server, which can't be had here. JDK only, one file:
 *
 *   java -Djavax.net.ssl.keyStore=server.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *        stubs/MonitorServer.java PORT RECORDING STORED SESSION_GUID USER_ID AUTH_KEY COUNT
 *
 * It writes RECORDING's header and its first COUNT records to STORED (the file that the launch's
 * replayfile names) and listens with TLS on loopback. A monitor start whose session fields match
 * gets result 0 and then the remaining records at their recorded pace; a wrong one gets a
 * non-zero result and a message. A block request, or the last record, ends the session by
 * closing the connection. Messages are a 4-byte big-endian length and UTF-8 JSON.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

public class MonitorServer {

	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static String read(DataInputStream in) throws IOException {
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return new String(body, StandardCharsets.UTF_8);
	}

	static void write(DataOutputStream out, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String guid = args[3], userId = args[4], authKey = args[5];
		int count = Integer.parseInt(args[6]);

		// header: "bhr", version, header length, begin and end times (24 bytes), info, service
		// type, width, height, bpp
		DataInputStream in = new DataInputStream(new FileInputStream(args[1]));
		byte[] fixed = new byte[24];
		in.readFully(fixed);
		byte[] info = new byte[in.readInt()];
		in.readFully(info);
		byte[] tail = new byte[9];
		in.readFully(tail);
		List<byte[]> records = new ArrayList<byte[]>();
		List<Long> times = new ArrayList<Long>();
		while (in.available() > 0) {
			int type = in.readUnsignedByte(), length = in.readInt(), second = in.readInt(), nsecond = in.readInt();
			byte[] data = new byte[length - 8];
			in.readFully(data);
			java.io.ByteArrayOutputStream record = new java.io.ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(record);
			out.writeByte(type);
			out.writeInt(length);
			out.writeInt(second);
			out.writeInt(nsecond);
			out.write(data);
			records.add(record.toByteArray());
			times.add(second * 1000L + nsecond / 1000000);
		}
		try (DataOutputStream stored = new DataOutputStream(Files.newOutputStream(Paths.get(args[2])))) {
			stored.write(fixed);
			stored.writeInt(info.length);
			stored.write(info);
			stored.write(tail);
			for (int i = 0; i < count && i < records.size(); i++)
				stored.write(records.get(i));
		}

		ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(port, 5, InetAddress.getLoopbackAddress());
		System.out.println("Monitor server stand-in on " + server.getLocalSocketAddress() + ", " + count + " of "
				+ records.size() + " records stored in " + args[2]);
		while (true) {
			final Socket socket = server.accept();
			try {
				final DataInputStream request = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				String start = read(request);
				System.out.println("start: " + start);
				String answer = "{\"version\":1,\"type\":1,\"subType\":2,\"result\":0}";
				if (!"1".equals(field(start, "type")) || !"1".equals(field(start, "subType")))
					answer = "{\"version\":1,\"type\":1,\"subType\":2,\"result\":2,\"message\":\"Not a monitor start request.\"}";
				else if (!guid.equals(field(start, "session_guid")) || !userId.equals(field(start, "user_id"))
						|| !authKey.equals(field(start, "auth_key")))
					answer = "{\"version\":1,\"type\":1,\"subType\":2,\"result\":1,\"message\":\"Monitor refused: wrong session, user or key.\"}";
				write(out, answer);
				if (!answer.contains("\"result\":0")) {
					socket.close();
					continue;
				}
				// a block request ends the session
				new Thread() {
					public void run() {
						try {
							while (!"2".equals(field(read(request), "type")))
								;
							System.out.println("session blocked");
							socket.close();
						} catch (IOException e) {
						}
					}
				}.start();
				for (int i = count; i < records.size() && !socket.isClosed(); i++) {
					if (i > 0)
						Thread.sleep(Math.max(0, times.get(i) - times.get(i - 1)));
					out.write(records.get(i));
					out.flush();
				}
				System.out.println("session ended");
			} catch (IOException e) {
				System.out.println("session closed: " + e.getMessage());
			}
			socket.close();
		}
	}
}
