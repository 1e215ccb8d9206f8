package com.dorvinix.printerlib;

public class VAR {
	/**
	 * The printer's type answer 0..2 maps to these by declaration order.
	 */
	public static enum PrinterType {
		PT_DOT24, PT_DOT9, PT_THERMAL
	}

	public static enum TransType {
		TRANS_WIFI, TRANS_BT, TRANS_USB
	}
}
