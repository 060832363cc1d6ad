/*
 * Shows one discovered scale as a row with a checkbox, an icon for a Bluetooth or network link, a
 * title and an address, and reports checkbox changes to a listener. onCreateView registers for
 * bond-state broadcasts, takes any model name from the cache, refreshes the labels, and ticks the
 * checkbox when a scale file in the scales folder has the same Bluetooth address, or the same IP
 * and port. StartSearchModel runs a background thread that connects to the scale up to ten times
 * to read its version, caches it and refreshes the row. View updates are posted to the handler,
 * and the run and searching flags shared with that thread are volatile.
 */
package com.melsaren;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melbevel.R;
import com.zenvevik.library.ClassScale;
import com.zenvevik.library.ClassScale.eCommunicationState;
import com.zenvevik.library.ClassScale.eCommunicationType;

import java.io.File;
import java.lang.reflect.Method;
import java.util.EventListener;

/**
 * The lint suppression covers the constructor that takes the scale: the system can only recreate a
 * fragment through a no-argument constructor, and this one keeps all its state in fields.
 */
@SuppressLint("ValidFragment")
public class FoundDeviceFragment extends Fragment
{
	private ClassDebug debug = new ClassDebug();
	
	/**
	 * The handler is bound to the looper of the thread that constructed the fragment, and every
	 * view update is posted through it.
	 */
	private Handler _handler = new Handler();
	private BluetoothAdapter _bluetooth = null;
	/**
	 * Maps a scale's Bluetooth address to its model name, filled by the search thread and read in
	 * onCreateView.
	 */
	private ScalesCacheManager _cache = new ScalesCacheManager();
	
	/**
	 * This stays empty until it comes from the cache or the scale. While it is empty the row shows
	 * the device name or IP, and StartSearchModel is allowed to start a search.
	 */
	private String _model = "";
	
	/**
	 * Called from the checkbox handler with the new checked state. setListener must run before the
	 * checkbox can change, including the automatic tick in onCreateView, because the handler calls
	 * it without a null check.
	 */
	public interface FoundDeviceListener extends EventListener
	{
		public void onSelectionChanged(FoundDeviceFragment sender, boolean selected);
	}
	
	//Modello
	private volatile boolean _runThreadModel = false;
	/**
	 * A Java Thread can be started only once, so each search runs this on a new thread.
	 */
	private Thread _thrModel = null;
	/**
	 * Each pass connects, reads the version, disconnects and disposes. A non-empty version is
	 * cached and ends the loop; otherwise the thread sleeps one second. The loop also ends after
	 * ten passes or when StopSearchModel clears the flag, and the row is then refreshed. Example:
	 * a scale that never answers is tried ten times, about ten seconds plus connect time.
	 */
	private Runnable _searchModel = new Runnable()
	{
		@Override
		public void run() 
		{
			try 
			{
				_searchingModel = true;
				
				// The progress bar is a view, so showing it is posted to the handler's thread.
				_handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						//Mostra la progress bar
						prgLoading.setVisibility(View.VISIBLE);
					}
				});
				debug.WriteLog("Inizio Thread Ricerca Modello");
				
				int _counter = 0;
				while(_runThreadModel)
				{
					boolean _foundModel = false;
					
					// Connect is called on every pass because Dispose closes each pass.
					_scale.Connect();
					
					if(_scale.getCommunicationState() == eCommunicationState.Connected)
					{						
						if(_scale.getVersion().trim().length() > 0)
						{
							_foundModel = true;
							_model = _scale.getVersion();
						}
					}
					
					// Disconnect runs only if the link is up, but Dispose runs on every pass
					// whatever the state.
					if(_scale.getCommunicationState() == eCommunicationState.Connected)
						_scale.Disconnect();
					_scale.Dispose();
					
					if(_foundModel)
					{
						//aggiunge il modello alla cache
						_cache.AddScaleToCache(_scale.getBluetoothAddress(), _model);
						_runThreadModel = false;
					}
					else
					{
						try { Thread.sleep(1000); }
						catch(InterruptedException ex) {}
					}
					
					//dopo 10 tentativi interrompe la ricerca
					_counter++;
					if(_counter >= 10)
						_runThreadModel = false;
				}
				
