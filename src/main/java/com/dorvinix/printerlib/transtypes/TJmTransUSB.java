package com.dorvinix.printerlib.transtypes;

import android.text.TextUtils;

import com.dorvinix.SerialPort;
import com.dorvinix.printerlib.TErrCode;

public class TJmTransUSB extends TJmTransBase
{
	/**
	 * usbType
	 * PRINTER=0
	 * VENDOR=1
	 * EITHER=2
	 */
	private static enum USBType
    {
		PRINTER,VENDOR,EITHER
    }
	
	private String usbDev = "";
	/**
	 * -1 means not open. CloseTrans resets it even when the native close fails.
	 */
	private int file_ID = -1;
	
	private SerialPort jni;
	
	public TJmTransUSB(String usbDev)
	{
		this.usbDev = usbDev;
		jni = new SerialPort();
	}
	
	protected void finalize() throws Throwable	 
	{
		super.finalize();
	}

	
	//连接 USB
	@Override
	public boolean OpenTrans()
	{
		// An empty device path fails with ER_USB_CONNECT without calling the native layer.
		if (!TextUtils.isEmpty(usbDev))
		{
			file_ID = SerialPort.OpenSerial(usbDev);
			if (file_ID >= 0)
			{
				return true;
			}
			else
			{
				TErrCode.SetLastErrorCode(TErrCode.ER_USB_CONNECT);
				return false;
			}
		}
		else
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_USB_CONNECT);
			return false;
		}
	}
	//结束 USB
	@Override
	public boolean CloseTrans()
	{
		int ret = jni.CloseSerial(file_ID);
		file_ID = -1;
		if (ret >= 0)
		{
			return true;
		}
		else
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_USB_DISCONNECT);
			return false;
		}
	}
	
	//是否连接
	@Override
	public boolean IsConnected()
	{
		if (jni.CheckUsbDevExists(usbDev) >= 0 && file_ID != -1)
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_USB_CONNECT);
			return true;
		}
		else
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_USB_DISCONNECT);
			return false;
		}
	}
	
	//发送数据
	@Override
	public int SendData(byte[] SData)
	{
		// Writes only when the printer reports ready; otherwise 0 is returned with ER_USB_SEND.
		if (IsPrinterReady())
		{
			return jni.WriteSerial(file_ID,SData,SData.length);
		}
		else
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_USB_SEND);
			return 0;
		}
	}
	//接收数据
	@Override
	public int RecvData(byte[] SData)
	{
		if (IsPrinterReady())
		{
			return jni.ReadSerial(file_ID,SData,SData.length);
		}
		else
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_USB_RECV);
			return 0;
		}
	}

	@Override
	public int RecvDataII(byte[] SData, int Length) 
	{
		return 0;
	}
	
	//custom function: retries the state read up to 3 times, ready when bits 0x18 are set
	public boolean IsPrinterReady()
	{
		int i;
		int mState=0;
		// A low byte of 0xFF counts as a failed state read. Three such reads mean not ready.
		for (i=0;i<3;i++)
		{
			mState = jni.GetUsbState(file_ID);
			if ((mState & 0xFF) != 0xFF)
			{
				break;
			}
			if (i == 2)
			{
				return false;
			}
		}
		// Both bits of 0x18 must be set: 0x1A masks to 0x18 and is ready, 0x10 is not.
		mState = mState & 0x18;
		if (mState == 0x18)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void SetReadTimeOut(int ReadTimeOut) 
	{
	}

	@Override
	public int GetReadTimeOut() 
	{
		return 0;
	}

}
