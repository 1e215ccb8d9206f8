/*
 * Declares native serial-port and USB-state calls backed by the SerialPort JNI library, which the
 * static block loads once when the class initializes. If that load fails, class initialization
 * fails and no method here can be called.
 */
package com.dorvinix;

public class SerialPort {
	static {
		System.loadLibrary("SerialPort");//加载jni如串口相关库
	}
	
	public static native int OpenSerial(String SerialName);//打开串口

	public native int CloseSerial(int comfd);//关闭串口
	public native int SetSerialOpt(int comfd, int NBits, int NStop, char NEvent, int Speed);
	public native int SetSerialBaudrate(int comfd, int Speed);
	public native long GetSerialReadTimeOut();
	public native int SetSerialReadTimeOut(long msec);
	public native int ReadSerial(int comfd, byte[] data, int size);
	public native int WriteSerial(int comfd, byte[] data, int size);

	public native int GetUsbState(int comfd);
	
	public native int CheckUsbDevExists(String USBName);
	
}
