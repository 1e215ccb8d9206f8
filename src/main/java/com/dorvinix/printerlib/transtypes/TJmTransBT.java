package com.dorvinix.printerlib.transtypes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dorvinix.printerlib.TErrCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth SPP transport. The sockets and the address are static, so all instances share one
 * link, and constructing another instance changes the address used by the next OpenTrans.
 */
public class TJmTransBT extends TJmTransBase
{
	final static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	static BluetoothSocket btSocket = null;	
	static BluetoothSocket PreSocket = null;	
	static String BT_Addr = "";
	
    public int btReadTimeOut = 6000;	

	public TJmTransBT(String MyBTAddr)
	{
	    BT_Addr = MyBTAddr;
	}
	
    public void Destroy()
    {
    	RecBufs = null;
    }
    
    protected void finalize() throws Throwable 
    {
    	Destroy();
        super.finalize();    
    }

	@Override
	public boolean OpenTrans() 
	{
		// Only one link is kept. The socket from the last successful open is closed, then 3 s pass
		// before a new one is created.
		if (PreSocket != null){
			try {
				PreSocket.close();
				Thread.sleep(3000);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// RFCOMM Protocol
		boolean RtnValue = false;
		// Well-known Serial Port Profile service UUID.
		UUID uuid = UUID.fromString(SPP_UUID);
		BluetoothDevice btDev=BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_Addr);
		
		// Connect Socket
		try 
		{
			btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
			Thread.sleep(500);
			btSocket.connect();
	    } 
		catch (IOException e)
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_CONNECT);
			if (btSocket != null)
				try { btSocket.close(); } catch (IOException e1) { e1.printStackTrace(); }
			btSocket=null;
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			// connect was skipped, so the socket is dropped and the open fails below.
			try { btSocket.close(); } catch (IOException e1) { e1.printStackTrace(); }
			btSocket=null;
		}

