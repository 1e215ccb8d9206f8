/*
 * Forwards open, close, send and receive to a single command object, a TJmCmdBase subtype chosen
 * by printer type. The transport type and address are fixed when that object is built, so
 * setTransAddr rebuilds it. open() asks the printer for its type only while the static
 * BmpToByteUtil.JmPrinterEnabled flag is false, and the detected type then selects the converter
 * used by convertImage. The static ConvertImage methods build a short-lived command object only to
 * turn an image into printer bytes.
 */
package com.dorvinix.printerlib;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.cmd.TJmCmdBase;
import com.dorvinix.printerlib.cmd.TJmCmdDot24;
import com.dorvinix.printerlib.cmd.TJmCmdDot9;
import com.dorvinix.printerlib.cmd.TJmCmdThermal;
import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.printerlib.util.WifiPrinterIPUtil;

public class RemotePrinter {
	private TJmCmdBase myJmCMD = null;
	private VAR.PrinterType jmPrinterType = VAR.PrinterType.PT_THERMAL;

	/**
	 * Defaults used by the no-argument constructor.
	 */
	private VAR.TransType fTransType = VAR.TransType.TRANS_WIFI;
	private String fTransAddr = "192.168.43.250:9100";

	public RemotePrinter(VAR.TransType transType, String transAddr) {
		fTransType = transType;
		fTransAddr = transAddr;
		// jmPrinterType starts as PT_THERMAL, so both constructors build a thermal command object.
		this.createCMD(jmPrinterType);
	}

	public RemotePrinter() {
		this.createCMD(jmPrinterType);
	}

	public VAR.PrinterType getPrinterType() {
		return jmPrinterType;
	}

	/**
	 * 内存回收
	 */
	private void destroy() {
		myJmCMD = null;
	}
 
	@Override
	protected void finalize() throws Throwable {
		this.destroy();
		super.finalize();
	}

	/**
	 * Rebuilds the command object, so the next open() uses the new address; an open link is not
	 * closed here.
	 */
	public void setTransAddr(String transAddr) {
		fTransAddr = transAddr;
		myJmCMD = null;
		this.createCMD(jmPrinterType);
	}

	/**
	 * Keeps the existing object when it is already of the requested subtype, which is why
	 * setTransAddr nulls it first to force a new one. Returns true for DOT24 and THERMAL whenever
	 * the case is reached, but for DOT9 only when a new object was built.
	 */
	private boolean createCMD(VAR.PrinterType printerType) {

		boolean RtnValue = false;
		jmPrinterType = printerType;

		switch (printerType) {
		case PT_DOT24: {
			if (!(myJmCMD instanceof TJmCmdDot24)) {
				myJmCMD = new TJmCmdDot24(fTransType, fTransAddr);
			}
			RtnValue = true;
			break;
		}
		case PT_DOT9: {
			if (!(myJmCMD instanceof TJmCmdDot9)) {
				myJmCMD = new TJmCmdDot9(fTransType, fTransAddr);
				RtnValue = true;
			}
			break;
		}
		case PT_THERMAL: {
			if (!(myJmCMD instanceof TJmCmdThermal)) {
				myJmCMD = new TJmCmdThermal(fTransType, fTransAddr);
			}
			RtnValue = true;
			break;
		}
		default:
			break;
		}

		return RtnValue;
	}

	/**
	 * Builds a fresh command object with the current transport settings, or returns null for an
	 * unmatched type.
	 */
	private TJmCmdBase createTmpCmd(VAR.PrinterType printerType) {

		TJmCmdBase tmpJmCMD = null;

		switch (printerType) {
		case PT_DOT24:
			tmpJmCMD = new TJmCmdDot24(fTransType, fTransAddr);
			break;
		case PT_DOT9:
			tmpJmCMD = new TJmCmdDot9(fTransType, fTransAddr);
			break;
		case PT_THERMAL:
			tmpJmCMD = new TJmCmdThermal(fTransType, fTransAddr);
			break;
		default:
			break;
		}

		return tmpJmCMD;
	}

