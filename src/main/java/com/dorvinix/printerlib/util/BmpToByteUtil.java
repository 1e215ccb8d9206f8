/*
 * Keeps one white ARGB page bitmap that callers draw images, lines and text onto through a shared
 * canvas, then turns that page into monochrome printer data or a PNG. A pixel counts as a dot when
 * its 24-bit RGB value, compared as one number, is at most 0xE0E0E0, and rows past the page height
 * count as white. The Save...PrintData methods write ESC '*' graphics bands of 24 or 8 rows,
 * column by column, trim trailing blank columns and record the byte count in DataLength. The
 * GetPrintData methods instead return byte arrays of packed dot columns, one of them through
 * DotToByte. Drawing has to happen before conversion, and Destroy leaves the object unusable.
 */
package com.dorvinix.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BmpToByteUtil {
	
	/*************位图变量-Begin*****************/
	 private Bitmap  MyBitmap;      
	 /**
	  * MyCanvas draws into MyBitmap, so each Draw method changes the very pixels that the
	  * conversion and save methods later read.
	  */
	 private  Canvas  MyCanvas;     
	 /**
	  * Width and Height start as the default page size and take the source bitmap's size in the
	  * second constructor; GetPrintData78MII may lower Width to 420 for the rest of the object's
	  * life.
	  */
	 private  int Width=900;       //位图宽度
	 private  int Height=720;      //位图高度 
	 /**
	  * Set by the Save...PrintData methods to the bytes they wrote; it stays 0 until one runs, and
	  * the two file methods reset it to 0 when the file cannot be opened.
	  */
	 private int DataLength=0;     //数据长度
 /*************位图变量-End*****************/
	 public static boolean tmpVVV=true;
	 public static boolean JmPrinterEnabled=false;
	 public BmpToByteUtil(){
		 // A new ARGB_8888 bitmap starts transparent, and a transparent pixel masks to RGB 0 and
		 // would print as a dot, so the page is filled white first.
		 this.MyBitmap = Bitmap.createBitmap(Width,Height,Config.ARGB_8888);
       MyCanvas=new Canvas(this.MyBitmap);
       MyCanvas.drawColor(Color.WHITE);
	 }
	 /**********构造函数:初始化MyBitmap 根据*surbmp******/
	 public BmpToByteUtil(Bitmap surbmp){
		 Width=surbmp.getWidth();
	     Height=surbmp.getHeight();
		 // Copies surbmp onto a white page of the same size, so transparent parts of the source
		 // print as white rather than black.
		 this.MyBitmap = Bitmap.createBitmap(Width,Height,Config.ARGB_8888);
       MyCanvas=new Canvas(this.MyBitmap);
       MyCanvas.drawColor(Color.WHITE);
	     MyCanvas.drawBitmap(surbmp,0,0, null);
	 }
	 /*******************销毁**********************/
    public void Destroy(){
    	// Later draw, convert or save calls dereference these nulls, so the object cannot be used
    	// after Destroy.
    	MyBitmap=null;
    	MyCanvas=null;
    }
    /*******************析构函数**********************/
    protected void finalize() throws Throwable{
    	 // Runs Destroy when the garbage collector finalizes the object.
    	 Destroy();
    	 super.finalize();
    }
    public int getWidth(){
    	return Width;
    }
    public int getHeight(){
    	return Height;
    }
    public int getDataLength(){
    	return DataLength;
    }
 
    /***************************************************************
     * 功能:打开图片
     * 返回值:1-T
****************************************************************/
public  int DrawPic(String filename,float PosX,float PosY){
	FileInputStream FileStream = null;
	try {
		FileStream= new FileInputStream(filename); 
		// Decodes the whole file and draws it with its top-left corner at (PosX, PosY); any
		// failure is only printed and the method still returns 1.
		BitmapDrawable bmpDraw = new  BitmapDrawable(FileStream);
	    Bitmap bmp = bmpDraw.getBitmap();
	    MyCanvas.drawBitmap(bmp,PosX,PosY, null);
	    	

	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		// Closes the file whether or not decoding succeeded.
		try { if (FileStream != null) FileStream.close(); } catch (IOException e) { e.printStackTrace(); }
	}
	return 1;	
}

	/***************************************************************
	 * 功能:画任意线段
	 * 返回值:1-T
	****************************************************************/
	public int DrawLine(float StartX,float StartY,float EndX,float EndY){
		Paint aPaint=new Paint(); //画笔定义
		String FamilyName="宋体";
		Typeface Font;
		Font=Typeface.create(FamilyName, Typeface.NORMAL);	
		aPaint.setTypeface(Font);
		aPaint.setTextSize(22);
		aPaint.setColor(Color.BLACK);      //设置画笔颜色 
		aPaint.setStyle(Paint.Style.STROKE);  //绘制模式：描边
		MyCanvas.drawLine(StartX,StartY,EndX,EndY, aPaint);
		return 1;
	}
	
	/***************************************************************
	 * 功能:打印文本
	 * 返回值:1
	****************************************************************/
	public int DrawText(String aText,float PosX, float PosY){
		Paint aPaint=new Paint(); //画笔定义
		String FamilyName="宋体";
		Typeface Font;
		Font=Typeface.create(FamilyName, Typeface.NORMAL);	
		aPaint.setTypeface(Font);
		aPaint.setTextSize(22);
		aPaint.setColor(Color.BLACK);      //设置画笔颜色 
		aPaint.setStyle(Paint.Style.STROKE);  //绘制模式：描边
		// PosY is the text baseline, not its top, so PosY 0 leaves most glyphs above the page.
		MyCanvas.drawText(aText,0,aText.length(),PosX,PosY,aPaint);
		
		return 1;
	}
	
	/***************************************************************
	 * 功能:打印字库文本
	 * 返回值:1
	****************************************************************/
	public int DrawTextI(Typeface Font,String aText,float PosX, float PosY){
	    Paint aPaint=new Paint(); //画笔定义
		// Same paint as DrawText except that the caller supplies the Typeface.
		aPaint.setTypeface(Font);
		aPaint.setTextSize(22);
		aPaint.setColor(Color.BLACK);      //设置画笔颜色 
		aPaint.setStyle(Paint.Style.STROKE);  //绘制模式：描边
		MyCanvas.drawText(aText,0,aText.length(),PosX,PosY,aPaint);
	
		return 1;
	}
	
    /***********DotToByte**************/
    byte[][] DotToByte(byte[][] Dot)
   {
	  // Dot needs at least one row, since Dot[0] gives the column count; widths up to 420 pass the
	  // % 421 unchanged.
	  int rowNum=Dot.length;            //行数
	  int colNum=Dot[0].length%421;        //列数调整
	  int MaxRow=0;            //数据行数
	  int i=0,j=0,k=0;
	  // One output row per 8 input rows, rounded up, before the adjustment below.
	  if(rowNum%8>0){
         MaxRow=(rowNum/8)+1;
	  }else{
			MaxRow=(rowNum/8);
	  }
	  // A last group of 2 to 8 rows holds an odd row too, so it needs both output rows, e.g. 18
	  // rows give 4.
	  if(rowNum%16>=2 && rowNum%16<=8) MaxRow++;
	  byte[][] data=new byte[MaxRow][420];
      
       for(i=0;i<MaxRow;i++)
		     for(j=0;j<420;j++)    
               data[i][j]=0;
       int tmpRow=0;
        // Each column reads rows in pairs: the even row sets bit 7-k in output row tmpRow and the
        // odd row the same bit in tmpRow+1, so two output rows cover 16 input rows, e.g. rows
        // 0,2,...,14 go to data[0] and rows 1,3,...,15 to data[1].
        for(i=0;i<colNum;i++){
        	tmpRow=0;
        	//单列
        	j=0;
        	while(j<rowNum)
        	{
        		//单行八点
	        	for(k=0;k<8;k++){
	        		if(Dot[j][i]==1)
	        		 data[tmpRow][i]|=1<<(7-k);
	        		j++;
	        		if(j>=rowNum) break;
	        		if(Dot[j][i]==1)
		        	 data[tmpRow+1][i]|=1<<(7-k);
	        		j++;
		        	if(j>=rowNum) break;
	        	}//行上一组
	        	// Leaves the column once the last input row is used, so the unfilled low bits of a
	        	// short final group stay 0.
	        	if(j>=rowNum) break;
	        	tmpRow+=2;
        	}//列扫描完
        } //所有点-扫描完
        
		return data;
   }
    /***********DotToByte3 - 隔行取点**************/
   byte[][] DotToByte3(byte[][] Dot)
  {
	  int rowNum=Dot.length;            //行数
	  int colNum=Dot[0].length%421;        //列数调整
	  int MaxRow=0;            //数据行数
	  int i=0,j=0,k=0;
	  // One output row per 16 input rows, rounded up, e.g. 20 rows give 2.
	  if(rowNum%16>0){
        MaxRow=(rowNum/16)+1;
	  }else{
			MaxRow=(rowNum/16);
	  }
	  byte[][] data=new byte[MaxRow][420];
     
      for(i=0;i<MaxRow;i++)
		     for(j=0;j<420;j++)    
              data[i][j]=0;
      int tmpRow=0;
       for(i=0;i<colNum;i++){
    	  tmpRow=0;
       	//单列
    	  j=0;
       	while(j<rowNum)
       	{
       		//单行八点
	        	for(k=0;k<8;k++){
	        		if(Dot[j][i]==1)
	        		 data[tmpRow][i]|=1<<(7-k);
	        		j+=2;
	        		if(j>=rowNum) break;
	        	}//行上一组
	        	if(j>=rowNum) break;
	        	tmpRow++;
       	}//列扫描完
        } //所有点-扫描完
       
		return data;
   }
    
/*****************	GetPrintData78MII ***************************/
    
   public byte[][] GetPrintData78MII(){
	   int x=0,y=0,h1=0,h3=0;
	   int ColorInt=0,ColorValue=0;
	   int MulValue=1;
	   // Lowers the Width field itself, so later getWidth and Save calls also use at most 420
	   // columns.
	   if(Width>(420/MulValue)) Width=420/MulValue;
	   // Each output row packs 8 dots from every other row, spanning 16 rows, rounded up; Height
	   // 720 gives 45 rows and Height 20 gives 2.
	   int row=(Height+15)/16;
	   int col=Width;
	   byte[][]data=new byte[row][col*MulValue];  //数组初始化
	   for(h1=0;h1<=row-1;h1++){
		     for(x=0;x<=col-1;x++){
		    	    ColorValue=0;
					for(h3=0;h3<=7;h3++){
						// Band h1 reads rows 16*h1, 16*h1+2, ... 16*h1+14 with the first in the
						// top bit, e.g. band 1 with h3 3 reads row 22.
						y=(h1*8+h3)*2;
						// Rows past the bitmap count as white, so the last band is padded with 0
						// bits.
						if (y  >= Height)
						   ColorInt=0xFFFFFF;
						 else
						   ColorInt = this.MyBitmap .getPixel( x ,  y)  & 0xFFFFFF; 
						ColorValue<<=1;
						if (ColorInt  <= 0xE0E0E0)
						   ColorValue++;
					}
					data[h1][x*MulValue]=(byte)ColorValue;
				}//x
	   }

		return data;
   }     
/*****************SavePrintDataToFile ***************************/
public int SavePrintDataToFile(String filename){
    // Writes the page as 24-dot bands to filename, replacing it; returns 0 when the file cannot
    // be opened and 1 otherwise, write errors are only printed.
    int h1 = 0, h2 = 0, h3 = 0, x = 0, y = 0, ColorInt = 0, ColorValue = 0;
    boolean  LineBlankFlag, DotBlankFlag ;
    int LineTailBlankNum ;
    // Room for a band of Width columns at 3 bytes each plus header and trailer; Width 900 needs
    // 5+2700+4 = 2709 of the 3793 bytes.
    byte[] buffer=new byte[(Width+23)*24/8+1024];
    int PosBuf=0;
    FileOutputStream FileStream=null;
    DataOutputStream Ds=null;
   try {
     	// false truncates any existing file instead of appending.
     	FileStream= new FileOutputStream(filename, false);
    	Ds=new DataOutputStream(FileStream);
	} catch (Exception e) {
		e.printStackTrace();
		this.DataLength=0;
		return 0;
	} 
// One pass per 24-row band, rounded up, e.g. Height 720 gives 30 bands and Height 20 gives 1,
// whose rows 20 to 23 read as white.
for (h1 = 0; h1 <= (Height + 23) / 24 - 1; h1++)
{
    LineBlankFlag = true;
    LineTailBlankNum = 0;
    //一行:行首
    PosBuf=0;
    // Band header is ESC '*' with mode byte 39, then the width as low and high bytes, e.g. 900
    // gives 0x84, 0x03; tmpPos keeps the width's place so trimming can rewrite it.
    buffer[PosBuf++]=27;
    buffer[PosBuf++]=42;
    buffer[PosBuf++]=39;
    int tmpPos=PosBuf;     //暂存区
    buffer[PosBuf++]=(byte)(Width&0xff);
    buffer[PosBuf++]=(byte)(Width>>8);  //宽度更新处
    //列1--宽度
	for (x = 0; x <= Width-1; x++)
	{
		 DotBlankFlag = true;
		 // Each column yields 3 bytes from top to bottom, each holding 8 rows with the upper row
		 // in the high bit.
		 for (h2 = 0; h2 <= 2; h2++)
		 {
		    ColorValue = 0;
		    for (h3 = 0; h3 <= 7; h3++)
		    {
		        //取出一列8点内容
		        y = h1 * 24 + h2 * 8 + h3;
		        if (y  >= Height)
                   		ColorInt=0xFFFFFF;
		        else
                		ColorInt = this.MyBitmap .getPixel( x ,  y)  & 0xFFFFFF; 
		        ColorValue =ColorValue << 1;
		        if (ColorInt  <= 0xE0E0E0)
        		{
		            ColorValue++;
		            LineBlankFlag = false;
		            LineTailBlankNum = 0;
        		}
		    }
		    //数据取出一点
		    buffer[PosBuf++]=(byte)ColorValue;
		    if (ColorValue!= 0)
        		DotBlankFlag = false;
		 }
		 // LineTailBlankNum ends as the number of blank columns after the last column holding any
		 // dot.
		 if (DotBlankFlag)
             LineTailBlankNum++;
         else
             LineTailBlankNum = 0;
	}
	// ***********************一行结束行尾
	if (!LineBlankFlag)
	{
	    if (LineTailBlankNum > 0)
	    {
	    	// Drops 3 bytes per trailing blank column and rewrites the width to match, e.g. 100
	    	// blank columns of 900 cut 300 bytes and set the width to 800, bytes 0x20, 0x03.
	    	PosBuf=PosBuf-LineTailBlankNum*3;
	    	//修改实际宽度位置
	    	buffer[tmpPos++]=(byte)((Width - LineTailBlankNum)&0xff);
	    	buffer[tmpPos++]=(byte)((Width - LineTailBlankNum)>>8);  //宽度更新处
	    }    	
	}
    // Trailer is CR, then ESC 'J' with the band height of 24.
    buffer[PosBuf++]=13;
    buffer[PosBuf++]=27;
    buffer[PosBuf++]=74;
    buffer[PosBuf++]=24;
   	try {
		if(Ds!=null)	{
			// A band with no dots writes only ESC 'J' 24, skipping the header, the columns and the
			// CR.
			if (LineBlankFlag) {
			   	Ds.writeByte( 27);
			   	Ds.writeByte( 74);
			   	Ds.writeByte( 24);
			}
			else{
			  Ds.write(buffer,0,PosBuf) ;
			}  	
	    }
	}catch (Exception e) {
			// A write failure only loses this band; later bands are still attempted.
			e.printStackTrace();
	} 
}
//打印结束
   try {		
		if(Ds!=null)	{
			// Read before close, so it counts every byte of this call, blank-band trailers
			// included.
			this.DataLength=Ds.size();
			Ds.flush();			   
			Ds.close();
		}
	}catch (Exception e2) {
	  e2.printStackTrace();
	}        
  try {
		if(FileStream!=null)
			FileStream.close();
   } catch (IOException e1) {
			 e1.printStackTrace();
    }       
	return 1;
}
/*****************SavePrintDataToFile9***************************/
public int SavePrintDataToFile9(String filename){
    int h1 = 0, h2 = 0, h3 = 0, x = 0, y = 0, ColorInt = 0, ColorValue = 0;
    boolean  LineBlankFlag, DotBlankFlag ;
    int LineTailBlankNum ;
    byte[] buffer=new byte[(Width+23)*24/8+1024];
    int PosBuf=0;
    FileOutputStream FileStream=null;
    DataOutputStream Ds=null;
   try {
     	FileStream= new FileOutputStream(filename, false);
    	Ds=new DataOutputStream(FileStream);
	} catch (Exception e) {
		e.printStackTrace();
		this.DataLength=0;
		return 0;
	} 
// Same steps as SavePrintDataToFile but with 8-row bands, mode byte 1, one byte per column, 1 byte
// cut per trailing blank column and a feed of 8; Height 720 gives 90 bands.
for (h1 = 0; h1 <= (Height + 7) / 8 - 1; h1++)
{
    LineBlankFlag = true;
    LineTailBlankNum = 0;
    //一行:行首
    PosBuf=0;
    buffer[PosBuf++]=27;
    buffer[PosBuf++]=42;
    buffer[PosBuf++]=1;
    int tmpPos=PosBuf;     //暂存区
    buffer[PosBuf++]=(byte)(Width&0xff);
    buffer[PosBuf++]=(byte)(Width>>8);  //宽度更新处
    //列1--宽度
	for (x = 0; x <= Width-1; x++)
	{
		 DotBlankFlag = true;
		 // Runs once, so y is simply h1*8+h3.
		 for (h2 = 0; h2 <= 0; h2++)
		 {
		    ColorValue = 0;
		    for (h3 = 0; h3 <= 7; h3++)
		    {
		        //取出一列8点内容
		        y = h1 * 8 + h2 * 8 + h3;
		        if (y  >= Height)
                   		ColorInt=0xFFFFFF;
		        else
                		ColorInt = this.MyBitmap .getPixel( x ,  y)  & 0xFFFFFF; 
		        ColorValue =ColorValue << 1;
		        if (ColorInt  <= 0xE0E0E0)
        		{
		            ColorValue++;
		            LineBlankFlag = false;
		            LineTailBlankNum = 0;
        		}
		    }
		    //数据取出一点
		    buffer[PosBuf++]=(byte)ColorValue;
		    if (ColorValue!= 0)
        		DotBlankFlag = false;
		 }
		 if (DotBlankFlag)
             LineTailBlankNum++;
         else
             LineTailBlankNum = 0;
	}
	// ***********************一行结束行尾
	if (!LineBlankFlag)
	{
	    if (LineTailBlankNum > 0)
	    {
	    	PosBuf=PosBuf-LineTailBlankNum;
	    	//修改实际宽度位置
	    	buffer[tmpPos++]=(byte)((Width - LineTailBlankNum)&0xff);
	    	buffer[tmpPos++]=(byte)((Width - LineTailBlankNum)>>8);  //宽度更新处
	    }    	
	}
    buffer[PosBuf++]=13;
    buffer[PosBuf++]=27;
    buffer[PosBuf++]=74;
    buffer[PosBuf++]=8;
   	try {
		if(Ds!=null)	{
			if (LineBlankFlag) {
			   	Ds.writeByte( 27);
			   	Ds.writeByte( 74);
			   	Ds.writeByte( 8);
			}
			else{
			  Ds.write(buffer,0,PosBuf) ;
			}  	
	    }
	}catch (Exception e) {
			e.printStackTrace();
	} 
}
//打印结束
   try {		
		if(Ds!=null)	{
			this.DataLength=Ds.size();
			Ds.flush();			   
			Ds.close();
		}
	}catch (Exception e2) {
	  e2.printStackTrace();
	}        
  try {
		if(FileStream!=null)
			FileStream.close();
   } catch (IOException e1) {
			 e1.printStackTrace();
    }       
	return 1;
}

/*****************SavePrintDataToStream9***************************/
public int SavePrintDataToStream9(OutputStream fileStream){
    int h1 = 0, h2 = 0, h3 = 0, x = 0, y = 0, ColorInt = 0, ColorValue = 0;
    boolean  LineBlankFlag, DotBlankFlag ;
    int LineTailBlankNum ;
    byte[] buffer=new byte[(Width+23)*24/8+1024];
    int PosBuf=0;
    DataOutputStream Ds=null;
   try {
    	// Wraps the caller's stream; closing Ds at the end closes that stream too, so the caller
    	// cannot write to it afterwards.
    	Ds=new DataOutputStream(fileStream);
	} catch (Exception e) {
		e.printStackTrace();
	} 

// Same banding as SavePrintDataToFile9, but there is no file to open, so it returns 1 in every
// case.
for (h1 = 0; h1 <= (Height + 7) / 8 - 1; h1++)
{
    LineBlankFlag = true;
    LineTailBlankNum = 0;
    //一行:行首
    PosBuf=0;
    buffer[PosBuf++]=27;
    buffer[PosBuf++]=42;
    buffer[PosBuf++]=1;
    int tmpPos=PosBuf;     //暂存区
    buffer[PosBuf++]=(byte)(Width&0xff);
    buffer[PosBuf++]=(byte)(Width>>8);  //宽度更新处
    //列1--宽度
	for (x = 0; x <= Width-1; x++)
	{
		 DotBlankFlag = true;
		 for (h2 = 0; h2 <= 0; h2++)
		 {
		    ColorValue = 0;
		    for (h3 = 0; h3 <= 7; h3++)
		    {
		        //取出一列8点内容
		        y = h1 * 8 + h2 * 8 + h3;
		        if (y  >= Height)
                   		ColorInt=0xFFFFFF;
		        else
                		ColorInt = this.MyBitmap .getPixel( x ,  y)  & 0xFFFFFF; 
		        ColorValue =ColorValue << 1;
		        if (ColorInt  <= 0xE0E0E0)
        		{
		            ColorValue++;
		            LineBlankFlag = false;
		            LineTailBlankNum = 0;
        		}
		    }
		    //数据取出一点
		    buffer[PosBuf++]=(byte)ColorValue;
		    if (ColorValue!= 0)
        		DotBlankFlag = false;
		 }
		 if (DotBlankFlag)
             LineTailBlankNum++;
         else
             LineTailBlankNum = 0;
	}
	// ***********************一行结束行尾
	if (!LineBlankFlag)
	{
	    if (LineTailBlankNum > 0)
	    {
	    	PosBuf=PosBuf-LineTailBlankNum;
	    	//修改实际宽度位置
	    	buffer[tmpPos++]=(byte)((Width - LineTailBlankNum)&0xff);
	    	buffer[tmpPos++]=(byte)((Width - LineTailBlankNum)>>8);  //宽度更新处
	    }    	
	}
    buffer[PosBuf++]=13;
    buffer[PosBuf++]=27;
    buffer[PosBuf++]=74;
    buffer[PosBuf++]=8;
   	try {
		if(Ds!=null)	{
			if (LineBlankFlag) {
			   	Ds.writeByte( 27);
			   	Ds.writeByte( 74);
			   	Ds.writeByte( 8);
			}
			else{
			  Ds.write(buffer,0,PosBuf) ;
			}  	
	    }
	}catch (Exception e) {
			e.printStackTrace();
	} 
}
//打印结束
   try {		
		if(Ds!=null)	{
			this.DataLength=Ds.size();
			Ds.flush();			   
			Ds.close();
		}
	}catch (Exception e2) {
	  e2.printStackTrace();
	}        
	return 1;
}
public byte[][] GetPrintData78M(){
	  int tmpWidth=MyBitmap.getWidth();            //列数调整
	  int tmpHeight=MyBitmap.getHeight();
	  // The 210 cap comes from the bitmap's own width and leaves the Width field unchanged.
	  if (tmpWidth>210) tmpWidth=210; //宽度上限210
	  byte[][] Dot=new byte[tmpHeight][tmpWidth];
	 int j=0,k=0;
     for(j=0;j<tmpHeight;j++){
    	   for(k=0;k<tmpWidth;k++){
    		    long ColorInt = this.MyBitmap .getPixel( k ,  j)  & 0xFFFFFF; 
        	   if (ColorInt  <= 0xE0E0E0)
       		      Dot[j][k]=1;
           	   else
       		      Dot[j][k]=0;
    	  }
     }
	// The 0/1 matrix uses the same threshold as the Save methods, and a zero-height bitmap leaves
	// DotToByte without a Dot[0].
	return DotToByte(Dot);
   }     
public int SavePrintDataToStream(OutputStream fileStream){
    int h1 = 0, h2 = 0, h3 = 0, x = 0, y = 0, ColorInt = 0, ColorValue = 0;
    boolean  LineBlankFlag, DotBlankFlag ;
    int LineTailBlankNum ;
    byte[] buffer=new byte[(Width+23)*24/8+1024];
    int PosBuf=0;
    DataOutputStream Ds=null;
   try {
    	Ds=new DataOutputStream(fileStream);
	} catch (Exception e) {
		e.printStackTrace();
	} 
// Stream form of SavePrintDataToFile with the same 24-row bands and trimming; closing Ds also
// closes the caller's stream.
for (h1 = 0; h1 <= (Height + 23) / 24 - 1; h1++)
{
    LineBlankFlag = true;
    LineTailBlankNum = 0;
    //一行:行首
    PosBuf=0;
    buffer[PosBuf++]=27;
    buffer[PosBuf++]=42;
    buffer[PosBuf++]=39;
    int tmpPos=PosBuf;     //暂存区
    buffer[PosBuf++]=(byte)(Width&0xff);
    buffer[PosBuf++]=(byte)(Width>>8);  //宽度更新处
    //列1--宽度
	for (x = 0; x <= Width-1; x++)
	{
		 DotBlankFlag = true;
		 for (h2 = 0; h2 <= 2; h2++)
		 {
		    ColorValue = 0;
		    for (h3 = 0; h3 <= 7; h3++)
		    {
		        //取出一列8点内容
		        y = h1 * 24 + h2 * 8 + h3;
		        if (y  >= Height)
                   		ColorInt=0xFFFFFF;
		        else
                		ColorInt = this.MyBitmap .getPixel( x ,  y)  & 0xFFFFFF; 
		        ColorValue =ColorValue << 1;
		        if (ColorInt  <= 0xE0E0E0)
        		{
		            ColorValue++;
		            LineBlankFlag = false;
		            LineTailBlankNum = 0;
        		}
		    }
		    //数据取出一点
		    buffer[PosBuf++]=(byte)ColorValue;
		    if (ColorValue!= 0)
        		DotBlankFlag = false;
		 }
		 if (DotBlankFlag)
             LineTailBlankNum++;
         else
             LineTailBlankNum = 0;
	}
	// ***********************一行结束行尾
	if (!LineBlankFlag)
	{
	    if (LineTailBlankNum > 0)
	    {
	    	PosBuf=PosBuf-LineTailBlankNum*3;
	    	buffer[tmpPos++]=(byte)((Width - LineTailBlankNum)&0xff);
	    	buffer[tmpPos++]=(byte)((Width - LineTailBlankNum)>>8);  //宽度更新处
	    }    	
	}
    buffer[PosBuf++]=13;
    buffer[PosBuf++]=27;
    buffer[PosBuf++]=74;
    buffer[PosBuf++]=24;
   	try {
		if(Ds!=null)	{
			if (LineBlankFlag) {
			   	Ds.writeByte( 27);
			   	Ds.writeByte( 74);
			   	Ds.writeByte( 24);
			}
			else{
			  Ds.write(buffer,0,PosBuf) ;
			}  	
	    }
	}catch (Exception e) {
			e.printStackTrace();
	} 
}
//打印结束
   try {		
		if(Ds!=null)	{
			this.DataLength=Ds.size();
			Ds.flush();			   
			Ds.close();
		}
	}catch (Exception e2) {
	  e2.printStackTrace();
	}        
	return 1;
}

public int SaveToStream(OutputStream fileStream) { 
	 // Closing this wrapper in finally flushes it and also closes fileStream.
	 OutputStream out= new BufferedOutputStream(fileStream);
	 try  
	 { 
	      //以PNG格式写入流，PNG为无损格式，质量参数会被忽略
		   MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);  
	 }catch(Exception e) {
         e.printStackTrace(); 
	}finally {
		try {
			out.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    }
	 return 1;
}
public int SaveToFile(String filename) { 
	 OutputStream out=null;  
	 try  {
		 // If the open fails, out stays null and the close in finally throws an exception that is
		 // caught and printed; the method returns 1 either way.
		 out = new BufferedOutputStream(new FileOutputStream(filename, false));
		 MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
	 }catch(Exception e) {
         e.printStackTrace(); 
	}finally {
		try {
			out.close();
		} catch (Exception e1) {
		    e1.printStackTrace();
		}
    }
	 return 1;
}
}
