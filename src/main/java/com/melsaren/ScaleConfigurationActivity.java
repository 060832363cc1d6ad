/*
 * Lets the user choose scales and save each one as an XML file. It does this through two tabs, and
 * the action bar and the ViewPager keep those tabs in step. The basic tab runs Bluetooth and
 * Ethernet discovery, shows each found scale as a FoundDeviceFragment and keeps at most one of
 * them selected. The advanced tab builds a TCP scale from a typed address, port, terminator and
 * speed. Both save paths first delete every .xml file in the scales directory, then write through
 * SaveScale and call OpenMainActivity. OpenMainActivity stops the found scales on a worker thread,
 * then cancels a progress dialog whose cancel listener starts MainActivity and finishes this
 * activity.
 */
package com.melsaren;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbevel.R;
import com.zenvevik.library.BthDevice;
import com.zenvevik.library.BthDevice.BthDeviceListener;
import com.zenvevik.library.ClassScale;
import com.zenvevik.library.ClassScale.eCommunicationState;
import com.zenvevik.library.ClassScale.eCommunicationType;
import com.zenvevik.library.ClassScale.eTerminators;
import com.zenvevik.library.EthDevice;
import com.zenvevik.library.EthDevice.EthDeviceListener;
import com.zenvevik.library.EthDevice.eDeviceType;
import com.melsaren.FoundDeviceFragment.FoundDeviceListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Hosts the two tabs and the shared save and exit steps. It is its own TabListener, so a tab click
 * moves the pager, while the pager's page listener moves the tab back in step.
 */
public class ScaleConfigurationActivity extends Activity implements ActionBar.TabListener {
	
	//Variabili private
		private ClassDebug debug = new ClassDebug();
		/**
		 * Built while the activity is constructed on the main thread, so anything posted to it
		 * runs there. OpenMainActivity uses it to show the progress dialog.
		 */
		private Handler _handler = new Handler();
		private ActionBar actionBar = null;
		private SectionsPagerAdapter _pagerAdapter = null;
		private ViewPager _pager = null;
		private BluetoothAdapter _bluetooth = null;
		private WifiManager _wifi = null;
	
	/**
	 * Probes Scale_1.xml, Scale_2.xml and so on in the scales directory and returns the full path
	 * of the first name that does not exist. For example, if Scale_1 and Scale_2 exist, the loop
	 * reaches counter 3 and returns the Scale_3.xml path. Each call starts again at 1, so a gap
	 * left by a deleted file is reused first.
	 */
	private String getNextScaleName()
	{
		int _counter = 1;
		String _filename = "";
		File _tmp = null;
		
		while(true)
		{
			_filename = String.format("%s/Scale_%d.xml", Constant.SCALES_DIRECTORY, _counter);
			_tmp = new File(_filename);
			if(!_tmp.exists()) break;
			_counter++;
		}
		return _filename;
	}
	
	//Salva la bilancia nella memoria
		final void SaveScale(ClassScale scale)
		{
			// Each call picks a fresh name, so two saves in a row give two files. The
			// communication command is overwritten on the scale object before it is written.
			String _filename = getNextScaleName();
			scale.setCommunicationCommand("GTLD000101");
			scale.SaveScale(new File(_filename));
		}
		
