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

			assertEquals("0a:1b:2c:3d:4e:5f", device.mac);
			assertEquals("127.0.0.1", device.ip);
			assertEquals("Printer-1", device.type);
			// The search's own port is free again once the cancelled search's threads have left.
			Thread.sleep(500);
			new DatagramSocket(5040).close();
		}
	}

	@Test
	public void aFailedOrCancelledSearchLeavesTheNextOneRunning() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(2, true)) {
			BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
			// The search's own port is taken, so this search cannot start.
			try (DatagramSocket taken = new DatagramSocket(5040)) {
				RemotePrinter.getWifiPrinterIP(30, found::add);
			}
			printer.answerDiscovery(new byte[6], "Printer-2");
			RemotePrinter.getWifiPrinterIP(1, found::add);
			assertEquals("Printer-2", found.poll(5, TimeUnit.SECONDS).type);

			// The cancelled one-second search's timer must not end the next search, whose second
			// request goes out six seconds after its first.
			RemotePrinter.cancelGetWifiPrinterIP();
			// As above, the port is free once the cancelled search's threads have left.
			Thread.sleep(500);
			RemotePrinter.getWifiPrinterIP(30, found::add);
			assertEquals("Printer-2", found.poll(5, TimeUnit.SECONDS).type);
			Thread.sleep(1500);
			found.clear();
			assertEquals("Printer-2", found.poll(10, TimeUnit.SECONDS).type);
			RemotePrinter.cancelGetWifiPrinterIP();
		}
	}
}
