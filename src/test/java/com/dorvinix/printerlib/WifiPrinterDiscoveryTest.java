package com.dorvinix.printerlib;

import static org.junit.Assert.assertEquals;

import com.dorvinix.printerlib.stubs.PrinterStandIn;

import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiPrinterDiscoveryTest {

	@Test
	public void findsThePrinterThenCancels() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(2, true)) {
			printer.answerDiscovery(new byte[] { 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F }, "Printer-1");
			BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
			RemotePrinter.getWifiPrinterIP(30, found::add);
			DeviceInfo device = found.poll(10, TimeUnit.SECONDS);
			RemotePrinter.cancelGetWifiPrinterIP();

			assertEquals("a:1b:2c:3d:4e:5f", device.mac);
			assertEquals("127.0.0.1", device.ip);
			assertEquals("Printer-1", device.type);
			// The search's own port is free again once the cancelled search's threads have left.
			Thread.sleep(500);
			new DatagramSocket(5040).close();
		}
	}
}
