/*
 * Holds one stored weighing record as plain fields with getters and setters and no checks. The
 * vehicles screen fetches these by vehicle ID, shows one per axle, sums their net values and
 * labels the total with the last record's unit.
 */
package com.melsaren;

public class Weight
{
	private int id = 0;
	/**
	 * Ties the record to a vehicle's ID; deleting a vehicle first removes each weight found by
	 * that ID.
	 */
	private int id_Vehicle = 0;
	private double net = 0;
	private double tare = 0;
	private double gross = 0;
	private String UM = "";
	private String alibi = "";
	
	public Weight()
	{
	
	}
	
	public int getID()
	{
		return id;
	}
	
	public void setID(int value)
	{
		id = value;
	}
	
	public int getID_Vehicle()
	{
		return id_Vehicle;
	}
	
	public void setID_Vehicle(int value)
	{
		id_Vehicle = value;
	}
	
	public double getNet()
	{
		return net;
	}
	
	public void setNet(double value)
	{
		net = value;
	}
	
	public double getTare()
	{
		return tare;
	}
	
	public void setTare(double value)
	{
		tare = value;
	}
	
	public double getGross()
	{
		return gross;
	}
	
	public void setGross(double value)
	{
		gross = value;
	}
	
	public String getUM()
	{
		return UM;
	}
	
	public void setUM(String value)
	{
		UM = value;
	}
	
	public String getAlibi()
	{
		return alibi;
	}
	
	public void setAlibi(String value)
	{
		alibi = value;
	}
}
