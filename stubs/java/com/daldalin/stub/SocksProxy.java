/*
 * Stand-in for a SOCKS proxy, for tests of the library's SOCKS type on this machine: a plain
 * SOCKS 5 server on localhost that takes no authentication, connects where CONNECT asks and relays
 * the bytes both ways.
 */
package com.daldalin.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocksProxy extends Thread {

	private final ServerSocket server;

	/** Connections relayed so far. */
	public volatile int connections;

	public SocksProxy() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		setDaemon(true);
		start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void run() {
		while (true) {
			try {
				final Socket client = server.accept();
				new Thread() {
					public void run() {
						serve(client);
					}
				}.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			// Greeting: version 5 and its methods; "no authentication" is chosen.
			in.readUnsignedByte();
			in.skipBytes(in.readUnsignedByte());
			out.write(new byte[] { 5, 0 });
			// Request: version, CONNECT, reserved, then the address by its type and the port.
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			int type = in.readUnsignedByte();
			String host;
			if (type == 3) {
				byte[] name = new byte[in.readUnsignedByte()];
				in.readFully(name);
				host = new String(name, "US-ASCII");
			} else {
				byte[] address = new byte[type == 4 ? 16 : 4];
				in.readFully(address);
				host = InetAddress.getByAddress(address).getHostAddress();
			}
			Socket target = new Socket();
			target.connect(new InetSocketAddress(host, in.readUnsignedShort()));
			out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
			connections++;
			relay(target.getInputStream(), out, client);
			relay(in, target.getOutputStream(), target);
		} catch (IOException e) {
			close(client);
		}
	}

	private static void relay(final InputStream from, final OutputStream to, final Socket closing) {
		new Thread() {
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					for (int n; (n = from.read(buffer)) != -1;) {
						to.write(buffer, 0, n);
					}
				} catch (IOException e) {
					// The other side closed.
				}
				close(closing);
			}
		}.start();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// Already closed.
		}
	}
}
