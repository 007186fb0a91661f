/*
 * Keeps one shared TLS socket in static fields. openSocket connects it; getData sends a request
 * and returns the socket's input stream for the caller to read the reply; closeSocket closes the
 * streams and the socket. openSocket must be called before getData.
 */
package com.qualevo.basic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SocketUtil {

	private static Socket socket = null;
	private static OutputStream outputStream = null;
	private static InputStream inputStream = null;

	public static Socket getSocket() {
		return socket;
	}

	public static void openSocket(String host, int port) throws IOException {
		
		SocketFactory factory = SSLSocketFactory.getDefault();
		socket = factory.createSocket(host, port);
		
		socket.setTcpNoDelay(true);
		// Reads block for at most 60 seconds before throwing SocketTimeoutException.
		socket.setSoTimeout(60 * 1000);
		socket.setKeepAlive(true);
	}
	
	public static InputStream getData(byte[] msg) {
		try {
			outputStream = socket.getOutputStream();
			outputStream.write(msg);
			outputStream.flush();
			
			inputStream = socket.getInputStream();
			return inputStream;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void closeSocket() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			
			if (inputStream != null) {
				inputStream.close();
			}
			
			if (socket != null) {
				socket.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
