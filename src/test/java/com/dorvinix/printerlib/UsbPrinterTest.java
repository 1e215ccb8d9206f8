package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dorvinix.printerlib.stubs.PrinterStandIn;
import com.dorvinix.printerlib.stubs.ShadowUsbPrinterLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinterLink.class)
public class UsbPrinterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);

	/** A printer-class device with one interface: a bulk OUT and a bulk IN endpoint. */
	static UsbDevice printerDevice(int vendorId) {
		// A printer-class interface whose endpoints are added on the next line.
		UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		// Bit 7 of a USB endpoint address sets its direction: 0x01 is bulk OUT and 0x81 is bulk
		// IN, each with a 64-byte packet size.
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
		config.setInterfaces(new Parcelable[] { intf });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0001, 0, 0, 0, "maker", "printer",
				"1.0", new UsbConfiguration[] { config }, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}

	@Test
	public void printsOverUsbHost() throws Exception {
		// Type answer 2 maps to PT_THERMAL, which getPrinterType returns after the open.
		ShadowUsbPrinterLink.printer = new PrinterStandIn(2, true);
		// The second argument grants permission for the device.
		shadowOf(usb).addOrUpdateUsbDevice(printerDevice(0x1BB0), true);
		UsbPrinter printer = new UsbPrinter(context);
		assertTrue(printer.openUsbPrinter(100));
		assertTrue(printer.isConnected());
		assertEquals(VAR.PrinterType.PT_THERMAL, printer.getPrinterType());

		byte[] text = "Hello over USB\n".getBytes();
		assertEquals(text.length, printer.sendUsbPrinter(text));
		assertArrayEquals(text, ShadowUsbPrinterLink.printer.awaitPrinted(text.length));
		assertTrue(printer.closeUsbPrinter());
		assertFalse(printer.isConnected());
	}

	@Test
	public void noPermissionOrOtherVendorDoesNotOpen() {
		UsbPrinter unopened = new UsbPrinter(context);
		// Before any open, isConnected is false and getPrinterType is null.
		assertFalse(unopened.isConnected());
		assertNull(unopened.getPrinterType());

		UsbDevice device = printerDevice(0x1BB0);
		// Added without permission, so openUsbPrinter returns false.
		shadowOf(usb).addOrUpdateUsbDevice(device, false);
		assertFalse(new UsbPrinter(context).openUsbPrinter(100));

		// Removes the unpermitted device first, so the only device present is the permitted one
		// with vendor 0x04B8, and the open still returns false.
		shadowOf(usb).removeUsbDevice(device);
		shadowOf(usb).addOrUpdateUsbDevice(printerDevice(0x04B8), true);
		assertFalse(new UsbPrinter(context).openUsbPrinter(100));
	}
}
