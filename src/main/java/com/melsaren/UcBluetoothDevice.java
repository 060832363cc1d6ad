/*
 * Shows a Bluetooth device's name and address as one row of a list. The constructors store the
 * context, and one also stores the device, before calling Initialize. Initialize inflates the
 * layout, binds the two labels and fills them through RefreshValues. A view built without a device
 * shows both labels empty.
 */
package com.melsaren;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.R;

public class UcBluetoothDevice extends LinearLayout {
	
	private ClassDebug debug = new ClassDebug();
	
	private TextView lblName = null;
	private TextView lblAddress = null;
	
	private Context _context = null;
	private Handler _handler = new Handler();
	
    /**
     * Null unless the constructor that takes a BluetoothDevice was used, and then it is returned
     * as given by getDevice.
     */
    private BluetoothDevice _device = null;
	
    public UcBluetoothDevice(Context context) {
        super(context);
        _context = context;
        Initialize();
    }
    
    public UcBluetoothDevice(Context context, BluetoothDevice device) {
        super(context);
        _context = context;
        _device = device;
        Initialize();
    }
    
    public UcBluetoothDevice(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	_context = context;
        Initialize();
    }

    private void InitializeDesigner() {
    	lblName = (TextView) findViewById(R.id.lblName_uc_device);
    	lblAddress = (TextView) findViewById(R.id.lblAddress_uc_device);
    }
    
    public BluetoothDevice getDevice() {
    	return _device;
    }
    
    private void Initialize() {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.uc_bluetooth_device, this, true);
        
        // The labels must be bound before RefreshValues writes to them.
        InitializeDesigner();
        RefreshValues();
    }
    
    public void RefreshValues() {
    	if (_device != null) {
		    //assegnamo i valori alle labels
		    lblName.setText(_device.getName());
		    lblAddress.setText(_device.getAddress());
    	} else {
    		// Clearing both labels in the no-device case replaces any text the layout may define.
    		lblName.setText("");
    		lblAddress.setText("");
    	}
    }
	
}
