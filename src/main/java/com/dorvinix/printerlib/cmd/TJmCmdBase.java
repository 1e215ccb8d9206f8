/*
 * Wraps one printer link, chosen at construction as WiFi, Bluetooth or USB, and builds the byte
 * frames sent over it. The public open, close, connected, send and receive methods forward to that
 * link, so a caller constructs the object, calls OpenTrans, then exchanges data. Each of these
 * returns false or 0 when no link exists. getPrinterStyle uses the link for a challenge and reply
 * that checks a CRC32 echo before trusting the reported printer type. Image conversion returns
 * null here, and subclasses replace it with their own bitmap encoders.
 */
package com.dorvinix.printerlib.cmd;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.transtypes.TJmTransBT;
import com.dorvinix.printerlib.transtypes.TJmTransBase;
import com.dorvinix.printerlib.transtypes.TJmTransUSB;
import com.dorvinix.printerlib.transtypes.TJmTransWiFi;
import com.dorvinix.printerlib.util.SplitStringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.CRC32;

public class TJmCmdBase {
    public int   PACKAGE_SIZE = 3072;
    public byte[]     BmpDataBuf = null;


    private TJmTransBase    MyJmTransBase = null;
    private int             ClinetCode = 0;
    private String PrintStyleStr = "";



    /**
     * For WiFi, TransAddr must be "host:port", and Integer.parseInt throws on a non-numeric port.
     * Any other transport type leaves the link null.
     */
    public TJmCmdBase(VAR.TransType transType,String TransAddr){
        switch(transType){
            case TRANS_WIFI:
                String[] IPAddr = SplitStringUtil.split(TransAddr, ":");
                MyJmTransBase = new TJmTransWiFi(IPAddr[0], Integer.parseInt(IPAddr[1]));
                break;

            case TRANS_BT:
                MyJmTransBase   = new TJmTransBT(TransAddr);
                break;
            case TRANS_USB:
                MyJmTransBase   = new TJmTransUSB(TransAddr);
                break;
            default:
                break;
        }
    }

    /**
     * Only drops references; after this every link wrapper returns false or 0.
     */
    public void Destroy(){
        MyJmTransBase = null;
        BmpDataBuf = null;
    }

    protected void finalize() throws Throwable {
        Destroy();
        super.finalize();
    }

    public boolean OpenTrans(){
        boolean RtnValue = false;

        if(MyJmTransBase != null){
            RtnValue = MyJmTransBase.OpenTrans();
        }

        return RtnValue;
    }

    public boolean CloseTrans(){
        boolean RtnValue = false;

        if(MyJmTransBase != null){
            RtnValue = MyJmTransBase.CloseTrans();
        }
        return RtnValue;
    }

    /**
     * Compares the current four-digit year with the fixed literal as strings, which orders the
     * same as numbers for four-digit years; true only up to and including that year.
     */
    public boolean GetVersion(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String date = sdf.format(new Date());
        if(date.compareTo("2013") <= 0){
            return true;
        }
        return false;
    }

    public boolean IsConnected(){
        boolean RtnValue = false;

        if(MyJmTransBase != null){
            RtnValue = MyJmTransBase.IsConnected();
        }
        return RtnValue;
    }

    /**
     * Shifts the message MSB-first into a 16-bit register and XORs the polynomial whenever bit 15
     * falls out, then pushes 16 zero bits to flush it. Bits above 16 build up in the int but never
     * feed back, so callers mask with 0xFFFF.
     */
    int CRC16(byte[] MyBuf,int ByteLen,int CRCbase)
    {
        int i, j;
        int LastBit;
        int CRCvalue = 0;
        int iPoly = CRCbase;

        for(i=0;i<ByteLen;i++)
        {
            for(j=0;j<8;j++)
            {
                if((CRCvalue&0x8000)==0x8000)
                {
                    LastBit = 1;
                }else{
                    LastBit = 0;
                }
                CRCvalue = CRCvalue<<1;

                // Masking with 0x80 picks bit 7-j of the byte, so sign extension of the byte never
                // matters.
                if(((MyBuf[i]<<j) & 0x80)==0x80)
                {
                    CRCvalue = CRCvalue|0x01;
                }
                if(LastBit==0x01)
                {
                    CRCvalue^=iPoly;
                }
            }
        }

        for(i=0;i<16;i++)
        {
            if((CRCvalue&0x8000)==0x8000)
            {
                LastBit = 1;
            }else{
                LastBit = 0;
            }
            CRCvalue = CRCvalue<<1;

            if(LastBit==0x01)
            {
                CRCvalue^=iPoly;
            }
        }

        return CRCvalue ;
    }



    /**
     * Frame layout: 1b 10 b3 00, a big-endian length of OrgData.length+6, the data, then the CRC
     * low byte first. Example: 10 data bytes give an 18-byte frame whose length field is 00 10,
     * with the CRC taken over the first 16 bytes.
     */
    private byte[] GenerateData(byte[] OrgData,int OrgSize)
    {
        long crcValue = 0;

        int NewSize = OrgSize + 8;
        byte[] NewData = new byte[NewSize];
        NewData[0] = 0x1b; NewData[1] = 0x10;
        NewData[2] = (byte)0xb3; NewData[3] = 0;
        NewData[4] = (byte)((OrgData.length+6) >> 8);
        NewData[5] = (byte)((OrgData.length+6) & 0xff);
        System.arraycopy(OrgData, 0, NewData, 6, OrgSize);
        crcValue = CRC16(NewData,NewSize-2,0x8005) & 0xFFFF;
        NewData[NewSize-2] = (byte)(crcValue & 0xff);
        NewData[NewSize-1] = (byte)((crcValue >> 8) & 0xff);


        return NewData;
    }

