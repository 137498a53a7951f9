/*
 * Writes message text to the Android log under one fixed tag, running String.format only when
 * arguments are supplied.
 */
package cn.aldevia.tools;

import android.util.Log;

public class XLog {
	
	
	public static int DEBUG=1;
	public static int INFO=2;
	public static int ERROR=3;	

	public static void log(int level,String msg){
		
		Log.e("WEBVIEW",msg);
	}
	
	
	
	public static void debug(String msg,Object ...objs){
		String debugMsg=null;
		if(objs.length==0){
			debugMsg=msg;
		}else{
			debugMsg=String.format(msg, objs);
		}
		log(DEBUG,debugMsg);
	}
}