		if (btSocket!=null)
		{
			// Remembered so that the next OpenTrans closes this link first.
			PreSocket = btSocket;
	        RtnValue = true; 
		}
		else{
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_CONNECT);									
		}
        return RtnValue;
	}

	@Override
	public boolean CloseTrans() 
	{
		boolean RtnValue = false;
		try 
		{
			if (btSocket!=null)
			{
				btSocket.close(); 
	            RtnValue = true; 
			}
		} 
		catch (IOException e)
		{
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_DISCONNECT);			
		}
		finally
		{
			// Cleared even when close throws, so IsConnected reports false afterwards.
			PreSocket = null;
			btSocket=null;
		}
	    return RtnValue;
	}

	@Override
	public boolean IsConnected() 
	{
		return btSocket!=null;
	}

	@Override
	public int SendData(byte[] SData) 
	{
    	if (btSocket==null)
    	{
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_NULL);							
    		return 0;
    	}
    	int Ret=0; 
        try 
        {
        	DataOutputStream out=new DataOutputStream(btSocket.getOutputStream());
        	out.write(SData);
            // size() counts bytes written through this new stream. That is SData.length on
            // success, so an empty array gives 0 and sets ER_BT_SEND.
            Ret = out.size();    
        } 
		catch (IOException e) {
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_SEND);															
			e.printStackTrace();
		}
        if (Ret<=0)
        {
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_SEND);													
        }
        return Ret;
	}

	//read data buffers
	private byte[] RecBufs = new byte[1024];
    volatile int RecvSize = 0;	
    // The reader thread of an earlier call; it may still be blocked in read.
    private Thread pendingRead = null;
    //DataInputStream 
    private DataInputStream ins; 
	@Override
	public int RecvData(byte[] SData) 
	{
    	//verified socket connected
    	if (btSocket==null)
    	{
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_NULL);									
    		return 0;
    	}
    	
        // A new reader starts only when no earlier one is still waiting and no reply it got after
        // its call timed out is left over; otherwise this call takes that reader's reply.
        boolean startRead = RecvSize <= 0 && (pendingRead == null || !pendingRead.isAlive());
        if (startRead)
        	RecvSize = 0;
        
        //receive data in thread 
        //socket ins
        Thread readThread = new Thread() {
        	public void run() {
                try {
                    try {
                    	ins = new DataInputStream(btSocket.getInputStream());
                    	RecvSize = ins.read(RecBufs);                    
                    }
                    catch (Exception e)
                    {
                    	//socket has been closed
                    	Log.d("Exception", ":::::" + e.getMessage());
                    }                 
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
        	}
        };
        if (startRead) {
        	pendingRead = readThread;
        	readThread.start();
        }
	    
        //poll every 100 ms until data arrives or the read timeout is reached
        int Ret = 0;    	    	   	       
	    // Makes readTimeCout + 1 checks; the default 6000 ms gives 61 checks, about 6 s.
	    int readTimeCout = btReadTimeOut / 100;
	    for(int i=0; i<=readTimeCout; i++) 
	    {
	    	if (RecvSize>0)
	    	{
	    		// A reply longer than SData is dropped, and 0 is returned with ER_BT_RECV.
	    		if (SData.length >= RecvSize)
	    		{
			    	System.arraycopy(RecBufs,0, SData, 0, RecvSize);
			    	Ret = RecvSize;
	    		}
	    		else
	    			Ret = 0;
	    		// The reply is used up, so the next call starts a new reader.
	    		RecvSize = 0;
		      	break;
	    	}//end if
	    	else
	    	{
	    	  	try {Thread.sleep(100);} catch(Exception E){}
	    	}
		}//end for(indx)

	    ins = null;
	        
	    if (Ret<=0)
	    {
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_RECV);															
	    }	 
	    return Ret;
	}

	@Override
	public int RecvDataII(byte[] SData, int Length) 
	{
    	//verified socket connected
    	if (btSocket==null)
    	{
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_NULL);									
    		return 0;
    	}
        int preSize = 0; 
        int RecvSize = 0;
        
        DataInputStream ins = null; 
        
        try 
        {
        	ins = new DataInputStream(btSocket.getInputStream());
            //wait for timeout
    	    for(int i=0; i<=btReadTimeOut/100; i++) 
    	    {
    	    	RecvSize = ins.available();
    	    	if (RecvSize>0)
    	    	{
    	    		break;
    	    	}
    	    	else
    	    	{
    	    	  	try {Thread.sleep(100);} catch(Exception E){}
    	       	}
    	    }//end for(indx)
    	    //data receiving: wait while the available size keeps changing and is below Length
    	    while (RecvSize > 0) 
    	    {
    	    	RecvSize = ins.available();
    	    	// Example with Length 10 and 4, then 8, then 8 available: two 500 ms waits, then a
    	    	// read of 8 bytes.
    	    	if (RecvSize != preSize) 
    	    	{ 
    	    		if (Length > RecvSize) 
    	    		{ 
    	    			preSize = RecvSize; 
    	    			try {Thread.sleep(500);} catch(Exception E){}
    	    			continue; 
    	    		}
    	    	}
    	    	break;
    	    }//end while
    		if (RecvSize > 0) 
    		{ 
    	    	// A single read, which may return fewer bytes than SData holds; that count is
    	    	// returned.
    	    	RecvSize = ins.read(SData);
    		} 
    	    	
        } 
		catch (IOException e) 
		{
	  		e.printStackTrace();
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_RECV);															
	  	}//end catch

        if (RecvSize<=0)
        {
			TErrCode.SetLastErrorCode(TErrCode.ER_BT_RECV);									
        }
        return RecvSize;
	}

    
	@Override
	public void SetReadTimeOut(int ReadTimeOut) {
		// Milliseconds; both receive methods wait in 100 ms steps.
		btReadTimeOut=ReadTimeOut;
	}

	@Override
	public int GetReadTimeOut() {
		return btReadTimeOut;
	}
}