	//Apro l'activity principale
		final void OpenMainActivity(final ArrayList<FoundDeviceFragment> List)
		{
			// The user cannot dismiss this dialog. Only the cancel() calls below close it, and
			// cancelling is what moves on to MainActivity.
			final ProgressDialog _dialog = new ProgressDialog(this);
			Resources res = getResources();	
			_dialog.setMessage(res.getString(R.string.please_wait)+"...");
			_dialog.setCancelable(false);
			_dialog.setCanceledOnTouchOutside(false);
			// This listener fires on cancel() and not on dismiss(), which is why both branches
			// below end with cancel().
			_dialog.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					Intent i = new Intent(getApplicationContext(),MainActivity.class);
					startActivity(i);
					ScaleConfigurationActivity.this.finish();
				}
			});
			
			// The show is posted to the handler, so it runs on the main thread's next message
			// pass, after this method has returned.
			_handler.post(new Runnable(){
				@Override
				public void run() {
					_dialog.show();
				}
			});
			
			if(List!=null){
				// A copy taken here on the UI thread, which may still add search results to List.
				final ArrayList<FoundDeviceFragment> _list = new ArrayList<FoundDeviceFragment>(List);
				//Fermo le ricerche e disconnetto le bilance trovate
				new Thread(new Runnable(){
					@Override
					public void run() {
						// Any exception ends the loop early and is only logged. The dialog is
						// still cancelled afterwards, so MainActivity opens either way.
						try {
							// For each fragment still probing its model, this asks the probe to
							// stop and then polls every 10 ms until isSearchingModel turns false.
							// Only then does it touch that fragment's scale.
							for (FoundDeviceFragment _frag : _list) {
								if(_frag.isSearchingModel()){
									_frag.StopSearchModel();
									while(_frag.isSearchingModel())
										try {
											Thread.sleep(10);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
								}
								// A fragment with no scale is skipped. A scale that is not
								// connected is disposed without a Disconnect call.
								if(_frag.getScale()!=null){
									if(_frag.getScale().getCommunicationState()==eCommunicationState.Connected) 
										_frag.getScale().Disconnect();
									_frag.getScale().Dispose();
								}
							}
						} catch (Exception e) {
							ScaleConfigurationActivity.this.debug.WriteLog("Fermo le comunicazioni con le bilance trovate: "+e.getMessage());
						}
						_dialog.cancel();
					}
				}).start();
			}
			else
				_dialog.cancel();
		}
	
	//TAB handler
		private void HideKeyboard()
		{
			// Asks the window to keep the soft keyboard hidden. onStart calls this on every start.
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		/**
		 * Positions outside 0 to getCount()-1 (here 0 or 1) are ignored. A valid position moves
		 * the pager, and its page listener then selects the matching tab.
		 */
		public void SelectTab(int position)
		{
			if(position>=0 && position<_pagerAdapter.getCount())
				_pager.setCurrentItem(position);
		}
	
	/**
	 * Builds the tab UI first and then checks the radios. The Bluetooth and Wi-Fi prompts are
	 * asynchronous, so the basic tab's first search can run before the user has answered them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scale_configuration);
		
		//Al fine di avere i Tab
			// Set up the action bar.
			actionBar = getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setSubtitle(getResources().getString(R.string.Application_name));

			// Create the adapter that will return a fragment for each of the two
			// sections of the activity.
			_pagerAdapter = new SectionsPagerAdapter(getFragmentManager());

			// Set up the ViewPager with the sections adapter.
			_pager = (ViewPager) findViewById(R.id.pager);
			_pager.setAdapter(_pagerAdapter);
			// Keeps the action bar tab in step when the user swipes. Together with onTabSelected,
			// this makes the tab and the page follow each other both ways.
			_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					actionBar.setSelectedNavigationItem(position);
				}
			});

			// Adds one tab per adapter page, in page order, so a tab's position equals its page
			// index.
			for (int i = 0; i < _pagerAdapter.getCount(); i++) {
				actionBar.addTab(
						actionBar.newTab()
						.setText(_pagerAdapter.getPageTitle(i))
						.setTabListener(this));
			}
		
		//Inizializzo il bluetooth
			//Check to see if Bluetooth is available on the device
				_bluetooth = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth. No prompt is shown then, and
		// the basic tab skips the Bluetooth search because it checks the same adapter for null.
		if (_bluetooth != null)
		{
			if (!_bluetooth.isEnabled()) 
			{
				AlertDialog.Builder _alert = new AlertDialog.Builder(this);
				_alert.setMessage(getResources().getString(R.string.activity_scale_configuration_turn_on_bluetooth));
				_alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// enable() only requests the switch. The No button does nothing.
						_bluetooth.enable();
					}
				});
				_alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				_alert.show();
			}
		}

		//Controllo se wifi attivo
			_wifi = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			// Same prompt pattern for Wi-Fi. The basic tab starts the Ethernet search only while
			// Wi-Fi is enabled.
			if(_wifi!=null)
			{
				if(!_wifi.isWifiEnabled())
				{
					AlertDialog.Builder _alert = new AlertDialog.Builder(this);
					_alert.setMessage(getResources().getString(R.string.activity_scale_configuration_turn_on_wifi));
					_alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							_wifi.setWifiEnabled(true);
						}
					});
					_alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					_alert.show();
				}
			}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		HideKeyboard();
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Makes the pager follow tab clicks. The pager's page listener covers the other direction.
		_pager.setCurrentItem(tab.getPosition());
		
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
	}
	
	/**
	 * Supplies one fragment per tab: position 0 is the basic search tab and position 1 is the
	 * advanced manual tab. The count of 2 must match the cases in both switches below.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 yield null. getCount keeps the pager from asking for
			// them.
			Fragment _fragment = null;
			switch(position)
			{
				case 0:
					_fragment = BasicFragment.newInstance(position);
					break;
				case 1:
					_fragment = AdvancedFragment.newInstance(position);
					break;
			}
			
			return _fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			
			// An unknown position gets an empty title.
			String _title = "";
			switch(position)
			{
				case 0:
					_title = getString(R.string.activity_scale_configuration_basic);
					break;
				case 1:
					_title = getString(R.string.activity_scale_configuration_advanced);
					break;
			}
			
			return _title;
		}
	}
	
	/*** Scheda base */
	public static class BasicFragment extends Fragment{
		
		private ClassDebug debug = new ClassDebug();
		//Variabili private
			Handler _handler = new Handler();
		
		//Settings
			private ClassSettings _settings = null;
			
		//Variabili interne per ricercare le bilance
			BluetoothAdapter _bluetooth = null;
			WifiManager _wifi = null;
			/**
			 * Holds every fragment shown in the device panel for the current search, in the order
			 * found. StartSearch replaces this list rather than clearing it, so a reference
			 * already handed to OpenMainActivity keeps the old entries.
			 */
			ArrayList<FoundDeviceFragment> FoundList = new ArrayList<FoundDeviceFragment>();
			/**
			 * Mirrors the Ethernet search state from that listener's callbacks. The Bluetooth
			 * state is read from its searcher instead.
			 */
			boolean _searchingEthernet = false;
			BthDevice _searcherBluetooth = null;
			EthDevice _searcherEthernet = null;
			/**
			 * Set when saving or stopping, so that a Bluetooth search finishing afterwards does
			 * not start model probes.
			 */
			boolean _closing = false;
			
		/********* iNIZIO DESIGNER  **************/
			ProgressBar prgSearching = null;
			ImageButton btnSearch = null;
			Button btnSave = null;
	        private LinearLayout pnlDevices = null;
		/********* FINE DESIGNER  **************/
		
		/***************** INIZIO HANDLER *************************/
			//Rilevazione selezione scala Fragment
				FoundDeviceListener _foundDeviceListener = new FoundDeviceListener() {	
					@Override
					public void onSelectionChanged(FoundDeviceFragment fragment, boolean selection) {
						// Keeps single selection. The fragment that reported gets the new state
						// and every other one is cleared, so unselecting the current one leaves
						// none selected.
						for (FoundDeviceFragment _frag : FoundList) {
							if(_frag.equals(fragment))
								_frag.setSelection(selection);
							else
								_frag.setSelection(false);
						}
						
						// Posted to the handler so the button update happens on the main thread.
						// Save is enabled only when some fragment is selected.
						_handler.post(new Runnable() {
							@Override
							public void run() {
								btnSave.setEnabled(false);
								for (FoundDeviceFragment _frag : FoundList) {
									if(_frag.isSelected())
										btnSave.setEnabled(true);
								}
							}
						});
						
					}
				};
					
			//ricerca Bluetooth
				BthDeviceListener _bluetoothListener = new BthDeviceListener(){

					@Override
					public void onSearchStarted() {
						RefreshSearching();
					}

					@Override
					public void onSearchCompleted() {
						// When discovery ends, each Bluetooth entry starts probing its model,
						// unless the fragment is closing. Ethernet entries start their probe as
						// soon as they are found.
						RefreshSearching();
						if(!_closing){
							for (final FoundDeviceFragment _frag : FoundList) {
								if(_frag.getScale().getCommunicationType()==eCommunicationType.Bluetooth){
									_frag.StartSearchModel();
								}
							}
						}
					}

					@Override
					public void onFindDevice(BluetoothDevice device, String Address, String Name) {
						// Skips a device already listed with the same Bluetooth address, since
						// discovery can report a device more than once. The type check keeps
						// Ethernet entries out of the comparison.
						boolean _found = false;
						for (FoundDeviceFragment _fragment : FoundList) {
							if(_fragment.getScale().getCommunicationType()==eCommunicationType.Bluetooth && _fragment.getScale().getBluetoothAddress().equals(device.getAddress())){
								_found = true;
								break;
							}
						}
						
						if(!_found){
							ClassScale _scale = new ClassScale(device);
							FoundDeviceFragment _fragment = new FoundDeviceFragment(_scale);
							_fragment.setListener(_foundDeviceListener);
							// Adds the fragment to the device panel and records it. Unlike the
							// Ethernet path, this runs directly in the callback, not through the
							// handler.
							getFragmentManager().beginTransaction().add(R.id.pnlDevices_scale_configuration,_fragment).commit();
							FoundList.add(_fragment);
						}
					}
					
				};
			
			//Ricerca Ethernet
				EthDeviceListener _ethernetListener = new EthDeviceListener(){

					@Override
					public void onSearchStarted() {
						_searchingEthernet = true;
						RefreshSearching();
					}

					@Override
					public void onSearchCompleted(int devicesCount) {
						_searchingEthernet = false;
						RefreshSearching();
					}

					@Override
					public void onFindDevice(String host,eDeviceType deviceType) {
						// Picks the TCP port from the device type: Digi gives 23, SethDin gives
						// 2001 and any other type gives 0. There is no duplicate check here, so a
						// host reported twice gets two entries.
						int _port = 0;
						switch(deviceType)
						{
							case Digi: _port = 23; break;
							case SethDin: _port = 2001; break;
							default: _port = 0; break;
						}
						final ClassScale _scale = new ClassScale(host,_port);
						// Fragment creation, the list update and the start of the model probe are
						// posted to the handler, so they run on the main thread together.
						_handler.post(new Runnable() {
							@Override
							public void run() {
								FoundDeviceFragment _fragment = new FoundDeviceFragment(_scale);
								_fragment.setListener(_foundDeviceListener);
								getFragmentManager().beginTransaction().add(R.id.pnlDevices_scale_configuration,_fragment).commit();
								FoundList.add(_fragment);
								_fragment.StartSearchModel();
							}
						});
					}
					
				};
				
		/***************** FINE HANDLER *************************/
		
		private void InitializeDesigner(View v)
		{
			// Binds the views and wires the search and save buttons. This must run before
			// StartSearch and RefreshSearching, which use these views.
			prgSearching = (ProgressBar) v.findViewById(R.id.prgSearching_scale_configuration);
			btnSearch = (ImageButton) v.findViewById(R.id.btnSearch_scale_configuration);
			pnlDevices = (LinearLayout) v.findViewById(R.id.pnlDevices_scale_configuration);
			btnSave = (Button) v.findViewById(R.id.btnSave_scale_configuration_advanced);
			
			btnSearch.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					StartSearch();
				}
			});
			
			btnSave.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					ScaleConfigurationActivity _main = (ScaleConfigurationActivity) getActivity();
					
					// Every .xml file in the scales directory is deleted first. After that,
					// getNextScaleName finds no files, so the saved scales are named from Scale_1
					// upward and only they remain.
					File _folder = new File(Constant.SCALES_DIRECTORY);
					if(_folder.exists())
					{
						for(File _file : _folder.listFiles())
						{
							if(_file.getAbsolutePath().trim().toLowerCase().endsWith(".xml"))
							{
								_file.delete();
							}
						}
					}
					// Only selected fragments are saved. With the single-selection listener, this
					// writes at most one file.
					for (FoundDeviceFragment _frag : FoundList) {
						if(_frag.isSelected())
							_main.SaveScale(_frag.getScale());
					}
					// Stops a later Bluetooth completion from starting model probes while
					// OpenMainActivity shuts the found scales down.
					_closing = true;
		    		_main.OpenMainActivity(FoundList);
				}
			});
		}
		
		//Cerco ethernet e bluetooth
			final void StartSearch()
			{
				// A new search discards the previous list. The old fragments' model searches are
				// stopped: each disconnects and disposes its scale as it ends.
				for (FoundDeviceFragment _old : FoundList) _old.StopSearchModel();
				// Removes the old fragments' views from the panel. The new list starts empty.
				pnlDevices.removeAllViews();
				FoundList = new ArrayList<FoundDeviceFragment>();
				
				//Faccio partire la ricerca
					new Thread(new Runnable(){
						@Override
						public void run() {
							//Ricerca blutooth!!
							if(_bluetooth!=null && _bluetooth.isEnabled()){
								// The Bluetooth search starts from this worker thread, and only if
								// the radio is on at this moment. The listener is set before
								// StartSearch so early callbacks reach it.
								_searcherBluetooth.setListener(_bluetoothListener);
								_searcherBluetooth.StartSearch();
							}
							
							// The Ethernet search is started through the handler, so it begins on
							// the main thread rather than on this worker thread.
							if(_wifi!=null && _wifi.isWifiEnabled())
								_handler.post(new Runnable(){
									@Override
									public void run() {
										_searcherEthernet.setListener(_ethernetListener);
										_searcherEthernet.StartSearch();
									}
								});
						}
					
			    	}).start();
			}
			
			/**
			 * Shows the progress bar in place of the search button while either search runs. The
			 * update is posted, so callers on any thread change views on the main thread.
			 */
			final void RefreshSearching()
			{
				_handler.post(new Runnable(){
					@Override
					public void run() {
						if(_searcherBluetooth.isSearching() || _searchingEthernet) {
							prgSearching.setVisibility(View.VISIBLE);
							btnSearch.setVisibility(View.GONE);
						} else {
							prgSearching.setVisibility(View.GONE);
							btnSearch.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		
			  /**
	    	   * Returns a new instance of this fragment for the given section
	    	   * number.
	    	   */
	    	public static BasicFragment newInstance(int sectionNumber) {
	    		BasicFragment fragment = new BasicFragment();
	    		Bundle args = new Bundle();
	    		args.putInt("section_number", sectionNumber);
	    		fragment.setArguments(args);
	    		return fragment;
	    	}

	    	@Override
	    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    		// Loads the settings and looks up the radios before onStart runs the first search,
	    		// which depends on them.
	    		View _view = inflater.inflate(R.layout.fragment_scale_configuration_basic, container, false);    		

	    		//Creo i settings
					_settings = new ClassSettings(getActivity().getSharedPreferences(Constant.SETTINGS_NAME, Context.MODE_PRIVATE));
					
				//Inizializzo la designer
					InitializeDesigner(_view);
					
				//Inizializzo la ricerca
					_bluetooth = BluetoothAdapter.getDefaultAdapter();
					_wifi = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);

		    	return _view;
	    	}
	    	
	    	@Override
	    	public void onStart() {

	    		super.onStart();

	    		// onStop disposed the previous searchers and set _closing, so each start searches
	    		// with new ones.
	    		_closing = false;
	    		_searcherBluetooth = new BthDevice(getActivity());
	    		_searcherEthernet = new EthDevice();
	    		// StartSearch also discards the previous list, so after each start the panel shows
	    		// only devices found again.
	    		StartSearch();
	    	}
	    	
	    	@Override
	        public void onStop() {
	    		
	    		// Set first, so callbacks that arrive while the searchers shut down do not start
	    		// model probes.
	    		_closing = true;
		        
		        if(_searcherBluetooth!=null && _searcherBluetooth.isSearching())
		        	_searcherBluetooth.StopSearch();
		        
		        // Dispose runs whether or not a Bluetooth search was active.
		        _searcherBluetooth.Dispose();
		        
		        if(_searcherEthernet!=null)
		        	_searcherEthernet.AbortSearch();
		        
		        super.onStop();
	    	}
		
	}
	
	/*** Scheda avanzata */
	public static class AdvancedFragment extends Fragment{
		
		//Variabili
		EditText txtAddressIP = null;
		EditText txtPort = null;
		Spinner cmbTerminator = null;
		TextView lblSpeed = null;
		SeekBar trbSpeed = null;
		Button btnSave = null;
		
		/********* iNIZIO TEXT CHANGE  **************/
			private TextWatcher _textWatcher = new TextWatcher() {

    			@Override
    			public void afterTextChanged(Editable s) {
    			}

    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count,
    					int after) {
    			}

    			@Override
    			public void onTextChanged(CharSequence s, int start, int before,
    					int count) {
    				
    				// Enables Save only while both the address and the port contain non-blank text
    				// after trimming.
    				btnSave.setEnabled(txtAddressIP.getText().toString().trim().length()>0 && txtPort.getText().toString().trim().length()>0);
    			}
    		};
    	/********* FINE TEXT CHANGE  **************/
    	
    	private void InitializeDesigner(View v)
    	{
    		txtAddressIP = (EditText) v.findViewById(R.id.txtAddressIP_scale_configuration);
    		txtPort = (EditText) v.findViewById(R.id.txtPort_scale_configuration);
    		cmbTerminator = (Spinner) v.findViewById(R.id.cmbTerminator_scale_configuration);
    		lblSpeed = (TextView) v.findViewById(R.id.lblSpeed_scale_configuration);
    		trbSpeed = (SeekBar) v.findViewById(R.id.trbSpeed_scale_configuration);
    		btnSave = (Button) v.findViewById(R.id.btnSave_scale_configuration_advanced);
    		
    		//Handler
    			txtAddressIP.addTextChangedListener(_textWatcher);
    			txtPort.addTextChangedListener(_textWatcher);
    			
    			trbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onProgressChanged(SeekBar trb, int progress, boolean arg2) {
						// Shows the speed as the label text followed by the progress in ms. For
						// example, progress 150 shows the label and then "  150ms".
						lblSpeed.setText(String.format("%s  %dms", getResources().getString(R.string.activity_scale_configuration_speed),trb.getProgress()));
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}});
    			
    			btnSave.setOnClickListener(new OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					// Like the basic tab, this deletes all saved .xml scales before writing,
    					// so the manual scale replaces any earlier configuration.
    					ScaleConfigurationActivity _main = (ScaleConfigurationActivity) getActivity();
    					
    					//Cancello eventuali file esistenti
							File _folder = new File(Constant.SCALES_DIRECTORY);
							if(_folder.exists())
							{
								for(File _file : _folder.listFiles())
								{
									if(_file.getAbsolutePath().trim().toLowerCase().endsWith(".xml"))
									{
										_file.delete();
									}
								}
							}
							
						// CrLf stays the default when the spinner text matches none of the three
						// names. The comparison is case-sensitive, so an item must read exactly
						// Crlf, Cr or Lf to be chosen.
						eTerminators _terminator = eTerminators.CrLf;
						if(cmbTerminator.getSelectedItem().toString().equals("Crlf"))
							_terminator = eTerminators.CrLf;
						else if(cmbTerminator.getSelectedItem().toString().equals("Cr"))
							_terminator = eTerminators.Cr;
						else if(cmbTerminator.getSelectedItem().toString().equals("Lf"))
							_terminator = eTerminators.Lf;
							
    					// Builds a TCP scale from the trimmed address and port, the chosen
    					// terminator and the seek bar value as its speed.
    					ClassScale _scale = new ClassScale(txtAddressIP.getText().toString().trim(), Integer.valueOf(txtPort.getText().toString().trim()), _terminator, trbSpeed.getProgress(), true);
    	                _main.SaveScale(_scale);
    	                // Passing null skips the stop loop. The dialog is cancelled at once, which
    	                // opens MainActivity.
    	                _main.OpenMainActivity(null);
    				}
    			
    			});
    			
    		//Carico la lista dei terminatori
    			LoadTerminators();
    		
    		//Setto i default
    			trbSpeed.setProgress(150);
    	}
		
		  /**
  	   * Returns a new instance of this fragment for the given section
  	   * number.
  	   */
  	public static AdvancedFragment newInstance(int sectionNumber) {
  		AdvancedFragment fragment = new AdvancedFragment();
  		Bundle args = new Bundle();
  		args.putInt("section_number", sectionNumber);
  		fragment.setArguments(args);
  		return fragment;
  	}

  	private void LoadTerminators()
    {
		// Fills the spinner from the Terminators string array. Those item texts are what the save
		// handler and LoadScale compare against.
		ArrayAdapter<CharSequence> _adapter = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.Terminators, android.R.layout.simple_spinner_item);	
		_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbTerminator.setAdapter(_adapter);
    }
  	
  	//Carico la configurazione della bilancia
  		public void LoadScale(ClassScale scale)
  		{
  			// Copies the address, port and speed into the views. It then selects the first spinner
  			// item whose text equals the scale's terminator name, and leaves the selection
  			// unchanged if none matches.
  			txtAddressIP.setText(scale.getIPAddress());
  			txtPort.setText(String.valueOf(scale.getPortTCP()));
  			trbSpeed.setProgress(scale.getCommunicationSpeed());
  			for(int i = 0; i< cmbTerminator.getAdapter().getCount(); i++)
  			{
  				String _item = (String) cmbTerminator.getAdapter().getItem(i);
  				if(_item.equals(scale.getTerminatorSuffix().toString())){
  					cmbTerminator.setSelection(i);
  					break;
  				}
  			}
  		}
  		
  		/**
	 	 * Sezione di creazione dell'OnCreate
	 	 ************************************************************************************************************************/
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View _view = inflater.inflate(R.layout.fragment_scale_configuration_advanced, container, false);
				
				//Inizializzo la designer
					InitializeDesigner(_view);
					
				//Proseguo con le altre informazioni
					//Devo controllare se esiste il file delle bilance nella cartella giusta
						File _directory = new File(Constant.SCALES_DIRECTORY);
						// Loads into the form the first saved .xml scale in advanced mode and
						// switches to this tab. listFiles gives no fixed order, so when several
						// such files exist, which one is loaded is not fixed.
						if(_directory.exists()){
							for(File _file : _directory.listFiles()){
								if(_file.getAbsolutePath().trim().toLowerCase().endsWith(".xml")){
									ClassScale _tmp = new ClassScale(_file.getAbsolutePath());
									if(_tmp.getAdvancedMode()){
										LoadScale(_tmp);
										((ScaleConfigurationActivity) getActivity()).SelectTab(1);
										break;
									}
								}
							}
						}
				
				return _view;
			}
  	}
}
