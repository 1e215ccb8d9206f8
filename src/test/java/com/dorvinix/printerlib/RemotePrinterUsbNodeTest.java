package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvinix.printerlib.stubs.DeviceNode;
import com.dorvinix.printerlib.stubs.PrinterStandIn;
import com.dorvinix.printerlib.util.BmpToByteUtil;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemotePrinterUsbNodeTest {

	@Test
	public void printsThroughTheDeviceNode() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(0, true)) {
			String node = Files.createTempDirectory("usb") + "/lp0";
			// listen(0) binds a free port and returns it, which socat then connects to.
			Process socat = DeviceNode.bridge(node, printer.listen(0));
			try {
				BmpToByteUtil.JmPrinterEnabled = false;
				RemotePrinter remote = new RemotePrinter(VAR.TransType.TRANS_USB, node);
				assertTrue(remote.open());
				assertEquals(VAR.PrinterType.PT_DOT24, remote.getPrinterType());
				assertTrue(remote.isConnected());

				byte[] image = RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, ConvertImageTest.twoDots());
				assertEquals(image.length, remote.sendData(image));
				assertArrayEquals(image, printer.awaitPrinted(image.length));

				// The first reply byte 0 is the same type answer that open mapped to PT_DOT24.
				assertArrayEquals(ConvertImageTest.bytes(0, 4, 0xCD, 0xFB, 0x3C, 0xB6),
						RemotePrinterWiFiTest.answerToQuery(remote));

				assertTrue(remote.close());
				assertFalse(remote.isConnected());
			} finally {
				socat.destroy();
			}
		}

		RemotePrinter none = new RemotePrinter(VAR.TransType.TRANS_USB, "");
		assertFalse(none.open());
		assertEquals(TErrCode.ER_USB_CONNECT, none.getLastErrorCode());
	}
}
