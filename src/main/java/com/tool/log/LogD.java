package com.tool.log;

import android.util.Log;

public class LogD
{
	private static final String TAG = "LogD";
	private static final int CHUNK = 4000;

	public static void LOGD(String msg)
	{
		Log.d(TAG, msg);
	}

	/**
	 * Log drops the tail of a long line, so the text goes out in pieces.
	 */
	public static void LOGD_long(String msg)
	{
		for (int i = 0; i < msg.length(); i += CHUNK)
		{
			Log.d(TAG, msg.substring(i, Math.min(msg.length(), i + CHUNK)));
		}
	}
}
