/*
 * Writes a "Debug: "-prefixed message to the Android log under tag DEBUG.
 */
package com.melsaren;

import android.util.Log;

public class ClassDebug {

	public void WriteLog(String Message) {
		Log.wtf("DEBUG", "Debug: " + Message);
	}
}
