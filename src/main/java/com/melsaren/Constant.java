/*
 * Holds fixed values shared across the app: folder and file paths built under the external storage
 * root, the name of the settings store, the date patterns and the printer row width.
 */
package com.melsaren;

import android.os.Environment;

public final class Constant
{	
    //cartelle
	public static final String APP_DIRECTORY = Environment.getExternalStorageDirectory().toString() + "/Dini Argeo/Dini Smart Axle";
	public static final String SCALES_DIRECTORY = APP_DIRECTORY + "/Scales";
	public static final String SCALE_FILEPATH = SCALES_DIRECTORY + "/Scale_1.xml";
	public static final String SCALES_CACHE_FILE = SCALES_DIRECTORY + "/cache.dat";
	public static final String PHOTOS_DIRECTORY = APP_DIRECTORY + "/Photos";
	public static final String PHOTOS_TEMPORARY_FILEPATH = PHOTOS_DIRECTORY + "/tmp.png";
	public static final String PHOTOS_EMPTY_FILEPATH = PHOTOS_DIRECTORY + "/no_photo.png";
	public static final String EXPORT_DIRECTORY = APP_DIRECTORY + "/Export";
	public static final String SETTINGS_NAME = "Dini_MelsaRen_Settings";
	
	//Date Formats
	public static final String DATE_FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_SHORT = "yyyy-MM-dd HH:mm";
	
	//Printer
	public static final int PRINTER_MAX_CHARS_ROW = 46;
}
