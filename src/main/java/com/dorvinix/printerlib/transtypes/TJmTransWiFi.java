/*
 * Sends and receives printer data over a TCP socket to the host and port given to the constructor.
 * OpenTrans first closes any earlier socket, then connects with Nagle's algorithm off and a read
 * timeout from GetReadTimeOut. That timeout is fixed at 5000 ms, because SetReadTimeOut ignores
 * its argument. SendData and RecvData wrap the socket's streams anew on each call and record a
 * TErrCode on an exception or a non-positive count. IsConnected only reports whether a socket
 * object is held, not whether the peer is still reachable.
 */
package com.dorvinix.printerlib.transtypes;

import com.dorvinix.printerlib.TErrCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class TJmTransWiFi extends TJmTransBase
{
	/**
	 * The constructor replaces both defaults.
	 */
	private String IP_Addr = "192.168.43.250";
	private int Port = 9100;
	
	/**
	 * Each instance has its own socket, so two printers can be open at once.
	 */
	Socket wifiSocket = null;			

    public TJmTransWiFi(String MyIPAddr, int MyPort)
    {
    	IP_Addr = MyIPAddr;
    	Port = MyPort;
    }
	
    public void Destroy()
    {
        
    }

    protected void finalize() throws Throwable 
    {
        Destroy();
        super.finalize();    
    }
    
	@Override
	public boolean OpenTrans() 
	{
		// If the connect below throws, wifiSocket stays null, and the method returns false with
		// ER_WIFI_CONNECT.
		CloseTrans();	//回收资源
		try 
		{
			wifiSocket = new Socket(IP_Addr, Port);
			wifiSocket.setTcpNoDelay(true);
			// A read that waits this long throws SocketTimeoutException, which RecvData catches as
			// an IOException.
			wifiSocket.setSoTimeout(GetReadTimeOut());
			return true;
		} 
		catch (UnknownHostException e) 
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_CONNECT);		
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_CONNECT);		
			e.printStackTrace();
		}	 
		if (wifiSocket != null)
		{
	        return true;
		}
		else
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_CONNECT);									
	        return false;
		}
	}

	@Override
	public boolean CloseTrans() 
	{
		// Always returns true. A close error only records ER_WIFI_DISCONNECT, and the reference is
		// still cleared.
		if (wifiSocket != null)
		{
			try 
			{
				wifiSocket.close();
			} 
			catch (IOException e) 
			{
				TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_DISCONNECT);					
				e.printStackTrace();
			}
			wifiSocket=null;			
		}
		return true;
	}
	
	@Override
	public boolean IsConnected() 
	{
		return wifiSocket!=null;
	}
	
	@Override
	public int SendData(byte[] SData) 
	{
    	if (wifiSocket == null) 
    	{
			TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_NULL);					
    		return 0;
    	}
    	int Ret = 0; 
    	DataOutputStream out = null; 
        try 
        {
        	out = new DataOutputStream(wifiSocket.getOutputStream());
        	out.write(SData);
        	out.flush();            
        } 
		catch (IOException e) 
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_SEND);							
			e.printStackTrace();
		}     
		finally 
		{ 
			// size() counts only bytes that write() completed. If getOutputStream or write throws,
			// this is 0. If only flush throws, a 10-byte array still returns 10, with ER_WIFI_SEND
			// recorded.
			Ret = out != null ? out.size() : 0;
		}

		// An empty array also lands here and returns 0.
		if (Ret<=0)
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_SEND);									
		}
        return Ret;
	}

	@Override
	public int RecvData(byte[] SData) 
	{
    	if (wifiSocket == null) 
    	{
			TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_NULL);					
    		return 0;
    	}    	
    	// Stays 0 when getInputStream or read throws.
    	int Ret=0; 
    	try 
    	{
    		DataInputStream ins = new DataInputStream(wifiSocket.getInputStream());
    		// Waits up to GetReadTimeOut() ms for data; a timeout, or -1 at end of stream, sets
    		// ER_WIFI_RECV.
    		Ret = ins.read(SData);
        } 
		catch (IOException e) 
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_RECV);								
			e.printStackTrace();
		}
		if (Ret<=0)
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_RECV);		
		}
		return Ret;
	}
	
    
	@Override
	public int GetReadTimeOut() 
	{
		// Constant, so the value set by SetReadTimeOut never reaches the socket.
		return 5000;
	}

	@Override
	public void SetReadTimeOut(int ReadTimeOut) 
	{
		
	}

	@Override
	public int RecvDataII(byte[] SData, int Length) 
	{
		// Always returns 0 and sets no error code.
		return 0;
	}
	
}
