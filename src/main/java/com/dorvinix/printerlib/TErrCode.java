/*
 * Defines numeric error codes, grouped by the high hex digit per source (0x1xxx Wi-Fi, 0x2xxx
 * Bluetooth, 0x3xxx USB, 0x4xxx image), plus ER_UNKOWN and ER_UNSUPPORT at the top of the 16-bit
 * range. One static last-error value is shared across the whole process; callers set it with
 * SetLastErrorCode and read it with JmGetLastErrorCode.
 */
package com.dorvinix.printerlib;

public final class TErrCode {
	
	public static final int ER_UNKOWN = 0xFFFF;//未知错误
	public static final int ER_UNSUPPORT = 0xFFFE;//不支持此打印机
	
	public static final int ER_WIFI_CONNECT = 0x1001;
	public static final int ER_WIFI_DISCONNECT = 0x1002;
	public static final int ER_WIFI_NULL = 0x1003;
	public static final int ER_WIFI_SEND = 0x1004;
	public static final int ER_WIFI_RECV = 0x1005;
	
	public static final int ER_BT_CONNECT = 0x2001;
	public static final int ER_BT_DISCONNECT = 0x2002;
	public static final int ER_BT_NULL = 0x2003;
	public static final int ER_BT_SEND = 0x2004;
	public static final int ER_BT_RECV = 0x2005;
	
	public static final int ER_USB_CONNECT = 0x3001;
	public static final int ER_USB_DISCONNECT = 0x3002;
	public static final int ER_USB_NULL = 0x3003;
	public static final int ER_USB_SEND = 0x3004;
	public static final int ER_USB_RECV = 0x3005;
	
	public static final int ER_PIC_FORMAT = 0x4001;//图片编码格式不支持，为png或jpg等
	public static final int ER_PIC_NOT_EXISTS = 0x4002;//文件不存在
	public static final int ER_PIC_MAKE_FAIL = 0x4003;//构建失败，图片编码维RGB或ARGB格式
	
	/**
	 * Starts at ER_UNKOWN, so reading it before anything is set yields 0xFFFF, not a success
	 * value.
	 */
	private static int FLastErrCode = ER_UNKOWN; //最后的错误代码
	
	public static int JmGetLastErrorCode() {
		return FLastErrCode;
	}
	
	public static void SetLastErrorCode(int LastErrCode) {
		FLastErrCode = LastErrCode;
	}
	
}
