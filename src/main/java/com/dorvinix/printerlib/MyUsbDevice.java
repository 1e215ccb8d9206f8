/*
 * Wraps one Android USB device chosen by vendor ID. The constructor picks the device and asks for
 * permission; each transfer method opens a connection on first use, claims an interface, and
 * reuses that connection afterwards. The manager, device and connection fields are shared by all
 * methods, and closeDevice clears them. Transfers return their own negative codes (-2 no device,
 * -3 open failed, -4 claim failed, -5 or -6 no interface or endpoint); otherwise they return the
 * result of bulkTransfer or controlTransfer.
 */
package com.dorvinix.printerlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class MyUsbDevice {
	UsbManager manager;
	UsbDevice mUsbDevice = null;
	Context permissionContext;
	UsbDeviceConnection connection = null;

	/**
	 * Set only when permission was already held at request time. UsbPrinter.sendUsbPrinter asks
	 * for permission again while this is false.
	 */
	boolean isPermission = false;
	boolean isSendBroadcast = false;

	/**
	 * Action string of the broadcast the system sends back after the permission dialog.
	 */
	protected static final String ACTION_USB_PERMISSION = "com.dorvinix.android.USB_PERMISSION";

	/**
	 * Takes the first device, in the map's iteration order, whose vendor ID equals VendorId, and
	 * requests permission for it. If none matches, mUsbDevice stays null and every other method
	 * fails early.
	 */
	protected MyUsbDevice(Context context, int VendorId, int ProductId) {
		permissionContext = context;
		manager = (UsbManager) permissionContext
				.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if (device.getVendorId() == VendorId) {
				mUsbDevice = device;
				requestPermission();
				break;
			}
		}
	}

	/**
	 * 申请usb权限
	 */
	protected void requestPermission() {
		if (mUsbDevice != null) {
			// Permission 广播
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			// The system answers the permission dialog through this broadcast. This method does
			// not wait for it, so callers poll with waitHasPermission.
			PendingIntent permissionIntent = PendingIntent.getBroadcast(
					permissionContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
			if (!manager.hasPermission(mUsbDevice)) {
				// 如果尚未拥有USB权限，弹出对话框，请求权限。
				manager.requestPermission(mUsbDevice, permissionIntent);
			} else {
				// 已经拥有权限
				isPermission = true;
				isSendBroadcast = true;
			}
		}
	}

	/***
	 * 关闭打印机
	 */
	protected void closeDevice() {
		// After this, isConnected and waitHasPermission return false and every transfer returns
		// -2, because mUsbDevice is null.
		manager = null;
		mUsbDevice = null;
		if (connection != null)
			connection.close();
		connection = null;
	}

	/**
	 * Polls hasPermission up to timeOut times with a 1 ms sleep after each miss, so timeOut=500
	 * waits at least about 500 ms. A timeOut of 0 or less returns false without checking, and an
	 * interrupt is printed and polling goes on.
	 */
	protected boolean waitHasPermission(int timeOut) {
		if (mUsbDevice == null)
			return false;
		for (int i = 0; i < timeOut; i++) {
			if (manager.hasPermission(mUsbDevice))
				return true;
			else
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		return false;
	}

	/**
	 * True means only that permission is granted. It does not mean a connection has been opened.
	 */
	protected boolean isConnected() {
		if (mUsbDevice == null)
			return false;
		if (!manager.hasPermission(mUsbDevice))
			return false;
		return true;
	}

	protected int usbBulkSend(int InterfaceIndex, byte[] Data, int len,
			int timeout) {
		UsbInterface usbIf = null;
		UsbEndpoint mUsbEndpoint = null;
		if (mUsbDevice == null)
			return -2;
		// The interface is claimed only when the connection is first opened; a later call with a
		// different InterfaceIndex reuses that connection without claiming it.
		if (connection == null) {
			connection = manager.openDevice(mUsbDevice);
			if (connection == null)
				return -3;
			if (!connection.claimInterface(
					mUsbDevice.getInterface(InterfaceIndex), true)) {
				// Released, so the next transfer opens and claims again.
				connection.close();
				connection = null;
				return -4;
			}
		}
		usbIf = mUsbDevice.getInterface(InterfaceIndex);
		if (usbIf == null)
			return -5;
		// If the interface has several OUT endpoints, the last one found is used.
		for (int i = 0; i < usbIf.getEndpointCount(); i++) {
			if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
				mUsbEndpoint = usbIf.getEndpoint(i);
			}
		}
		if (mUsbEndpoint == null)
			return -6;
		return connection.bulkTransfer(mUsbEndpoint, Data, len, timeout);
	}

	protected int usbBulkRecv(int InterfaceIndex, byte[] Data, int len,
			int timeout) {
		UsbInterface usbIf = null;
		UsbEndpoint mUsbEndpoint = null;
		if (mUsbDevice == null)
			return -2;
		if (connection == null) {
			connection = manager.openDevice(mUsbDevice);
			if (connection == null)
				return -3;
			if (!connection.claimInterface(
					mUsbDevice.getInterface(InterfaceIndex), true)) {
				connection.close();
				connection = null;
				return -4;
			}
		}
		usbIf = mUsbDevice.getInterface(InterfaceIndex);
		if (usbIf == null)
			return -5;
		// If the interface has several IN endpoints, the last one found is used.
		for (int i = 0; i < usbIf.getEndpointCount(); i++) {
			if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
				mUsbEndpoint = usbIf.getEndpoint(i);
			}
		}
		if (mUsbEndpoint == null)
			return -6;
		return connection.bulkTransfer(mUsbEndpoint, Data, len, timeout);
	}

	protected int usbBulkTransfer(final int InterfaceIndex,final int EndpointIndex,final byte[] Data,
			final int len,final int timeout) {
		UsbInterface usbIf = null;
		UsbEndpoint mUsbEndpoint = null;
		if (mUsbDevice == null)
			return -2;
		if (connection == null) {
			connection = manager.openDevice(mUsbDevice);
			if (connection == null)
				return -3;
			if (!connection.claimInterface(
					mUsbDevice.getInterface(InterfaceIndex), true)) {
				connection.close();
				connection = null;
				return -4;
			}
		}
		usbIf = mUsbDevice.getInterface(InterfaceIndex);
		if (usbIf == null)
			return -5;
		// EndpointIndex is used as given; its direction is not checked, so the caller picks send
		// or receive.
		mUsbEndpoint = usbIf.getEndpoint(EndpointIndex);
		if (mUsbEndpoint == null)
			return -6;
		return connection.bulkTransfer(mUsbEndpoint, Data, len, timeout);
	}
	
	protected int usbControlTransfer(final int requestType,
	        final int request, final int value, final int index,
	        final byte[] buffer, final int buffer_len, final int timeout) {
		if (mUsbDevice == null)
			return -2;
		if (connection == null) {
			connection = manager.openDevice(mUsbDevice);
			if (connection == null)
				return -3;
			// A control transfer that opens the connection claims interface 0.
			if (!connection.claimInterface(
					mUsbDevice.getInterface(0), true)) {
				connection.close();
				connection = null;
				return -4;
			}
		}
		return connection.controlTransfer(
				requestType,
		        request, value, index,
		        buffer, buffer_len, timeout);
	}

}
