package com.dorvinix.printerlib.cmd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvinix.printerlib.TErrCode;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.printerlib.util.FileUtil;

import java.io.ByteArrayOutputStream;

public class TJmCmdThermal extends TJmCmdBase {
    /**
     * Hides the base BmpDataBuf. convertImage writes this field, so code reading through a
     * TJmCmdBase reference sees the base field instead.
     */
    public byte[] BmpDataBuf = null;

    public TJmCmdThermal(VAR.TransType transType,String TransAddr) {
        super(transType,TransAddr);
    }

    /**
     * Empty override, so the base Destroy never runs from here or from finalize, and the transport
     * is kept.
     */
    public void Destroy(){
    }

    protected void finalize() throws Throwable {
        Destroy();
        super.finalize();
    }

    /**
     * Returns null on failure with the last error set: ER_PIC_NOT_EXISTS for a missing file,
     * ER_PIC_FORMAT when decoding throws, ER_PIC_MAKE_FAIL when conversion throws or does not
     * return 1.
     */
    public byte[] convertImage(String srcFileName){
        Bitmap        surbmp;

        BmpDataBuf = null;
        boolean fileExist = FileUtil.FileIsExists(srcFileName);
		if(fileExist == false){
			TErrCode.SetLastErrorCode(TErrCode.ER_PIC_NOT_EXISTS);
			return null;
		}
        try {
            // decodeFile returns null for an undecodable file instead of throwing, so that case
            // does not set ER_PIC_FORMAT.
            surbmp = BitmapFactory.decodeFile(srcFileName);


        } catch (Exception e) {
            TErrCode.SetLastErrorCode(TErrCode.ER_PIC_FORMAT);
            return null;
        }

        BmpToByteUtil MyData_Bmp = new BmpToByteUtil(surbmp);
        ByteArrayOutputStream destStream = new ByteArrayOutputStream();
        int ret=0;

try{
        ret = MyData_Bmp.SavePrintDataToStream(destStream);

}catch(Exception ee){
    TErrCode.SetLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
    return null;
}

        if(ret == 1){
            BmpDataBuf = destStream.toByteArray();
        }else{
            TErrCode.SetLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
        }
        return BmpDataBuf;
    }

    /**
     * There is no file or decode step here, so every failure sets ER_PIC_MAKE_FAIL.
     */
    public byte[] convertImage(Bitmap srcImage){
        BmpToByteUtil MyData_Bmp = null;
        ByteArrayOutputStream destStream = null;
        int ret=0;
        BmpDataBuf = null;

        MyData_Bmp = new BmpToByteUtil(srcImage);
        destStream = new ByteArrayOutputStream();

        try {

            ret = MyData_Bmp.SavePrintDataToStream(destStream);

        }catch(Exception ee){
            TErrCode.SetLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
            return null;
        }

        if(ret == 1){
            BmpDataBuf = destStream.toByteArray();
        }else{
            TErrCode.SetLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
        }

        return BmpDataBuf;
    }
}
