/*
 * Two static helpers: one parses a string to an int and returns 0 on any failure, and the other
 * strips a single leading byte order mark.
 */
package com.raldevio.sh.util;

public class StringUtil {
	/**
	 * 字符串转换为整型
	 */
public static int String2Int(String str){
		
		int i = 0;
		try {
		    i = Integer.valueOf(str);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return i;
	}
/**
 * 去除字符串开头的 BOM
 */
	public static String JSONTokener(String in) {  
	       // consume an optional byte order mark (BOM) if it exists  
	       if (in != null && in.startsWith("\ufeff")) {  
	           in = in.substring(1);  
	       }  
	       return in;  
	}
}
