/*
 * Keeps the app's SQLite store of vehicles and their weighings on top of SQLiteOpenHelper, which
 * opens the database by name and calls onCreate or onUpgrade as the stored version requires. Each
 * read method runs a query, copies every cursor row into Weight or Vehicle objects and returns
 * them as an array, or null when nothing matches or the query throws. Write methods pass
 * ContentValues to insert, update or delete. A weighing points to its vehicle through ID_Vehicle,
 * and a vehicle's endDate is stored as text in the long date pattern and parsed back with that
 * same pattern.
 */
package com.melsaren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseManager extends SQLiteOpenHelper
{

	/**
	 * Only onCreate and onUpgrade log through this; the other methods report failure by returning
	 * null, -1 or nothing.
	 */
	private ClassDebug debug = new ClassDebug();

		// All Static variables
	    private static final int DATABASE_VERSION = 2; // Database Version
	    private static final String DATABASE_NAME = "Dini_MelsaRen"; // Database Name
	    
	    //Constructor
	    public DatabaseManager(Context context)
	    {
	        // A null factory makes the helper use the default cursor factory.
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	    
	    
	    @Override
	    public void onCreate(SQLiteDatabase db)
	    {
	    	debug.WriteLog("Inizializzazione Database");
	    	
	    	//Creazione tabelle database
	        try
	        {
	            String CREATE_TABLE = "";
	         
	            
	            //Weights
	            CREATE_TABLE = "CREATE TABLE IF NOT EXISTS [Weights] (";
	            CREATE_TABLE += "ID integer PRIMARY KEY";
	            CREATE_TABLE += ",ID_Vehicle integer";
	            CREATE_TABLE += ",Net double";
	            CREATE_TABLE += ",Tare double";
	            CREATE_TABLE += ",Gross double";
	            CREATE_TABLE += ",UM text";
	            CREATE_TABLE += ",Alibi text";
	            CREATE_TABLE += ")";

	            db.execSQL(CREATE_TABLE);
	            
	            
	            //Vehicles
	            CREATE_TABLE = "CREATE TABLE IF NOT EXISTS [Vehicles] (";
	            CREATE_TABLE += "ID integer PRIMARY KEY";
	            // The default fills endDate only when an insert leaves it out; AddVehicle always
	            // sets it with the current local time.
	            CREATE_TABLE += ",endDate datetime DEFAULT CURRENT_TIMESTAMP";
	            CREATE_TABLE += ",Targa text";
	            CREATE_TABLE += ",Tare double";
	            CREATE_TABLE += ")";

	            db.execSQL(CREATE_TABLE);
	        }
	        catch (Exception ex)
	        {
	        	// Both statements share one try block, so if the Weights statement throws, the
	        	// Vehicles statement is not run and the error is only logged.
	        	debug.WriteLog("Errore Inizializzazione database: " + ex.getMessage());
	        }
	    }
	 
	    
	    // Upgrading database
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	    {
	    	debug.WriteLog("Aggiornamento Database");
	        // Creates the missing tables, then adds each column that an older table lacks (SQLite
	        // refuses the ones it already has). The rows are kept.
	        onCreate(db);
	        // Index 0 of each row is the table name and the rest are column definitions. endDate
	        // is added without its default because SQLite's ADD COLUMN refuses a CURRENT_TIMESTAMP
	        // default.
	        String[][] _columns = { { "Weights", "ID_Vehicle integer", "Net double", "Tare double", "Gross double", "UM text", "Alibi text" },
	        		{ "Vehicles", "endDate datetime", "Targa text", "Tare double" } };
	        // Example: if Weights already has ID_Vehicle, that ALTER throws, the error is ignored
	        // and the loop goes on with Net.
	        for (String[] _table : _columns)
	        	for (int i = 1; i < _table.length; i++)
	        		try { db.execSQL("ALTER TABLE [" + _table[0] + "] ADD COLUMN " + _table[i]); } catch (Exception ex) { }
	    }
	    
	    
	    public void CloseConnection()
	    {
	    	// This fetches the helper's shared connection, opening it if needed, only to close it.
	    	// The next get…Database call opens it again.
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	if(db != null && db.isOpen())
	    		db.close();
	    }
	    
	    
	    
	    private String getDateTime()
	    {
	        // Current local time as text in DATE_FORMAT_LONG, formatted in the default locale,
	        // ready to store in endDate.
	        SimpleDateFormat dateFormat = new SimpleDateFormat(
	                Constant.DATE_FORMAT_LONG, Locale.getDefault());
	        
	        Date date = new Date();
	        return dateFormat.format(date);
	    }
	    
	    
	    
		//*****************************************************************************************//
		//**************************************	Weights  ****************************************//
		//*****************************************************************************************//
	    public Weight[] getWeights(int IDVehicle)
	    {
	    	// Returns every weighing of the given vehicle in cursor order. It returns null, never
	    	// an empty array, when there are none or the query throws, so callers must check for
	    	// null.
	    	SQLiteDatabase db = this.getReadableDatabase();

			// The id is an int, so the concatenated text can only be a number.
			String _query = "SELECT * FROM [Weights] WHERE [ID_Vehicle]=" + String.valueOf(IDVehicle);

	        try 
	        {
	            Cursor c = db.rawQuery(_query, null); 

	            if (c.moveToFirst())
	            {	            	
	            	List<Weight> _list = new ArrayList<Weight>();
	            	do 
	            	{
	            		Weight _row = new Weight();
	            		// Columns are found by name, so their order in the table does not matter.
	            		_row.setID(c.getInt(c.getColumnIndex("ID")));
	            		_row.setID_Vehicle(c.getInt(c.getColumnIndex("ID_Vehicle")));
	            		_row.setNet(c.getDouble(c.getColumnIndex("Net")));
	            		_row.setTare(c.getDouble(c.getColumnIndex("Tare")));
	            		_row.setGross(c.getDouble(c.getColumnIndex("Gross")));
	            		_row.setUM(c.getString(c.getColumnIndex("UM")));
	            		_row.setAlibi(c.getString(c.getColumnIndex("Alibi")));
	            		
	            		_list.add(_row);
	            	}while (c.moveToNext());
	            	
	            	// Sizing the array to the list lets toArray fill this array in place.
	            	Weight[] _weights = new Weight[_list.size()];
	            	_weights = _list.toArray(_weights);
	            	c.close();
	            	return _weights;
	            }
	            c.close();
	            return null;
	        }
	        catch(Exception e){ return null; }
	    }
	    
	    
	    public int AddWeight(Weight weight)
	    {
	        // ID is left out, so SQLite assigns the next rowid. insert returns that rowid, cast
	        // here to int, or -1 when the insert fails, since insert reports failure rather than
	        // throwing.
	        SQLiteDatabase db = this.getWritableDatabase();
	 
	        ContentValues values = new ContentValues();
	        values.put("ID_Vehicle", weight.getID_Vehicle());
	        values.put("Net", weight.getNet());
	        values.put("Tare", weight.getTare());
	        values.put("Gross", weight.getGross());
	        values.put("UM", weight.getUM());
	        values.put("Alibi", weight.getAlibi());
	        
	        return (int) db.insert("Weights", null, values);
	    }
	    
	    
	    public void UpdateWeight(Weight weight)
	    {	    	  		
	        // Overwrites every column of the row whose ID equals weight.getID(). If no row
	        // matches, nothing changes and no error is raised.
	        SQLiteDatabase db = this.getWritableDatabase();
	        
	        ContentValues values = new ContentValues();
	        values.put("ID_Vehicle", weight.getID_Vehicle());
	        values.put("Net", weight.getNet());
	        values.put("Tare", weight.getTare());
	        values.put("Gross", weight.getGross());
	        values.put("UM", weight.getUM());
	        values.put("Alibi", weight.getAlibi());
	        
	        db.update("Weights", values,"[ID]=" + String.valueOf(weight.getID()), null);
	    }
	    
	    
	    public void DeleteWeight(int ID)
	    {
	        // Binds the id as an argument. A missing id deletes nothing, and any exception is
	        // dropped.
	        SQLiteDatabase db = this.getWritableDatabase();
	        
	        try
	        {
	        	//elimina il peso
	        	db.delete("Weights", "ID = ?", new String[] { String.valueOf(ID) });
	        }
	        catch(Exception ex){}
	    }
	    
	    
		//*****************************************************************************************//
		//**************************************	Vehicles  ***************************************//
		//*****************************************************************************************//
	    public Vehicle getVehicle(int ID)
	    {	   	
	    	// Reads one vehicle by ID. A missing row makes getInt throw on the unpositioned
	    	// cursor, and that case, an unparsable endDate or any other exception all end in null
	    	// through the catch.
	    	SQLiteDatabase db = this.getReadableDatabase();

			String _query = "SELECT * FROM [Vehicles] WHERE [ID]=" + String.valueOf(ID);
			Vehicle _vehicle;
	        try 
	        {
	            Cursor c = db.rawQuery(_query, null);         
	            
	            // Uses the same pattern getDateTime writes with. This one-argument constructor
	            // uses the default locale.
	            SimpleDateFormat dateFormat = new SimpleDateFormat(Constant.DATE_FORMAT_LONG);
	            
	            if (c != null)
	            {            	
	            	c.moveToFirst();
	            	
            		_vehicle = new Vehicle();
            		_vehicle.setID(c.getInt(c.getColumnIndex("ID")));
            		_vehicle.setTarga(c.getString(c.getColumnIndex("Targa")));
            		_vehicle.setTare(c.getFloat(c.getColumnIndex("Tare")));
            		
            		// A NULL endDate gives getString null, parse then throws, and the method
            		// returns null.
            		_vehicle.setEndDate(dateFormat.parse(c.getString(c.getColumnIndex("endDate"))));
            		c.close();
	            }
	            else
	            	_vehicle = null;
	        }
	        catch(Exception e)
	        {
	        	_vehicle = null;
	        }
	        
	        return _vehicle;
	    }
	    
	    public Vehicle[] getVehicles(String Targa)
	    {	   	
	    	// Targa must not be null, because trim runs before the try. A blank value returns
	    	// every vehicle. Otherwise the method returns plates that contain the trimmed text
	    	// anywhere, so "AB1" matches "XAB12". It returns null when none match or on error.
	    	SQLiteDatabase db = this.getReadableDatabase();

			String _query = "SELECT * FROM [Vehicles]";
			String[] _args = null;
			if(Targa.trim().length() > 0)
			{
				_query += " WHERE Targa LIKE ? ";
				// The pattern is a bound argument, so quotes in the text are never read as SQL,
				// while % and _ typed by the user still act as LIKE wildcards.
				_args = new String[] { "%" + Targa.trim() + "%" };
			}
			
	        try 
	        {
	            Cursor c = db.rawQuery(_query, _args);         
	            
	            SimpleDateFormat dateFormat = new SimpleDateFormat(Constant.DATE_FORMAT_LONG);
	            
	            if (c.moveToFirst())
	            {	            	
	            	List<Vehicle> _list = new ArrayList<Vehicle>();
	            	do 
	            	{
	            		Vehicle _row = new Vehicle();
	            		_row.setID(c.getInt(c.getColumnIndex("ID")));
	            		_row.setTarga(c.getString(c.getColumnIndex("Targa")));
	            		_row.setTare(c.getFloat(c.getColumnIndex("Tare")));
	            		
	            		// One row with an endDate that cannot be parsed makes the whole call
	            		// return null.
	            		_row.setEndDate(dateFormat.parse(c.getString(c.getColumnIndex("endDate"))));
	            		
	            		_list.add(_row);
	            	}while (c.moveToNext());
	            	
	            	Vehicle[] _vehicles = new Vehicle[_list.size()];
	            	_vehicles = _list.toArray(_vehicles);
	            	c.close();
	            	
	            	return _vehicles;
	            }
	            c.close();
	            return null;
	        }
	        catch(Exception e){ return null; }
	    }
	    
	    
	    public int AddVehicle(Vehicle vehicle)
	    {
	        // Stamps endDate with the current time as text and returns the new rowid, or -1 on
	        // failure.
	        SQLiteDatabase db = this.getWritableDatabase();
	 
	        ContentValues values = new ContentValues();
	        values.put("Targa", vehicle.getTarga());
	        values.put("Tare", vehicle.getTare());
	        values.put("endDate", getDateTime());
	        
	        return (int) db.insert("Vehicles", null, values);
	    }
	    
	    
	    public void DeleteVehicle(int ID)
	    {
	        // Removes only the vehicle row. Weighings whose ID_Vehicle equals this id stay in
	        // Weights.
	        SQLiteDatabase db = this.getWritableDatabase();
	        
	        try
	        {
	        	//elimina il veicolo
	        	db.delete("Vehicles", "ID = ?", new String[] { String.valueOf(ID) });
	        }
	        catch(Exception ex){}
	    }
}
