/*
 * Stand-in for a printer (a device that can't be had here), for the tests and the example only.
 * It is written from what the library sends and reads: it answers the type query that
 * TJmCmdBase.getPrinterStyle sends with [type][04][CRC32 of the four challenge bytes, low byte
 * first], keeps every other byte as printed data, and answers the Wi-Fi discovery of
 * WifiPrinterIPUtil. It serves on a loopback TCP port or on a given pair of streams.
 */
package com.dorvinix.printerlib.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.CRC32;

public class PrinterStandIn implements Closeable {
	/** 1B 1D 1E 04 0F 04, four challenge bytes, 1B 1D 1F. */
	private static final int[] QUERY = { 0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04, -1, -1, -1, -1, 0x1B, 0x1D, 0x1F };
	private static final int DISCOVERY_PORT = 3040;

	private final int type;
	private final boolean supported;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/** The last bytes received, as long as a query. */
	private final byte[] window = new byte[QUERY.length];
	private int inWindow;
	private ServerSocket server;
	private DatagramSocket discovery;

	/**
	 * A printer of the given type (0, 1 or 2). An unsupported printer checksums the whole query
	 * frame instead of the challenge, so its CRC never matches.
	 */
	public PrinterStandIn(int type, boolean supported) {
		this.type = type;
		this.supported = supported;
	}

	/** Takes received bytes; returns what the printer answers to them. */
	public synchronized byte[] receive(byte[] data, int off, int len) {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (int i = off; i < off + len; i++) {
			printed.write(data[i]);
			System.arraycopy(window, 1, window, 0, window.length - 1);
			window[window.length - 1] = data[i];
			if (++inWindow >= window.length && isQuery(window)) {
				CRC32 crc = new CRC32();
				crc.update(window, supported ? 6 : 0, supported ? 4 : window.length);
				long value = crc.getValue();
				answer.write(type);
				answer.write(4);
				for (int k = 0; k < 4; k++)
					answer.write((int) (value >> (8 * k)));
				byte[] all = printed.toByteArray();
				printed.reset();
				printed.write(all, 0, all.length - window.length);
				inWindow = 0;
			}
		}
		notifyAll();
		return answer.toByteArray();
	}

	private static boolean isQuery(byte[] frame) {
		for (int k = 0; k < QUERY.length; k++)
			if (QUERY[k] >= 0 && (frame[k] & 0xFF) != QUERY[k])
				return false;
		return true;
	}

	/** Waits up to five seconds until count bytes have been printed; returns what was printed. */
	public synchronized byte[] awaitPrinted(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (printed.size() < count && System.currentTimeMillis() < end)
			wait(100);
		return printed.toByteArray();
	}

	/** Serves one link: reads in, answers on out, until in ends. */
	public void serve(final InputStream in, final OutputStream out) {
		Thread link = new Thread(() -> {
			byte[] buf = new byte[4096];
			try {
				for (int n; (n = in.read(buf)) > 0;) {
					byte[] answer = receive(buf, 0, n);
					if (answer.length > 0) {
						out.write(answer);
						out.flush();
					}
				}
			} catch (IOException e) {
				// the link was closed
			}
		});
		link.setDaemon(true);
		link.start();
	}

	/** Serves TCP connections on 127.0.0.1:port (0 picks a free port); returns the port. */
	public int listen(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					serve(socket.getInputStream(), socket.getOutputStream());
				}
			} catch (IOException e) {
				// closed
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	/**
	 * Answers discovery requests on UDP 127.0.0.1:3040: request bytes 2 and 3 echoed, the MAC at
	 * 14..19, the printer's IPv4 address at 20..23, its name from 32 ended by a zero byte.
	 */
	public void answerDiscovery(final byte[] mac, final String name) throws IOException {
		final InetAddress ip = InetAddress.getLoopbackAddress();
		discovery = new DatagramSocket(new InetSocketAddress(ip, DISCOVERY_PORT));
		Thread answer = new Thread(() -> {
			byte[] request = new byte[64];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(request, request.length);
					discovery.receive(packet);
					byte[] nameBytes = name.getBytes();
					byte[] reply = new byte[32 + nameBytes.length + 1];
					reply[2] = request[2];
					reply[3] = request[3];
					System.arraycopy(mac, 0, reply, 14, 6);
					System.arraycopy(ip.getAddress(), 0, reply, 20, 4);
					System.arraycopy(nameBytes, 0, reply, 32, nameBytes.length);
					discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		});
		answer.setDaemon(true);
		answer.start();
	}

	@Override
	public void close() throws IOException {
		if (server != null)
			server.close();
		if (discovery != null)
			discovery.close();
	}
}
