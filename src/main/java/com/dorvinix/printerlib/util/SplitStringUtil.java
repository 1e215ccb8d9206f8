/*
 * Helpers for printer output: a literal-separator splitter, two readers that drain an InputStream
 * into a byte array, and an encoder that turns attribute flags plus text into ESC/POS mode,
 * alignment and size commands. GetPrintTestData builds a sample page by calling outputText once
 * per style and then writing a rotating alphabet block.
 */
package com.dorvinix.printerlib.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SplitStringUtil {
	
	
	/**
	 * Splits on the literal separator, not a regex, and always adds the remainder after the last
	 * match. So "a,,b" with "," gives ["a","","b"], "a," gives ["a",""], and text without the
	 * separator gives one element. Either argument null returns null.
	 */
	public static String[] split(String str, String splitsign) {
		int index;
		if (str == null || splitsign == null)
			return null;
		ArrayList<String> List = new ArrayList<String>();
		while ((index = str.indexOf(splitsign)) != -1) {
			List.add(str.substring(0, index));
			str = str.substring(index + splitsign.length());
		}
		List.add(str);
		return List.toArray(new String[0]);
	}
	
	/**
	 * Copies 1024-byte chunks until end of stream and closes the stream only after reaching the
	 * end; read errors go to the caller.
	 */
	public static byte[] readStream(InputStream is)throws Exception{
        byte buffer[] = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len=0;
        while((len=is.read(buffer))!=-1){
            bos.write(buffer, 0, len);
        }
        is.close();
        return bos.toByteArray();
    }
	
	/**
	 * Skips offset bytes, then copies at most size bytes. With size 1500, the first read writes
	 * 1024 and leaves 476, and the second writes only 476 and stops. A stream that ends early
	 * yields fewer bytes.
	 */
	public static byte[] readStreamII(InputStream is,int offset, int size) {
		byte buffer[] = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = 0;
		int restSize = size;
		try {
			is.skip(offset);
			while ((len = is.read(buffer)) != -1) {
				if (restSize > len) {
					bos.write(buffer, 0, len);
					restSize -= len;
				} else {
					bos.write(buffer, 0, restSize);
					restSize -= restSize;
				}
				if (restSize <= 0)
					break;
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed read gives null rather than part of the data, and the stream is closed.
			try { is.close(); } catch (IOException e1) { e1.printStackTrace(); }
			return null;
		}

		return bos.toByteArray();
	}
	
	
	
	
	
	public static final long CHAR_ATTR_FONTB = 1<<0;
	public static final long CHAR_ATTR_BOLD = 1<<1;
	public static final long CHAR_ATTR_UNDERLINE = 1<<2;
	public static final long CHAR_ATTR_ALIGN_MIDDLE = 1<<8;
	public static final long CHAR_ATTR_ALIGN_RIGHT = 1<<9;
	public static final long CHAR_ATTR_DHEIGHT = 1<<16;
	public static final long CHAR_ATTR_DWIDTH = 1<<20;
	
	 /**
	  * Each call writes the full nine-byte setup (ESC ! n, ESC a n, GS ! n) before the text, so no
	  * style carries over from the previous call. Text uses the platform default charset, a null
	  * stream writes nothing, and write errors are only logged.
	  */
	 public static void outputText(long attrs, String text,DataOutputStream bos) {
		 if(bos!=null){
			 byte[] setup_cmd = {0x1b, 0x21, 0x00,//字体设置
					 0x1b, 0x61, 0, //左对齐中对齐右对齐
					 0x1d, 0x21, 0x00};//放大字体
			 
			 if((attrs & CHAR_ATTR_FONTB)!=0)
				 setup_cmd[2] |=0x01;
			 if((attrs & CHAR_ATTR_BOLD)!=0)//粗体
				 setup_cmd[2] |=0x08;
			 if((attrs & CHAR_ATTR_UNDERLINE)!=0)//下划线
				 setup_cmd[2] |=0x80;
			 
			 // Middle wins if both alignment bits are set; with neither, byte 5 stays 0 for left.
			 if((attrs & CHAR_ATTR_ALIGN_MIDDLE)!=0)//中对齐
				 setup_cmd[5] = 0x01;
			 else if((attrs & CHAR_ATTR_ALIGN_RIGHT)!=0)
				 setup_cmd[5] = 0x02;
			 
			 // Shifting by 16 puts DHEIGHT at 0x01 and DWIDTH at 0x10, the height and width
			 // nibbles of GS !; both together give 0x11.
			 setup_cmd[8] =  (byte)((attrs >>16)&0xff);//放大字体样式设置
			 
			 try {
				 bos.write(setup_cmd);
				 bos.write(text.getBytes());
			 } catch (IOException e) {
				 e.printStackTrace();
			 } 
		 }
	 }
	 
	public static void GetPrintTestData(DataOutputStream bos) {
			try {bos.write( new byte[]{});} catch (IOException e1) {e1.printStackTrace();}

			outputText(0L, "Left justification\n",bos);
			outputText(CHAR_ATTR_ALIGN_MIDDLE, "Centered\n",bos);
			outputText(CHAR_ATTR_ALIGN_RIGHT, "Right justification\n",bos);
			
			outputText(CHAR_ATTR_BOLD, "Bold ",bos);
			outputText(CHAR_ATTR_UNDERLINE, "Underline\n",bos);
			outputText(CHAR_ATTR_DHEIGHT, "Double Height\n",bos);
			outputText(CHAR_ATTR_DWIDTH, "Double Width\n",bos);			
			outputText((CHAR_ATTR_DWIDTH + CHAR_ATTR_DHEIGHT), "2xHeight&2xWidth\n",bos);

			try {
				// Sample Print
				byte[] by1,by2;
				by1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".getBytes();
				by2 = new byte[31];
				for(int i = 0 ; i < 20 ; i++){
					for(int j=0; j<by2.length-1; ++j){
						by2[j] = by1[(i+j)%by1.length];
					}
					by2[by2.length-1]='\n';
					bos.write(new byte[]{});
					bos.write(by2);
					bos.write(new byte[]{});
				}
					
				bos.write(new byte[] {});
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

}
