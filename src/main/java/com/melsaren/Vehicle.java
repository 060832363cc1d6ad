/*
 * Holds one vehicle record: an ID, a targa, a tare weight and an end date. The end date can be
 * formatted as a long or short string, using the patterns in Constant and the device's default
 * locale.
 */
package com.melsaren;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Vehicle {
	
	private int id = 0;
	private String targa = "";
	private float tare = 0;
	/**
	 * Defaults to the moment the object is created until setEndDate replaces it.
	 */
	private Date endDate = new Date();
	
	public int getID() {
		return id;
	}
	public void setID(int value) {
		id = value;
	}

	public String getTarga() {
		return targa;
	}
	public void setTarga(String value) {
		targa = value;
	}

	public float getTare() {
		return tare;
	}
	public void setTare(float value) {
		tare = value;
	}

	public Date getEndDate() {
		return endDate;
	}
	public String getEndDateToLongString() {
        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe to share.
        SimpleDateFormat dateFormat = new SimpleDateFormat(Constant.DATE_FORMAT_LONG, Locale.getDefault());
		return dateFormat.format(endDate);
	}
	public String getEndDateToShortString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(Constant.DATE_FORMAT_SHORT, Locale.getDefault());
		return dateFormat.format(endDate);
	}
	public void setEndDate(Date value) {
		endDate = value;
	}
	
}
