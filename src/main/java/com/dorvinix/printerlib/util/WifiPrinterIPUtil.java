/*
 * Finds printers on the local network over UDP. getIPList binds one socket, starts a receiver
 * thread and a sender thread that repeats a four-byte probe, and arms a timer that ends the
 * search. Only replies that echo the probe's two label bytes are parsed into DeviceInfo and passed
 * to the handler. The threads share the socket and the continueSearch flag: clearing the flag and
 * closing the socket, from the timer or concel, ends both loops.
 */
package com.dorvinix.printerlib.util;

import android.util.Log;

import com.dorvinix.printerlib.DeviceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WifiPrinterIPUtil {
	private static WifiPrinterIPUtil wifiPrinterIPUtil = null;
	private static final int LOCAL_PORT = 5040;// Port of receive
	private static final int BROADCAST_PORT = 3040;// Port of broadcast 	
	private static final String BROADCAST_IP = "";//Broadcast IP address
	private static final String LOG_TAG = "UDPBroadcast";
	private volatile boolean continueSearch = true;
	private int timeout = 60*1000;// Search timeout in milliseconds
	private boolean isSearching = false;
	public interface RefleshHandler{
		void deviceFound(DeviceInfo device);
	}
	
	private WifiPrinterIPUtil(){}
	
	/**
	 * Creates the one shared instance on first call, so all callers share the search state.
	 */
	public static WifiPrinterIPUtil getInstance(){
		if(wifiPrinterIPUtil==null){
			wifiPrinterIPUtil = new WifiPrinterIPUtil();
			return wifiPrinterIPUtil;
		}else{
			return wifiPrinterIPUtil;
		}
	}
	
	/**
	 * Timeout is in seconds; zero or a negative value keeps the previous timeout, which starts at
	 * 60 seconds. A call made while a search is running is ignored.
	 */
	public void getIPList(int input_timeout, RefleshHandler handler) {
		if(isSearching) return;
		continueSearch = true;
		if(0 != input_timeout && input_timeout > 0){
			timeout = input_timeout * 1000;
		}

		timer = new Timer();
		try {
			udpSocket = new DatagramSocket(LOCAL_PORT);
		} catch (SocketException e) {
			e.printStackTrace();
			// No search runs without its socket, so its timer is ended too.
			timer.cancel();
			return;
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				continueSearch = false;
				closeSocket();
				Log.i(LOG_TAG, "");	
			}
		}, timeout);
		isSearching = true;
		receiveBroadcast(handler);
		Log.i(LOG_TAG, "");
		sendBroadcast();
		Log.i(LOG_TAG, "");

	}

	private byte[] lable = null;
	private DatagramSocket udpSocket = null;
	private Timer timer = null;

	private void sendBroadcast() {// Send the search broadcast UDP
		new Thread() {
			@Override
			public void run() {
				lable = new byte[2];
				byte[] SData = new byte[4];
				SData[0] = 0x00;
				SData[1] = 0x00;
				DatagramPacket dataPacket = null;
				// The two label bytes are random values mixed with the current time, kept in lable
				// so the receiver can match replies to this search.
				lable[0] = SData[2] = (byte) (Math.abs(new Random().nextInt(255)) * (System.currentTimeMillis()) % 256);
				lable[1] = SData[3] = (byte) (Math.abs(new Random().nextInt(255)) * (System.currentTimeMillis()) % 256);
				try {
					dataPacket = new DatagramPacket(SData, SData.length,InetAddress.getByName(BROADCAST_IP), BROADCAST_PORT);
				} catch (Exception e) {
					Log.e(LOG_TAG, e.toString());
				}
				// Send errors are only logged. The flag is checked only between six-second sleeps,
				// so this thread can outlast a stop by up to six seconds.
				while (continueSearch) {
					try {
						udpSocket.send(dataPacket);// Send the broadcast package
						sleep(6000);//Send a packet every 6 seconds
					} catch (Exception e) {
						Log.e(LOG_TAG, e.toString());
					}
				}
				Log.i(LOG_TAG, "广播要关闭了:");
			}
		}.start();

	}

	private void receiveBroadcast(final RefleshHandler handler) {
		// Receive the broadcast package
		new Thread() {
			@Override
			public void run() {
				DatagramPacket recDataPacket = null;
				byte[] data = new byte[256];
				recDataPacket = new DatagramPacket(data, data.length);
				while (continueSearch) {
					// Zeroing these positions means a reply shorter than four bytes is compared
					// with zeros there, not with the previous packet's label.
					data[2] = 0x00;
					data[3] = 0x00;
					try {
						// Closing the socket from another thread makes this blocking receive
						// throw; catching that lets the loop see that continueSearch is false.
						udpSocket.receive(recDataPacket);// Receive broadcast package	
						if (data[2] != lable[0] || data[3] != lable[1])	{
							continue;
						}
						// A zero in the last byte keeps the name scan below inside the buffer.
						data[255] = (byte) 0x00;
						StringBuffer macString = new StringBuffer();										
						// Bytes 14–19 hold the MAC; masking with 0xFF prints byte -1 as "ff", not
						// as a sign-extended value.
						for (int i=14; i<20; ++i) {
							macString.append(String.format("%02x", data[i]&0xFF));
							if (i != 19) macString.append(":");
						}
						StringBuffer ipString = new StringBuffer();
                        // Bytes 20–23 hold the IPv4 address; masking prints 0xC0 as 192, not -64.
                        for (int i=20; i<24; ++i) {
                            ipString.append(data[i]&0xFF);
                            if (23 != i) ipString.append(".");
                        }
						int deviceNameLen = 0;
                        // The device name starts at byte 32 and ends at the first zero byte.
                        for (int i=32; data[i]!= (byte) 0x00; ++i) {   
                        	deviceNameLen++;
                        };
						
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.ip = ipString.toString();
                        deviceInfo.type = new String(data, 32, deviceNameLen);
                        deviceInfo.mac = macString.toString();
                        
						Log.i(LOG_TAG, "" + deviceInfo.mac);
						Log.i(LOG_TAG, "" + deviceInfo.ip);
						Log.i(LOG_TAG, "" + deviceInfo.type);
						
						handler.deviceFound(deviceInfo);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.i(LOG_TAG, "接收要关闭了");
			}
		}.start();
	}

	/**
	 * Clearing isSearching lets a new getIPList call start, and nulling udpSocket means that call
	 * binds a fresh socket.
	 */
	private void closeSocket() {// Close broadcasting socket
		isSearching = false;
		// Ends this search's timer, so it cannot stop a later search.
		if (timer != null)
			timer.cancel();
		if (udpSocket!=null && !udpSocket.isClosed()) {
			try {
				udpSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "");
			}
			udpSocket = null;
		}
	}
	
	public void concel(){
		continueSearch=false;
		closeSocket();
	}
	
}