	public boolean open() {
		// Returns false at once if the transport does not open.
		boolean RtnValue = myJmCMD.OpenTrans();
		if (RtnValue) {
			// The flag is static, so after any instance detects a type, later opens on any
			// instance skip the query and keep their current jmPrinterType.
			if (!BmpToByteUtil.JmPrinterEnabled) {
				int ret = myJmCMD.getPrinterStyle();
				// A reply of 0, 1 or 2 indexes VAR.PrinterType.values() in declaration order; for
				// example, 1 selects the second constant.
				if (ret >= 0 && ret <= 2) {
					jmPrinterType = VAR.PrinterType.values()[ret];
					BmpToByteUtil.JmPrinterEnabled = true;
				} else {
					RtnValue = false;
					// The transport is closed again, since false is returned.
					myJmCMD.CloseTrans();
					TErrCode.SetLastErrorCode(TErrCode.ER_UNSUPPORT);
				}
			}
		}
		return RtnValue;
	}

	public boolean close() {
		return myJmCMD.CloseTrans();
	}

	public boolean isConnected() {
		return myJmCMD.IsConnected();
	}

	public int sendData(byte[] data) {
		return myJmCMD.SendData(data);
	}

	public int recvData(byte[] data) {
		return myJmCMD.RecvData(data);
	}

	public int setBtAddrToPrinter(byte[] password) {
		return myJmCMD.setBtAddrToPrinter(password);
	}

	private byte[] convertImage(String srcFileName) {
		return ConvertImage(jmPrinterType, srcFileName);
	}

	private byte[] convertImage(Bitmap srcImage) {
		return ConvertImage(jmPrinterType, srcImage);
	}

	/**
	 * The object is bound to a fixed Wi-Fi address and is never opened here; it is used only for
	 * its conversion logic.
	 */
	private static TJmCmdBase ConvertImageType(VAR.PrinterType printerType) {
		TJmCmdBase tmpJmCMD = null;

		switch (printerType) {
		case PT_DOT24:
			tmpJmCMD = new TJmCmdDot24(VAR.TransType.TRANS_WIFI, "192.168.43.250:9100");
			break;
		case PT_DOT9:
			tmpJmCMD = new TJmCmdDot9(VAR.TransType.TRANS_WIFI, "192.168.43.250:9100");
			break;
		case PT_THERMAL:
			tmpJmCMD = new TJmCmdThermal(VAR.TransType.TRANS_WIFI, "192.168.43.250:9100");
			break;
		default:
			break;
		}
		return tmpJmCMD;
	}

	/**
	 * Returns null for an unmatched type; otherwise returns whatever the command's convertImage
	 * returns.
	 */
	public static byte[] ConvertImage(VAR.PrinterType printerType, String srcFileName) {
		byte[] rtnBuf = null;
		TJmCmdBase tmpJmCMD = ConvertImageType(printerType);
		if (tmpJmCMD != null) {
			rtnBuf = tmpJmCMD.convertImage(srcFileName);
		}
		return rtnBuf;
	}

	public static byte[] ConvertImage(VAR.PrinterType printerType, Bitmap srcImage) {
		byte[] rtnBuf = null;
		TJmCmdBase tmpJmCMD = ConvertImageType(printerType);
		if (tmpJmCMD != null) {
			rtnBuf = tmpJmCMD.convertImage(srcImage);
		}
		return rtnBuf;
	}

	/**
	 * Reads the static value in TErrCode, so this is the last error set by any printer object, not
	 * only this one.
	 */
	public int getLastErrorCode() {
		return TErrCode.JmGetLastErrorCode();
	}

	/**
	 * Delegates to the shared singleton, which passes its results to the handler.
	 */
	public static void getWifiPrinterIP(int timeout, WifiPrinterIPUtil.RefleshHandler handler) {
		WifiPrinterIPUtil.getInstance().getIPList(timeout, handler);
	}
	
	public static void cancelGetWifiPrinterIP() {
		WifiPrinterIPUtil.getInstance().concel();
	}
	
}
