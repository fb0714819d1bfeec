/*
 * Forwards each message to android.util.Log at the same level and with the same tag, with trace->
 * put in front of the message.
 */
package com.velsalio.ecardkeyc.libs;

import android.util.Log;

public class xLog {
	public static void i(String tag, String msg)
	{ 
		Log.i(tag, "trace->" +msg); 
	}
	
	public static void d(String tag, String msg)
	{ 
		Log.d(tag, "trace->" +msg); 
	}
	
	public static void e(String tag, String msg)
	{ 
		Log.e(tag, "trace->" +msg); 
	}
	
	public static void v(String tag, String msg)
	{ 
		Log.v(tag, "trace->" +msg); 
	}	
}
