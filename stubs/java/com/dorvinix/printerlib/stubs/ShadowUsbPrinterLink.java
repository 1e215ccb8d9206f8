/*
 * Stand-in for a USB printer's link (a device that can't be had here), for the tests only: a
 * Robolectric shadow of UsbDeviceConnection with the members UsbPrinter reaches through
 * MyUsbDevice. A bulk transfer on an OUT endpoint goes to the printer stand-in; one on an IN
 * endpoint returns what the printer answered, up to the length asked.
 */
package com.dorvinix.printerlib.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinterLink {
	/** The printer at the other end of every connection. */
	public static PrinterStandIn printer;

	private final ByteArrayOutputStream answers = new ByteArrayOutputStream();

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			answers.writeBytes(printer.receive(buffer, 0, length));
			return length;
		}
		byte[] pending = answers.toByteArray();
		int count = Math.min(length, pending.length);
		System.arraycopy(pending, 0, buffer, 0, count);
		answers.reset();
		answers.write(pending, count, pending.length - count);
		return count;
	}
}
