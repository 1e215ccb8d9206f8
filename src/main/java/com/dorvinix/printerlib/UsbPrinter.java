/*
 * Drives a USB printer through MyUsbDevice. openUsbPrinter finds the device by vendor ID 0x1BB0
 * and waits for permission, sendUsbPrinter writes bulk data on interface 0, and getPrinterType
 * runs a challenge-response query to learn the printer type. The query sends four random bytes and
 * accepts the reply only if it carries their CRC32. Before openUsbPrinter, the other methods
 * return false, -1 or null.
 */
package com.dorvinix.printerlib;

import android.content.Context;

import java.util.Random;
import java.util.zip.CRC32;

public class UsbPrinter {
	private MyUsbDevice myUsbDevice;
	private VAR.PrinterType printerType;
	private Context context;

	public UsbPrinter(Context context) {
		this.context = context;
	}

	/**
	 * 打开打印机
	 * 
	 * @param timeOut 等待USB权限的次数
	 */
	public boolean openUsbPrinter(int timeOut) {
		boolean flag = false;
		myUsbDevice = new MyUsbDevice(context, 0x1BB0, 0x0000);
		// The result of the wait is not used; isConnected checks permission again right after.
		myUsbDevice.waitHasPermission(timeOut);
		if (myUsbDevice.isConnected()) {
			flag = true;
		} else {
			flag = false;
			myUsbDevice.closeDevice();
		}
		return flag;
	}

	/**
	 * 是否连接
	 */
	public boolean isConnected() {
		// False before openUsbPrinter, while myUsbDevice is still null.
		return myUsbDevice != null && myUsbDevice.isConnected();
	}

	/**
	 * 获取当前连接打印机的类型
	 */
	public VAR.PrinterType getPrinterType() {
		// When not connected, returns the type cached by an earlier call, or null if none was ever
		// detected.
		if (isConnected()) {
			int ret = getPrinterStyle();
			if (ret >= 0 && ret <= 2) {
				printerType = VAR.PrinterType.values()[ret];
			} else {
				printerType = null;
				System.out.println("打印机类型获取不成功");
			}
		}
		return printerType;
	}

	/**
	 * 打印机类型
	 */
	private int getPrinterStyle() {

		boolean RtnValue = false;
		int tmpPos = 0;
		int RtnPrintType = -1;
		long SurValue = 0;
		long DesValue = 0;

		int recvClinetCode = 0;
		byte[] RecvData = new byte[128];
		int RecSize = 0;
		int RecCunt = 0;

		int ret = 0;

		Random rnd = new Random();

		byte[] nums = new byte[4];
		for (int i = 0; i <= 3; i++) {
			// Each challenge byte is (a random value from 0 to 254 times the current milliseconds)
			// mod 256, stored as a byte.
			int p = (int) ((Math.abs(rnd.nextInt(0xff)) * System.currentTimeMillis()) % 0x100);
			nums[i] = (byte) p;
		}

		// The 13-byte frame is a fixed 6-byte header, the four challenge bytes at indexes 6 to 9,
		// and a fixed 3-byte trailer.
		byte[] CmdData = new byte[13];

		CmdData[0] = 0x1B;
		CmdData[1] = 0x1D;
		CmdData[2] = 0x1E;
		CmdData[3] = 0x04;
		CmdData[4] = 0x0F;
		CmdData[5] = 0x04;
		CmdData[6] = nums[0];
		CmdData[7] = nums[1];
		CmdData[8] = nums[2];
		CmdData[9] = nums[3];
		CmdData[10] = 0x1B;
		CmdData[11] = 0x1D;
		CmdData[12] = 0x1F;

		CRC32 cc = new CRC32();
		try {
			cc.update(nums);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The expected answer is the unsigned 32-bit CRC of the four challenge bytes, held in a
		// long.
		SurValue = cc.getValue();

		ret = sendUsbPrinter(CmdData);

		try {
			// The 800 ms pause runs even when the send failed.
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A send result of 1 or less, including any negative error, counts as failure.
		if (ret <= 1) {
			return -1;
		}

		RecSize = RecvData(RecvData);
		if (RecSize < 2) {
			return -1;
		}

		// Byte 0 is the type and byte 1 a count. Because the type is a signed byte, a value of
		// 0x80 or more comes out negative, and getPrinterType's range check rejects it.
		RtnPrintType = RecvData[0];
		RecCunt = RecvData[1];
		tmpPos += 2;
		if (RecCunt >= 4) {
			// Needs a count of at least 4 and at least six bytes received. For example, reply
			// bytes 78 56 34 12 at indexes 2 to 5 give 0x12345678.
			if (RecSize >= tmpPos + 4) {
				// 打印机返回的CRC32校验值（小端序）
				DesValue = (((RecvData[tmpPos + 0]) & 0xffL) + ((RecvData[tmpPos + 1] & 0xffL) << 8)
						+ ((RecvData[tmpPos + 2] & 0xffL) << 16) + ((RecvData[tmpPos + 3] & 0xffL) << 24));
				tmpPos += 4;
				if (DesValue == SurValue) {
					return RtnPrintType;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * usb输出并返回输出字节数
	 */
	public int sendUsbPrinter(byte[] data) {
		int ret = -1;
		// Sends only while permission is held, with a 1000 ms timeout. Without permission it
		// requests it again if isPermission is false, and returns -1 either way.
		if (myUsbDevice != null && myUsbDevice.isConnected()) {
			ret = myUsbDevice.usbBulkSend(0, data, data.length, 1000);
		} else if (myUsbDevice != null && !myUsbDevice.isPermission) {
			myUsbDevice.requestPermission();
		}
		return ret;
	}

	/**
	 * 获取usb返回信息
	 */
	private int RecvData(byte[] Data) {
		int rtnValue = 0;
		if (isConnected()) {
			// Waits up to 3000 ms. Returns 0 when not connected.
			rtnValue = myUsbDevice.usbBulkRecv(0, Data, Data.length, 3000);
		}
		return rtnValue;
	}

	/**
	 * Returns true whenever a device object exists, even if permission was never granted. The
	 * object stays set afterwards, but isConnected returns false because its device field is
	 * cleared.
	 */
	public boolean closeUsbPrinter() {
		if (myUsbDevice != null) {
			try {
				myUsbDevice.closeDevice();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
	}
}