    public int SendData(byte[] SData){
        int     rtnSize = 0;

        if(MyJmTransBase != null){
            rtnSize = MyJmTransBase.SendData(SData);
        }
        return rtnSize;
    }

    /**
     * Payloads longer than 10 bytes return 0 and send nothing. Example: 6 bytes give a 16-byte
     * frame: 1b 1d 1e 04 18 00 06, the payload, then 1b 1d 1f.
     */
    public int setBtAddrToPrinter(byte[] password) {
        int strlen = password.length;
        if (strlen > 10) return 0;
        int rtnSize = 0;
        byte[] NewData = new byte[strlen + 10];
        NewData[0] = 0x1b;
        NewData[1] = 0x1d;
        NewData[2] = 0x1e;
        NewData[3] = 0x04;
        NewData[4] = 0x18;
        NewData[5] = 0x00;
        // Only the low nibble is kept, which holds any length up to 10.
        NewData[6] = (byte) (strlen & 0x0F);
        System.arraycopy(password, 0, NewData, 7, strlen);
        NewData[strlen + 7] = 0x1b;
        NewData[strlen + 8] = 0x1d;
        NewData[strlen + 9] = 0x1f;

        if (MyJmTransBase != null) {
            rtnSize = MyJmTransBase.SendData(NewData);
        }
        return rtnSize;
    }


    public int RecvData(byte[] SData){
        int     rtnValue = 0;

        if(MyJmTransBase != null){
            rtnValue =  MyJmTransBase.RecvData(SData);
        }
        return rtnValue;
    }



    /**
     * Sends a 13-byte buffer, 65 65 65 65 followed by zeros, then reads a reply only if more than
     * one byte went out. The return value is 0 whatever the reply.
     */
    public int test(){
        boolean RtnValue = false;
        byte[] RecvData = new byte[128];
        int ret=0;
        int RecSize = 0;
        byte[]  CmdData =new byte[13];
        CmdData[0] = 0x65;CmdData[1] = 0x65;CmdData[2] = 0x65;CmdData[3] = 0x65;
        ret=SendData(CmdData);

        try{
            Thread.sleep(200);
        }catch(InterruptedException e){
            e.printStackTrace();
        }

        RtnValue = ret>1;

        if(RtnValue){
            RecSize = RecvData(RecvData);
            RtnValue = RecSize>=2;
        }

        return 0;
    }

    /**
     * Returns the printer type byte only when the reply echoes the CRC32 of the four challenge
     * bytes, otherwise -1. The reply must hold the type, a count of at least 4, and then the four
     * echo bytes.
     */
    public int getPrinterStyle(){
        boolean RtnValue = false;
        long SurValue =0;
        long DesValue =0;
        int RecCunt=0;
        int RecSize = 0;
        int tmpPos=0;
        int RtnPrintType = -1;
        int recvClinetCode =0;
        byte[] RecvData = new byte[128];
        int ret=0;
        Random rnd = new Random();
        byte[] nums = new byte[4];


        // Each challenge byte is the low 8 bits of a random number times the current time in
        // milliseconds.
        for(int i=0; i<=3; i++) {
            int p= (int) ((Math.abs(rnd.nextInt(255))*System.currentTimeMillis())%256);
            nums[i]=(byte)p;
        }
        byte[]  CmdData =new byte[13];
        // Frame: 1b 1d 1e 04 0f 04, the four challenge bytes, then 1b 1d 1f.
        CmdData[0] = 0x1b;CmdData[1] = 0x1d;CmdData[2] = 0x1e;CmdData[3] = 0x04;CmdData[4] = 0x0f;CmdData[5] = 0x04;
        CmdData[6] = nums[0];CmdData[7] = nums[1];CmdData[8] = nums[2];CmdData[9] = nums[3];
        CmdData[10] = 0x1b;CmdData[11] = 0x1d;CmdData[12] = 0x1f;


        CRC32 cc = new CRC32();
        try {
            cc.update(nums);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // CRC32.getValue is an unsigned 32-bit value held in a long, so it can match the long
        // built from the reply.
        SurValue= cc.getValue();

        ret=SendData(CmdData);

        try{
            // The 800 ms wait gives the printer time to answer before one RecvData call reads up
            // to 128 bytes.
            Thread.sleep(800);
        }catch(InterruptedException e){
            e.printStackTrace();
        }

        if(ret>1){
            RecSize = RecvData(RecvData);
            if(RecSize>=2){
                // Stored as a signed byte, so a type of 0x80 or higher comes back negative.
                RtnPrintType = RecvData[0];
                RecCunt = RecvData[1];
                tmpPos += 2;
                if(RecCunt>=4){
                    if(RecSize >= (tmpPos + 4)){
                        // printer echoes the CRC32 of the challenge bytes, little-endian
                        DesValue = ((long)RecvData[tmpPos+0]&0xff)+(((long)RecvData[tmpPos+1]&0xff) << 8 )
                                + (((long)RecvData[tmpPos+2]&0xff) << 16) + (((long)RecvData[tmpPos+3]&0xff) << 24);
                        tmpPos += 4;
                        if(DesValue ==SurValue)
                            return  RtnPrintType;
                        else
                            return -1;
                    }else
                        return -1;

                }else
                    return -1;

            }else
                return -1;
        }else
            return -1;
    }

    /**
     * Returns null here. TJmCmdDot24, TJmCmdDot9 and TJmCmdThermal override both overloads.
     */
    public byte[] convertImage(String srcFileName){
        return null;
    }

    public byte[] convertImage(Bitmap srcImage){
        return null;
    }


}
