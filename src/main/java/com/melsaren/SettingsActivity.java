/*
 * Settings screen for a target weight, printer use, the Bluetooth printer address, a print header
 * and two checkboxes, stored through ClassSettings in shared preferences. onCreate loads the
 * settings and the Bluetooth adapter and registers the receivers before binding the views. This
 * order lets the fields be filled and the printer spinner be built from bonded imaging-class
 * devices. The search dialog runs discovery, and receivers fill its device panel. Tapping a device
 * starts pairing through reflection, and a later bond-state broadcast refreshes the list and
 * selects that printer. Pressing back saves the values and returns to MainActivity.
 */
package com.melsaren;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.R;
import com.zenvevik.library.ClassScale;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends Activity {

	ClassDebug debug = new ClassDebug();
	/**
	 * Bound to the looper of the thread that constructs the activity; receivers and dialog
	 * listeners post their view changes and discovery calls through it.
	 */
	private Handler _handler = new Handler();

	private ClassSettings _settings = null;
	private ClassScale _scale = null;

	private EditText txtTarget = null;
	private TextView lblTargetUM = null;
	private LinearLayout pnlPrinter = null;
	private Switch swPrinter = null;
	private Spinner spBluetoothPrinter = null;
	private ImageButton btnSearchPrinter = null;
	private EditText txtPrintHeader = null;
	private CheckBox chkAskPlate = null;
	private CheckBox chkSaveTare = null;
		
	public SettingsActivity() {
		// The scale read from Constant.SCALE_FILEPATH supplies the decimal count and unit shown
		// beside the target field.
		_scale = new ClassScale(Constant.SCALE_FILEPATH);
		if(_scale == null) {
			_scale.setDecimals(0);
			_scale.setUM("kg");
		}
	}
		
	private void InitializeDesigner() {
		txtTarget = (EditText) findViewById(R.id.txtTarget_settings);
		lblTargetUM = (TextView) findViewById(R.id.lblTargetUM_settings);
		pnlPrinter = (LinearLayout) findViewById(R.id.pnlPrinter_settings);
		swPrinter = (Switch) findViewById(R.id.swPrinter_settings);
		spBluetoothPrinter = (Spinner) findViewById(R.id.spBluetoothPrinter_settings);
		btnSearchPrinter = (ImageButton) findViewById(R.id.btnSearchPrinter_settings);
		txtPrintHeader = (EditText) findViewById(R.id.txtPrintHeader_settings);
		chkAskPlate = (CheckBox) findViewById(R.id.chkAskPlate_settings);
		chkSaveTare = (CheckBox) findViewById(R.id.chkSaveTare_settings);
		
		// The target uses the scale's decimal count, so 2 decimals turn 12.5 into "12.50".
		// String.format uses the default locale, so the separator can be a comma, which
		// SaveSettings turns back into a point.
		txtTarget.setText(String.format("%." + _scale.getDecimals() + "f", _settings.TargetValue));
		lblTargetUM.setText(_scale.getUM());
		swPrinter.setChecked(_settings.usePrinter);
		txtPrintHeader.setText(_settings.IntestazioneStampa);
		chkAskPlate.setChecked(_settings.askPlate);
		chkSaveTare.setChecked(_settings.saveTare);

		txtTarget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtTarget.requestFocus();
				// Puts the cursor after the existing text instead of where the tap landed.
				if(txtTarget.getText().length()>0)
					txtTarget.setSelection(txtTarget.getText().length());
			}
		});
		swPrinter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				// Toggling enables or disables the printer controls and rebuilds the printer list.
				RefreshPrinter();								
			}
		});
		btnSearchPrinter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchBluetoothDevices();
			}
		});
	}	

	private void RefreshPrinter() {
		//Printer
		pnlPrinter.setEnabled(swPrinter.isChecked());
		// Only the enabled state follows the switch; the list below is rebuilt whether the switch
		// is on or off.
		spBluetoothPrinter.setEnabled(swPrinter.isChecked());
		btnSearchPrinter.setEnabled(swPrinter.isChecked());
		txtPrintHeader.setEnabled(swPrinter.isChecked());
		
		try{
			List<String> _bluetoothPrinters = new ArrayList<String>();		
			// Only bonded devices of the imaging major class are offered. Without an adapter the
			// list is empty.
			Set<BluetoothDevice> _pairedDevices = _bluetooth != null ? _bluetooth.getBondedDevices() : new HashSet<BluetoothDevice>();	
			for(BluetoothDevice _device : _pairedDevices) {
		       // Entries take the form "Name  (address)", and SaveSettings and SelectPrinter
		       // depend on that form to recover the address.
		       if(_device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
		    	   _bluetoothPrinters.add(String.format("%s  (%s)", _device.getName(), _device.getAddress()));
			}
	        ArrayAdapter<String> _adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, _bluetoothPrinters);
	        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spBluetoothPrinter.setAdapter(_adapter);
		}
		catch(Exception ex) {
			// A failure here, for example from getBondedDevices, leaves the spinner with whatever
			// list it already had.
			debug.WriteLog("Errore caricamento dispositivi bluetooth: " + ex.getMessage());
		}
	}
	
	// Selects the spinner's first printer whose entry holds the address.
	private void SelectPrinter(String address) {
		for(int i=0; i<spBluetoothPrinter.getAdapter().getCount(); i++) {
			// An empty address matches every entry, so the first printer is selected; when nothing
			// matches, the selection is left unchanged.
			if(spBluetoothPrinter.getAdapter().getItem(i).toString().contains(address)) {
				spBluetoothPrinter.setSelection(i);
				break;
			}
		}
	}
	
	private void SaveSettings() {
		// A comma is accepted as the decimal separator, so "12,5" saves 12.5; text that does not
		// parse saves 0.
		try { _settings.TargetValue = Float.valueOf(txtTarget.getText().toString().replace(",", ".")); } catch(Exception ex) { _settings.TargetValue = 0; }
		_settings.usePrinter  = swPrinter.isChecked();
		try {
			String _selected = spBluetoothPrinter.getSelectedItem().toString();
			// From "Printer  (AA:BB)" the substring starting at "(" is "(AA:BB)"; the parentheses
			// become spaces and trim leaves "AA:BB".
			String _addressMAC = _selected.substring(_selected.indexOf("(")).replace("(", " ").replace(")", " ").trim();
			_settings.PrinterAddress = _addressMAC;
		}
		catch(Exception ex) {
			// An empty spinner or an entry without "(" throws above, and the saved address is
			// cleared.
			_settings.PrinterAddress = "";
		}
		_settings.IntestazioneStampa = txtPrintHeader.getText().toString().trim();
		_settings.askPlate = chkAskPlate.isChecked();	
		_settings.saveTare = chkSaveTare.isChecked();	
				
		_settings.SaveSettings();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		//Bloccare lo standby
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		ActionBar _bar = getActionBar();
		_bar.setSubtitle(getResources().getString(R.string.Application_name));
	
		// Settings must be loaded before InitializeDesigner, which fills the views from them.
		_settings = new ClassSettings(getSharedPreferences(Constant.SETTINGS_NAME, Context.MODE_PRIVATE));
		_settings.LoadSettings();
		
		// Must be set before RefreshPrinter and before any search; it stays null on devices
		// without Bluetooth.
		_bluetooth = BluetoothAdapter.getDefaultAdapter();		
		registerReceiver(_receiverFound, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	    registerReceiver(_receiverDiscovery, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));	
	    // The same receiver handles start, finish and the adapter turning on. The single
	    // unregisterReceiver in onDestroy removes it for all its filters.
	    registerReceiver(_receiverDiscovery, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	    registerReceiver(_receiverDiscovery, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	    registerReceiver(_receiverBondStateChange, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		
	    InitializeDesigner();
	    
	    // The spinner needs its list before SelectPrinter can pick the saved address.
	    RefreshPrinter();
    	SelectPrinter(_settings.PrinterAddress);
	}

	@Override
    public void onBackPressed() {		
   		// This is the only place edits are stored, so leaving the screen another way discards
   		// them.
   		SaveSettings();

    	Intent i = new Intent(getApplicationContext(), MainActivity.class);
    	startActivity(i);
    	finish();
    }	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(_receiverFound);
		unregisterReceiver(_receiverDiscovery);	
		unregisterReceiver(_receiverBondStateChange);
	}
	
	
	//---------------
	//Dispositivi Bluetooth
	//---------------
	
	private BluetoothAdapter _bluetooth = null;
	/**
	 * These views belong to the search dialog and are replaced each time it opens. pnlDevices is
	 * assigned after dialog, btnSearch and prgSearching, so a non-null pnlDevices means all of
	 * them exist, which the receivers depend on.
	 */
	private ImageButton btnSearch = null;
    private ProgressBar prgSearching = null;
    private LinearLayout pnlDevices = null;	
    private Dialog dialog = null;
	
	private void SearchBluetoothDevices() {		
		if(_bluetooth != null) {
			// enable() does not wait for the adapter to turn on. Discovery is started later
			// through the handler, or when the adapter reports that it is on.
			if(!_bluetooth.isEnabled())
				_bluetooth.enable();	
					
            // A new dialog is built on every search, and the receivers then work on the views of
            // the latest one.
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_bluetooth_search);
            dialog.setTitle("Search Bluetooth Printers");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);            
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops a running discovery, and the finished broadcast then hides
					// the progress bar and shows the search button again.
					if(_bluetooth.isDiscovering())
						_handler.post(new Runnable() {
							@Override
							public void run() {
								_bluetooth.cancelDiscovery();
							}
						});
				}
			});    
                     
            btnSearch = (ImageButton) dialog.findViewById(R.id.btnSearch_bluetooth_dialog);
            prgSearching = (ProgressBar) dialog.findViewById(R.id.prgSearching_bluetooth_dialog);
            pnlDevices = (LinearLayout) dialog.findViewById(R.id.pnlDevices_bluetooth_dialog);
            btnSearch.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// A tap starts discovery only when none is running, so repeated taps do not
					// restart a search in progress.
					if(!_bluetooth.isDiscovering())
						_bluetooth.startDiscovery();					
				}
			});           
            dialog.show();		
            
          //Discovery bluetooth devices
            _handler.post(new Runnable() {          	
            	@Override
            	public void run() {
            		_bluetooth.startDiscovery();
            	}
            });
		}
		else
			Toast.makeText(getApplicationContext(), "Bluetooth not available...", Toast.LENGTH_SHORT).show();
	}

	
    //Discovery Bluetooth
    private final BroadcastReceiver _receiverFound = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Another app's discovery can report before the search dialog has ever been opened.
			if (pnlDevices == null) return;
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				final BluetoothDevice _device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								
				// Bonded printers are already listed when discovery starts, so only unbonded
				// imaging devices are added here, which keeps paired ones from appearing twice.
				if(_device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING && _device.getBondState() != BluetoothDevice.BOND_BONDED) {
			        _handler.post(new Runnable() {
			        	public void run() {			        		
			    			UcBluetoothDevice _uc = new UcBluetoothDevice(getApplicationContext(), _device);
			    			_uc.setOnClickListener(ucDevice_OnClick);		
			    			pnlDevices.addView(_uc);	    		        		
			            }			           
			        }); 			
				}	
			}
		}		    	 
    };
    private final BroadcastReceiver _receiverDiscovery = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			if (pnlDevices == null) return;
	        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
	        	debug.WriteLog("Inizio Ricerca");
    	
        	   _handler.post(new Runnable() {
	        	public void run() {
        			// Clearing first removes the devices of the previous search before the bonded
        			// printers are listed again.
        			pnlDevices.removeAllViews();        			
        			prgSearching.setVisibility(View.VISIBLE);
        			btnSearch.setVisibility(View.GONE);
        			
        			// Get a BluetoothDevice object for each paired device
        	        Set<BluetoothDevice> pairedDevices = _bluetooth.getBondedDevices();
        	        for(BluetoothDevice device : pairedDevices) {
        	        	if(device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
			    			UcBluetoothDevice _uc = new UcBluetoothDevice(getApplicationContext(), device);
			    			_uc.setOnClickListener(ucDevice_OnClick);		
			    			pnlDevices.addView(_uc);
        	        	}
        	        }
        		}        			           
        		}); 				
            } 
	        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	        	debug.WriteLog("Fine Ricerca");
	        	_handler.post(new Runnable() {
	        	public void run() {
	        		// Brings the search button back so another discovery can be run.
	        		prgSearching.setVisibility(View.GONE);
	        		btnSearch.setVisibility(View.VISIBLE);
				}        			           
        		});        		
            } 	 
	        else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
	        	// The adapter that the search dialog switched on is ready: its search starts now.
	        	if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON && dialog.isShowing() && !_bluetooth.isDiscovering())
	        		_bluetooth.startDiscovery();
	        }
		}		    	 
    };
	private final BroadcastReceiver _receiverBondStateChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
	        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
	           // Any bond-state change lands here, including bonding in progress or removal; a
	           // device not in the rebuilt list is simply not selected.
	           final BluetoothDevice _bonded = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		       _handler.post(new Runnable() {
				public void run() {
					// Pairing finishes asynchronously. This refresh is what brings a newly bonded
					// printer into the spinner, where it is then selected.
					RefreshPrinter();        			
					SelectPrinter(_bonded.getAddress());
				}
			});		
	        }
		}
	};
    private View.OnClickListener ucDevice_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {        	
        	UcBluetoothDevice _uc = (UcBluetoothDevice) view;        	
            if (dialog != null & dialog.isShowing())
            	dialog.dismiss();
            
            //Pair
        	if(_uc.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
				try {
					// createBond is found and called through reflection. It only starts pairing
					// and returns before pairing completes, so an unpaired device is not yet
					// bonded when the lines below run.
					Method createBond = _uc.getDevice().getClass().getMethod("createBond", (Class[]) null);
					createBond.invoke(_uc.getDevice(), (Object[]) null);
				}
				catch(Exception ex) {
					debug.WriteLog(String.format("Errore durante l'associazione col dispositivo %s : --> %s", _uc.getDevice().getName(), ex.getMessage()));
				}
        	}
        	
        	// An already bonded device is selected here directly; a newly paired one is selected
        	// later by _receiverBondStateChange.
        	RefreshPrinter();
        	SelectPrinter(_uc.getDevice().getAddress());
        }
    };	
}
