package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvinix.printerlib.stubs.PrinterStandIn;
import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.printerlib.util.SplitStringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemotePrinterWiFiTest {

	@Test
	public void printsOverTheSocket() throws Exception {
		// Type answer 1 maps to PT_DOT9, so the converted image uses 8-row bands.
		try (PrinterStandIn printer = new PrinterStandIn(1, true)) {
			int port = printer.listen(0);
			BmpToByteUtil.JmPrinterEnabled = false;
			RemotePrinter remote = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + port);
			assertTrue(remote.open());
			assertEquals(VAR.PrinterType.PT_DOT9, remote.getPrinterType());
			assertTrue(remote.isConnected());

			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			SplitStringUtil.GetPrintTestData(new DataOutputStream(sent));
			byte[] page = sent.toByteArray();
			byte[] image = RemotePrinter.ConvertImage(remote.getPrinterType(), ConvertImageTest.twoDots());
			sent.write(image);
			assertEquals(page.length, remote.sendData(page));
			assertEquals(image.length, remote.sendData(image));
			assertArrayEquals(sent.toByteArray(), printer.awaitPrinted(sent.size()));

			assertArrayEquals(ConvertImageTest.bytes(1, 4, 0xCD, 0xFB, 0x3C, 0xB6), answerToQuery(remote));

			assertTrue(remote.close());
			assertFalse(remote.isConnected());
		}
	}

	/** A type query with the challenge 01 02 03 04. */
	static final byte[] TYPE_QUERY = ConvertImageTest.bytes(0x1B, 0x1D, 0x1E, 4, 0x0F, 4, 1, 2, 3, 4, 0x1B, 0x1D, 0x1F);

	/**
	 * Sends TYPE_QUERY by hand and returns what recvData gets: the type, 4, and the challenge's
	 * CRC32 B63CFBCD low byte first.
	 */
	static byte[] answerToQuery(RemotePrinter remote) {
		remote.sendData(TYPE_QUERY);
		// recvData returns the count it filled, so copyOf trims the 128-byte buffer to the reply;
		// a reply of 0 bytes gives an empty array.
		byte[] answer = new byte[128];
		return Arrays.copyOf(answer, remote.recvData(answer));
	}

	@Test
	public void twoPrintersKeepTheirOwnAddressAndLink() throws Exception {
		try (PrinterStandIn first = new PrinterStandIn(2, true); PrinterStandIn second = new PrinterStandIn(2, true)) {
			BmpToByteUtil.JmPrinterEnabled = false;
			RemotePrinter one = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + first.listen(0));
			// Created with port 1 and then moved with setTransAddr before open, so the open uses
			// the second address.
			RemotePrinter two = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:1");
			two.setTransAddr("127.0.0.1:" + second.listen(0));
			assertTrue(one.open());
			assertTrue(two.open());

			byte[] text = "to the first\n".getBytes();
			assertEquals(text.length, one.sendData(text));
			assertArrayEquals(text, first.awaitPrinted(text.length));
			one.close();
			two.close();
		}
	}

	@Test
	public void recvGivesUpAfterTheReadTimeout() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(2, true)) {
			RemotePrinter remote = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + printer.listen(0));
			assertTrue(remote.open());
			FutureTask<Integer> recv = new FutureTask<>(() -> remote.recvData(new byte[16]));
			new Thread(recv).start();
			try {
				assertEquals(0, (int) recv.get(10, TimeUnit.SECONDS));
			} finally {
				remote.close();
			}
			// The error code is read after close and still reports the failed receive.
			assertEquals(TErrCode.ER_WIFI_RECV, remote.getLastErrorCode());
		}
	}

	@Test
	public void openFailsOnAWrongCrcOrNoListener() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(0, false)) {
			int port = printer.listen(0);
			BmpToByteUtil.JmPrinterEnabled = false;
			RemotePrinter remote = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + port);
			assertFalse(remote.open());
			assertEquals(TErrCode.ER_UNSUPPORT, remote.getLastErrorCode());
			remote.close();
		}

		int port;
		// Binds a free loopback port and closes it right away, so nothing is listening on it and
		// the connect fails with ER_WIFI_CONNECT.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		RemotePrinter remote = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + port);
		assertFalse(remote.open());
		assertEquals(TErrCode.ER_WIFI_CONNECT, remote.getLastErrorCode());
	}
}