				RefreshValues();
			} 
			catch(Exception ex) 
			{
				debug.WriteLog("Errore Thread Ricerca Modello: " + ex.getMessage()); 
			}
			
			// This is reached after normal end and after an exception alike, so the searching
			// state is cleared either way.
			_searchingModel = false;			
			debug.WriteLog("Fine Thread Ricerca Modello");
		}
	};
	
	//Controls
	private LinearLayout pnlFoundDevice = null;
	private CheckBox chkSelected = null;
	private ProgressBar prgLoading = null;
	private ImageView imgType = null;
	private TextView lblTitle = null;
	private TextView lblDescription = null;
	
	//Listeners
	private OnClickListener _rowClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// The view argument is never read, so the checkbox handler can call this with null.
			// Pairing starts only for an unbonded Bluetooth scale. createBond is looked up by
			// reflection, and the outcome arrives as a bond-state broadcast that refreshes the
			// row.
			if(_scale.getCommunicationType() == eCommunicationType.Bluetooth)
			{
				if(_bluetooth != null)
				{
					BluetoothDevice _device = _bluetooth.getRemoteDevice(_scale.getBluetoothAddress());
					
					if(_device.getBondState() != BluetoothDevice.BOND_BONDED) 
						try 
			        	{
							Method m = _device.getClass().getMethod("createBond", (Class[]) null);
			        		m.invoke(_device, (Object[]) null);
			            } 
			        	catch (Exception ex) 
			        	{
			            	debug.WriteLog(String.format("Errore durante l'associazione col dispositivo %s : --> %s", _device.getName(), ex.getMessage()));
						}
				}
			}
		}
	};
	
	/**
	 * Set once by the constructor. onCreateView reads its address without a null check, so it must
	 * not be null by then.
	 */
	private ClassScale _scale = null;
	private volatile boolean _searchingModel = false;
	private FoundDeviceListener _listener = null;
	
	
	public FoundDeviceFragment(ClassScale scale)
	{		
		_scale = scale;
	}
	
	
	private void InitializeDesigner(View view)
	{
		// These lookups need the inflated layout, so this runs from onCreateView after inflate.
		pnlFoundDevice = (LinearLayout) view.findViewById(R.id.pnlFoundDevice_found_device_fragment);
		chkSelected = (CheckBox) view.findViewById(R.id.chkSelected_found_device_fragment);
		prgLoading = (ProgressBar) view.findViewById(R.id.prgLoading_found_device_fragment);
		imgType = (ImageView) view.findViewById(R.id.imgType_found_device_fragment);
		lblTitle = (TextView) view.findViewById(R.id.lblTitle_found_device_fragment);
		lblDescription = (TextView) view.findViewById(R.id.lblDescription_found_device_fragment);
		
		pnlFoundDevice.setOnClickListener(_rowClickListener);
		
		chkSelected.setOnCheckedChangeListener(new OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// setChecked with the value the box already holds fires no new change, so this
				// line does not loop.
				_listener.onSelectionChanged(FoundDeviceFragment.this, isChecked);
				chkSelected.setChecked(isChecked);
				
				//avvia l'associazione del dispositivo se non è ancora associato
				_rowClickListener.onClick(null);
			}        	
        });
	}
	
	
	public ClassScale getScale()
	{
		return _scale;
	}
	
	
	/**
	 * Once the fragment is detached getActivity is null, and the method reports false instead of
	 * reading the checkbox.
	 */
	public boolean isSelected()
	{
		//se l'activity è ancora aperta ritorno lo stato del checkbox
		if(getActivity() != null)
			return chkSelected.isChecked();

		return false;
	}
	
	
	public void setSelection(boolean selection)
	{
		// Before onCreateView chkSelected is null, so the exception is caught and nothing happens.
		// A real change fires the checkbox handler, which tells the listener and may start
		// pairing.
		try 
		{
			chkSelected.setChecked(selection);
			RefreshValues();
		} 
		catch(Exception ex){}
	}
	
	
	public boolean isSearchingModel()
	{
		return _searchingModel;
	}
	
	
	private void RefreshValues()
	{
		// Posted so the search thread can call it. The body checks getActivity because the
		// fragment may be detached by the time it runs. A bonded Bluetooth scale shows the model
		// or the device name; an unbonded one shows a prompt; in both cases the MAC appears below.
		// A network scale shows the model over its IP, or the IP alone.
		_handler.post(new Runnable()
		{
			@Override
			public void run() 
			{			
				//se l'activity è ancora aperta imposto i valori
				if(getActivity() != null)
				{		
					if(_scale != null)
					{
						if(_scale.getCommunicationType() == eCommunicationType.Bluetooth)
						{
							imgType.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_symbol));
							
							try 
							{
								if(_bluetooth != null)
								{
									BluetoothDevice _device = _bluetooth.getRemoteDevice(_scale.getBluetoothAddress());
									boolean _bonded = (_device.getBondState() == BluetoothDevice.BOND_BONDED);
									
									if(_bonded)
									{
										//mostro il modello se lo conosco
										if(_model.trim().length() > 0)
											lblTitle.setText(_model);
										else
											lblTitle.setText(_device.getName());
									}
									else
										lblTitle.setText(getResources().getString(R.string.activity_scale_configuration_click_connect));
									
									lblDescription.setText(_device.getAddress());
								}
							} 
							catch(Exception ex)
							{
								// For example, an invalid MAC makes getRemoteDevice throw, and
								// both labels are then blanked.
								lblTitle.setText("");
								lblDescription.setText("");
							}
						}
						else if(_scale.getCommunicationType() == eCommunicationType.Ethernet)
						{
							imgType.setImageDrawable(getResources().getDrawable(R.drawable.wifi_symbol));
							
							//mostro il modello se lo conosco
							if(_model.trim().length() > 0)
							{
								lblTitle.setText(_model);
								lblDescription.setText(_scale.getIPAddress());
							}
							else
							{
								lblTitle.setText(_scale.getIPAddress());
								lblDescription.setText("");
							}
						}
					}
					
					// Runs on every refresh, so the bar follows the searching flag whichever path
					// set it.
					if(isSearchingModel())
						prgLoading.setVisibility(View.VISIBLE);
					else
						prgLoading.setVisibility(View.GONE);
				}
			}
		});
	}
	
	
	/**
	 * Does nothing once a model is known. A Bluetooth scale must already be bonded, though the
	 * check is skipped while _bluetooth is null. A fresh Thread is created for each run, and a
	 * second start is ignored while one is alive.
	 */
	public void StartSearchModel()
	{
		//se non ho ancora il modello
		if(_model.trim().length() == 0)
		{
			if(_scale != null)
			{
				if(_scale.getCommunicationType() == eCommunicationType.Bluetooth)
				{				
					//se è un dispositivo bluetooth controllo se l'mac è associato
					if(_bluetooth != null)
					{
						BluetoothDevice _device = _bluetooth.getRemoteDevice(_scale.getBluetoothAddress());
						boolean _bonded = (_device.getBondState() == BluetoothDevice.BOND_BONDED);
						
						//se non è associato non permette la ricerca del modello
						if(!_bonded)
							return;
					}
				}
			}
			
			//se il thread è gia vivo non lo avvio
			if(_thrModel == null || !_thrModel.isAlive())
			{
				_runThreadModel = true;
				_thrModel = new Thread(_searchModel);
				_thrModel.start();
			}
		}
	}
	
	
	public void StopSearchModel()
	{
		// Only clears the flag. The thread ends after its current pass, a connect plus up to one
		// second of sleep, so isSearchingModel can stay true until then.
		_runThreadModel = false;
		
		debug.WriteLog("Stop Ricerca Modello");
	}
	
	
	
	/**
	 * A bond change on any device refreshes this row, which then rereads the state of its own
	 * device.
	 */
	private final BroadcastReceiver _receiverBondStateChange = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
				_handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						RefreshValues();
					}
				});
		}
	};
	
	
	@Override
	public void onDestroyView()
	{
		// Matches the registration in onCreateView, so each created view registers and unregisters
		// once.
		getActivity().unregisterReceiver(_receiverBondStateChange);
		
		super.onDestroyView();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View _view = inflater.inflate(R.layout.fragment_found_device, container, false);
	    
		// getDefaultAdapter returns null on a device without Bluetooth. The other methods check
		// _bluetooth before using it.
		_bluetooth = BluetoothAdapter.getDefaultAdapter();
		
		getActivity().registerReceiver(_receiverBondStateChange, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		
		InitializeDesigner(_view);
		
		
		//se ho il modello nella cache lo mostro nella label in modo
		//da velocizzare l'inizializzazione della view
		String _tmpModel = _cache.getModelFromMAC(_scale.getBluetoothAddress());
		if(_tmpModel.trim().length() > 0)
			_model = _tmpModel;
		
		RefreshValues();
		
		File _directory = new File(Constant.SCALES_DIRECTORY);	
		if(_directory.exists())
		{		
			//legge tutti i file delle bilance nella cartella
			for(File _file : _directory.listFiles())
			{
				//se non è il file xml lo salta
				if(!_file.getAbsolutePath().trim().toLowerCase().endsWith(".xml"))
					continue;
				
				//carica la bilancia dal file
				ClassScale _tmp = new ClassScale(_file.getAbsolutePath());
				
				if(_tmp != null)
				{
					//se la bilancia ha lo stesso indirizzo della corrente
					//la seleziona
					if(_tmp.getCommunicationType() == _scale.getCommunicationType())
					{
						if(_tmp.getCommunicationType() == eCommunicationType.Bluetooth)
						{
							if(_tmp.getBluetoothAddress().equals(_scale.getBluetoothAddress()))
							{
								setSelection(true);
								
								break;
							}
						}
						else if(_tmp.getCommunicationType() == eCommunicationType.Ethernet)
						{
							if(_tmp.getIPAddress().equals(_scale.getIPAddress()) &&
								_tmp.getPortTCP() == _scale.getPortTCP())
							{
								setSelection(true);
								
								break;
							}
						}
					}
				}
			}
		}
		
		return _view;
	}
	
	
	
	public void setListener(FoundDeviceListener listener)
	{
		// Must be called before the view is created, since both setSelection in onCreateView and
		// any tap call the listener.
		_listener = listener;
	}
}
