/*
 * Reports whether a path names an existing file or directory, treating any exception during the
 * check as not existing.
 */
package com.dorvinix.printerlib.util;

import java.io.File;

public class FileUtil {
    /*******************文件是否存在**********************/
    public static boolean FileIsExists(String FileName){
     	File f=null;
     	try{
	    	f=new File(FileName);
	    	if(f.exists()){
	    		return true;
	    	}else{
	    		return false;
	    	}
    	}catch (Exception w){
    		 return false;
    		}
     }
}
