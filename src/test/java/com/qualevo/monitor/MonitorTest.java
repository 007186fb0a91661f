/*
 * Tests monitor playback over loopback TLS and replay of a file fetched over HTTPS. A server
 * thread accepts a monitor start, answers with a result and, if accepted, sends the live records,
 * then sends them again once the latch opens, then waits for a block request. The first test
 * splits one recording into a stored file plus live bytes and checks that the canvas shows colours
 * from both. It then checks that blocking ends the stream and that a wrong key raises the server's
 * message. The keystore set up before the class serves both TLS servers and the client side.
 */
package com.qualevo.monitor;

import static com.qualevo.Recording.orders;
import static com.qualevo.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaldetra.playback.Options;
import com.jaldetra.playback.RdesktopCanvas;
import com.jaldetra.playback.RdesktopCanvas_Localised;
import com.jaldetra.playback.Rdp;
import com.qualevo.Recording;
import com.qualevo.StartTest;
import com.qualevo.basic.Argument;
import com.qualevo.basic.SocketUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Monitor mode against a monitor server on loopback TLS, and an https replay file.
 */
public class MonitorTest {

	/**
	 * Holds the server after its first send of the live records until the test has stopped
	 * playback and counted down.
	 */
	private CountDownLatch release = new CountDownLatch(1);
	/**
	 * Must be set before the server thread starts, because serve writes it as raw record bytes.
	 */
	private byte[] live;

	@BeforeClass
	public static void certificate() throws Exception {
		File keys = File.createTempFile("keys", ".p12");
		// Deleting the empty temp file lets keytool create the keystore at that path.
		keys.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keys.getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// One store is both key store and trust store, so the self-signed localhost certificate is
		// served and also trusted within this JVM.
		for (String store : new String[] { "keyStore", "trustStore" }) {
			System.setProperty("javax.net.ssl." + store, keys.getPath());
			System.setProperty("javax.net.ssl." + store + "Password", "changeit");
		}
	}

	private static byte[] fill(int x, int cx, int rgb) {
		return orders(1).u8(0x09, 0x0A, 0x7F).u16(x, 0, cx, 48).u24(rgb).share(2);
	}

	/**
	 * Messages are a 4-byte big-endian length followed by UTF-8 JSON.
	 */
	private static JSONObject read(DataInputStream in) throws IOException {
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return JSON.parseObject(new String(body, StandardCharsets.UTF_8));
	}

	/**
	 * Accepts the key "key": sends the live records, and again once released, then waits for a
	 * block request, which closes the connection.
	 */
	private void serve(ServerSocket server) {
		// Runs until the test closes the server, when accept throws and the catch lets the loop
		// exit.
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				JSONObject start = read(in);
				// Only type 1 with the key, user 7 and the session guid that the test sets is
				// accepted.
				boolean accepted = start.getIntValue("type") == 1 && "key".equals(start.getString("auth_key"))
						&& start.getLongValue("user_id") == 7 && "guid".equals(start.getString("session_guid"));
				// The message is the text the reader's IOException is expected to carry when the
				// key is wrong.
				byte[] answer = ("{\"version\":1,\"type\":1,\"subType\":2,\"result\":" + (accepted ? 0 : 1)
						+ ",\"message\":\"refused\"}").getBytes(StandardCharsets.UTF_8);
				out.writeInt(answer.length);
				out.write(answer);
				if (accepted) {
					out.write(live);
					release.await();
					out.write(live);
					// Reads until a type 2 (block) message arrives, after which try-with-resources
					// closes the socket.
					while (read(in).getIntValue("type") != 2)
						;
				}
			} catch (Exception e) {
			}
		}
	}

	@Test
	public void storedThenLiveThenEnded() throws Exception {
		Recording stored = new Recording("{}", 64, 48, 24, 9).screen(0, fill(0, 64, 0xFF0000), false);
		File file = stored.write(File.createTempFile("stored", ".bhr"));
		// Taking the bytes of all past head's length leaves only the records added at 100 and 200.
		byte[] head = stored.toBytes();
		byte[] all = stored.screen(100, fill(0, 32, 0x00FF00), true).screen(200, fill(32, 16, 0x0000FF), false).toBytes();
		live = Arrays.copyOfRange(all, head.length, all.length);
		// Port 0 takes a free port on loopback.
		ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> serve(server)).start();

		Options opt = new Options();
		// The server's address is listed second, after localhost:1.
		opt.argument = JSON.parseObject("{\"launch\":\"monitor\",\"server_addresses\":\"localhost:1, localhost:" + server.getLocalPort()
				+ "\",\"session_guid\":\"guid\",\"user_id\":7,\"auth_key\":\"key\"}", Argument.class);
		MonitorPlayReader reader = new MonitorPlayReader(new FileInputStream(file), opt);
		reader.readHeader();
		RdesktopCanvas canvas = new RdesktopCanvas_Localised(opt);
		MonitorPlayControl control = new MonitorPlayControl(opt, reader, new Rdp(opt, canvas));
		control.startPlay();
		// Green covers x 0–31 and blue 32–47 from the live records, while red stays at 48–63 from
		// the stored fill.
		waitFor(() -> canvas.getRGB(10, 10) == 0x00FF00 && canvas.getRGB(40, 10) == 0x0000FF && canvas.getRGB(60, 10) == 0xFF0000);
		control.stopPlay();
		release.countDown();
		// Opening the latch lets serve finish its second send and wait for the block.
		waitFor(() -> SocketUtil.getSocket().isClosed()); // the loop ended and closed its connection

		// the end of a session, read through the reader: after a block the stream ends
		MonitorPlayReader second = new MonitorPlayReader(new FileInputStream(file), opt);
		second.startSessionMonitor();
		for (int i = 0; i < 4; i++)
			assertNotNull(second.getPacket());
		// The block makes serve close the connection, so the next read must fail with
		// SocketException.
		second.sessionBlock();
		try {
			second.getPacket();
			fail();
		} catch (SocketException e) {
		}

		// With the wrong key the server answers result 1 and "refused".
		opt.argument.auth_key = "wrong";
		try {
			new MonitorPlayReader(new FileInputStream(file), opt).startSessionMonitor();
			fail();
		} catch (IOException e) {
			assertEquals("refused", e.getMessage());
		}
		server.close();
	}

	@Test
	public void playbackFetchesAnHttpsFileWithItsCookie() throws Exception {
		byte[] file = new Recording("{\"username\":\"u\",\"resource_name\":\"r\",\"account\":\"a\"}", 64, 48, 24, 1)
				.screen(0, fill(0, 64, 0xFF0000), true).toBytes();
		// A backlog of 0 uses the system default.
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		// A one-element array lets the handler lambda hand the cookie back to the test.
		String[] cookie = new String[1];
		https.createContext("/r.bhr", exchange -> {
			cookie[0] = exchange.getRequestHeaders().getFirst("Cookie");
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.close();
		});
		https.start();
		String url = "https://localhost:" + https.getAddress().getPort() + "/r.bhr";
		Frame frame = StartTest.start(StartTest.launch("{\"launch\":\"bhr_replay\",\"replayfile\":\"" + url
				+ "\",\"sid_key\":\"SID\",\"sid_value\":\"abc\"}"));
		assertEquals(url, frame.getTitle());
		// The sid_key and sid_value arguments arrive as one Cookie header, "SID=abc".
		assertEquals("SID=abc", cookie[0]);
		RdesktopCanvas canvas = StartTest.all(frame, RdesktopCanvas.class).get(0);
		waitFor(() -> canvas.getRGB(10, 10) == 0xFF0000);
		frame.dispose();
		https.stop(0);
	}
}
