/*
 * Builds a selectable list row that summarises one vehicle: its ID and targa, end date, axle
 * count, gross, net and tare totals, and a photo thumbnail. Initialize inflates the layout, opens
 * a DatabaseManager, binds the views and click handlers, sums the stored weights in LoadWeights
 * and then renders through RefreshValues. While _initializing is true, RefreshValues also looks up
 * the photo file, so the file check and bitmap decode happen only once per view. Clicking the row
 * toggles the selection and repaints its background, and clicking the photo opens it in an
 * external viewer. LoadWeights and RefreshValues read _vehicle without a null check, so the view
 * needs the constructor that takes a Vehicle.
 */
package com.melsaren;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UcVehicleItem extends LinearLayout {
	
	private ClassDebug debug = new ClassDebug();
	
	private LinearLayout pnlVehiclesListitem = null;
	private ImageView imgVehicle = null;
	private TextView lblVehicleTarga = null;
	private TextView lblEndDate = null;
	private TextView lblAxles = null;
	private TextView lblGross = null;
	private TextView lblNet = null;
	private TextView lblTare = null;
	
	private Context _context = null;
	private Handler _handler = new Handler();
	private DatabaseManager _dbManager = null;
	
	/**
	 * True only during Initialize. Later calls to RefreshValues, such as those from setSelected,
	 * skip the photo lookup.
	 */
	private boolean _initializing = true;
	/**
	 * Non-null only if the vehicle's photo existed when the view was built. The photo click
	 * handler does nothing while it is null.
	 */
	private File _imageFile = null;
	
	/**
	 * Counts the Weight records loaded for the vehicle, one for each axle.
	 */
	private int _axles = 0;
	private int _decimals = 0;
	
    private Vehicle _vehicle = null;
    private boolean _selected = false;
	
	private float _gross = 0;
	private float _net = 0;
	private float _tare = 0;
	/**
	 * Stays "kg" unless at least one weight is loaded, in which case it holds the unit of the last
	 * weight read.
	 */
	private String _um = "kg";
    
    public UcVehicleItem(Context context) {
        super(context);
        _context = context;
        Initialize();
    }
    
    public UcVehicleItem(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	_context = context;
        Initialize();
    }
    
    public UcVehicleItem(Context context, Vehicle vehicle, int ScaleDecimals) {
        super(context);
        _context = context;
        _vehicle = vehicle;
        _decimals = ScaleDecimals;
        Initialize();
    }

    private void InitializeDesigner() {
    	pnlVehiclesListitem = (LinearLayout) findViewById(R.id.pnlVehiclesListitem);
    	imgVehicle = (ImageView) findViewById(R.id.imgVehicle);
        lblVehicleTarga = (TextView) findViewById(R.id.lblVehicleTarga);
        lblEndDate = (TextView) findViewById(R.id.lblEndDate);
        lblAxles = (TextView) findViewById(R.id.lblAxles);
        lblGross = (TextView) findViewById(R.id.lblGross);
        lblNet = (TextView) findViewById(R.id.lblNet_uc);
        lblTare = (TextView) findViewById(R.id.lblTare_uc);
		
        setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// Each click flips the current state, so two clicks return the row to unselected.
        		setSelected(!_selected);
        	}
        });
	    imgVehicle.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		if (_imageFile != null) {
                    try {
    	    			Intent _intent = new Intent();
    	                _intent.setAction(android.content.Intent.ACTION_VIEW);
    	                _intent.setDataAndType(Uri.fromFile(_imageFile), "image/*");
    	                // Needed because _context may not be an Activity, and starting an activity
    	                // from a non-Activity context requires a new task.
    	                _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	                _context.startActivity(_intent);
                    } catch (Exception ex) {
                    	// Any failure here, for example when no app can view images, is reported
                    	// as a toast instead of crashing the row.
                    	Toast.makeText(_context, "There was an error opening the photo...", Toast.LENGTH_LONG).show();
                    }
	    		}
	    	}
	    });
    }
    
    public Vehicle getVehicle() {
    	return _vehicle;
    }
    
    public boolean getSelected() {
    	return _selected;
    }
    /**
     * Repaints only the background and text labels, because the photo is decoded just once during
     * initialization.
     */
    public void setSelected(boolean value) {
    	_selected = value;
    	RefreshValues();
    }
    
	public float getGross() {
		return _gross;
	}
	public float getNet() {
		return _net;
	}
	public float getTare() {
		return _tare;
	}

	public String getUM() {
		return _um;
	}
    
    private void Initialize() {
    	_initializing = true;
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.uc_vehicles_item, this, true);
		
    	_dbManager = new DatabaseManager(_context);
        InitializeDesigner();
        LoadWeights();
        RefreshValues();
    	_initializing = false;
    }
    
    private void RefreshValues() {
    	lblVehicleTarga.setText(String.format("%d - %s", _vehicle.getID(), _vehicle.getTarga()));
	    lblEndDate.setText(_vehicle.getEndDateToLongString());
    	lblAxles.setText(String.format("%d", _axles));
    	
    	if (_initializing) {
			// For vehicle ID 7 the path is PHOTOS_DIRECTORY + "/7.png".
			_imageFile = new File(Constant.PHOTOS_DIRECTORY + "/" + String.valueOf(_vehicle.getID()) + ".png");
			if (_imageFile.exists())
				imgVehicle.setImageBitmap(decodeFile(_imageFile));
			else {
				// Reset to null so a missing photo also disables the click-to-open handler.
				_imageFile = null;
		    	imgVehicle.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_picture)); 
			}
    	}
    	
    	if (_selected)
    		pnlVehiclesListitem.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_listitem_selected));
    	else
    		pnlVehiclesListitem.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_listitem));
    }
    
    /**
     * Adds up the gross of every stored axle weight and subtracts the vehicle's tare. For example,
     * axles of 3000 and 4500 with a tare of 2000 give gross 7500, net 5500 and 2 axles. If no
     * weights are returned, gross is 0 and net equals minus the tare.
     */
    private void LoadWeights() {
		_gross = 0;
		_net = 0;
		_tare = _vehicle.getTare();
		//Recuperiamo tutti gli assi
		Weight[] _weights = _dbManager.getWeights(_vehicle.getID());
		if (_weights != null) {
			for (Weight _weight : _weights) {
				_gross += _weight.getGross();
				_um = _weight.getUM();
				_axles++;
			}
		}
		_net = _gross - _tare;
		// With _decimals 1 the gross label reads, for example, "7500.0 kg".
		lblGross.setText(String.format("%." + String.valueOf(_decimals) + "f %s", _gross, _um));
		lblNet.setText(String.format("%." + String.valueOf(_decimals) + "f %s", _net, _um));
		lblTare.setText(String.format("%." + String.valueOf(_decimals) + "f %s", _tare, _um));
    }
    
    /**
     * Decodes in two passes. The first pass reads only the image bounds. The second decodes with a
     * power-of-two sample size, halving while both halved sides stay at 25 pixels or more. For a
     * 400x300 image, the loop goes to 200x150, then 100x75, then 50x37, and stops because 37/2 is
     * below 25. That gives scale 8 and a bitmap of about 50x37.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;
        int IMAGE_MAX_SIZE = 25;
      
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        FileInputStream fis = null;
		try {
	    	fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			// Returns null when the file cannot be opened, so the ImageView is left without a
			// bitmap.
			return b;
		}
		BitmapFactory.decodeStream(fis, null, o);
		// Failures while closing the bounds-only stream are ignored, because the sizes have
		// already been read.
		try { fis.close(); } catch (IOException e) { }
        
        int scale = 1;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        while (true) {
            if (width_tmp / 2 < IMAGE_MAX_SIZE || height_tmp / 2 < IMAGE_MAX_SIZE)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        FileInputStream fis2 = null;
		try {
			//Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	    	fis2 = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis2, null, o2);
	        fis2.close();
		} catch (IOException e) {
		}
        // If the second decode throws an IOException, whatever was assigned to b so far, possibly
        // null, is returned.
        return b;
    }
	
}
