package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.dorvinix.printerlib.stubs.PrinterStandIn;
import com.dorvinix.printerlib.transtypes.TJmTransBT;
import com.dorvinix.printerlib.util.BmpToByteUtil;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemotePrinterBtTest {
	static final String ADDR = "00:11:22:33:44:55";

	/** Grants the connect right and serves a thermal printer stand-in on ADDR's SPP socket. */
	static PrinterStandIn printerOnSpp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Type answer 2 maps to PT_THERMAL.
		PrinterStandIn printer = new PrinterStandIn(2, true);
		printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		return printer;
	}

	@Test
	public void printsOverSpp() throws Exception {
		PrinterStandIn printer = printerOnSpp();

		BmpToByteUtil.JmPrinterEnabled = false;
		RemotePrinter remote = new RemotePrinter(VAR.TransType.TRANS_BT, ADDR);
		assertTrue(remote.open());
		assertEquals(VAR.PrinterType.PT_THERMAL, remote.getPrinterType());
		assertTrue(remote.isConnected());

		byte[] text = "Hello\n".getBytes();
		assertEquals(text.length, remote.sendData(text));
		// An 11-byte address returns 0 and sends nothing, because the expected stream holds no
		// bytes for it. The 4-byte one returns 14, the length of the frame it sends.
		assertEquals(0, remote.setBtAddrToPrinter(new byte[11]));
		assertEquals(14, remote.setBtAddrToPrinter(new byte[] { 1, 2, 3, 4 }));
		// 6 bytes of text followed by the 14-byte address frame, in the order they were sent.
		byte[] expected = ConvertImageTest.bytes('H', 'e', 'l', 'l', 'o', '\n',
				0x1B, 0x1D, 0x1E, 0x04, 0x18, 0x00, 0x04, 1, 2, 3, 4, 0x1B, 0x1D, 0x1F);
		assertArrayEquals(expected, printer.awaitPrinted(expected.length));

		assertTrue(remote.close());
		assertFalse(remote.isConnected());
	}

	@Test
	public void aReplyAfterTheReadTimeoutIsKeptForTheNextRecv() throws Exception {
		printerOnSpp();
		TJmTransBT link = new TJmTransBT(ADDR);
		assertTrue(link.OpenTrans());
		// The 300 ms read timeout makes the first receive give up with 0, since no query has been
		// sent yet.
		link.SetReadTimeOut(300);
		byte[] answer = new byte[16];
		assertEquals(0, link.RecvData(answer));

		link.SendData(RemotePrinterWiFiTest.TYPE_QUERY);
		// Waits 500 ms, longer than the 300 ms timeout, so the reply arrives while no receive is
		// pending.
		Thread.sleep(500);
		assertEquals(6, link.RecvData(answer));
		// The first byte is the type answer 2; the remaining bytes follow the layout described at
		// answerToQuery.
		assertArrayEquals(ConvertImageTest.bytes(2, 4, 0xCD, 0xFB, 0x3C, 0xB6), Arrays.copyOf(answer, 6));
		link.CloseTrans();
	}
}
