package com.zenvevik.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.EventListener;

//********************************************************************
//*	Nome di Classe:		BthDevice
//* Descrizione:   		Classe per la gestione della ricerca
//*                     dei dispositivi bluetooth
//********************************************************************
public class BthDevice
{
//################################################ Dichiarazione Variabili ########################################################
	
	//Context su cui è registrato il ricevitore
	private Context context = null;
	//Adattatore bluetooth
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	//Ricerca in corso
	private boolean bSearching = false;
	
	
	
//################################################### Eventi ######################################################################
	
	//Eventi di inizio ricerca, dispositivo trovato e fine ricerca
	public interface BthDeviceListener extends EventListener {
		/**
		 * All three are called on the main thread, where the adapter's broadcasts arrive.
		 */
		public void onSearchStarted();
		public void onFindDevice(BluetoothDevice device, String Address, String Name);
		public void onSearchCompleted();
	}
	
	//Listener di default vuoto, così gli eventi possono arrivare prima di setListener
	BthDeviceListener fetchListener = new BthDeviceListener() {
		public void onSearchStarted() { }
		public void onFindDevice(BluetoothDevice device, String Address, String Name) { }
		public void onSearchCompleted() { }
	};
	
	//Funzione utilizzata dalla classe chiamante per indicare la classe a cui associare gli eventi
	public void setListener(BthDeviceListener listener) {
		this.fetchListener = listener;
	}
	
	//Ricevitore degli eventi di ricerca dell'adattatore
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				fetchListener.onSearchStarted();
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				fetchListener.onFindDevice(device, device.getAddress(), device.getName());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				bSearching = false;
				fetchListener.onSearchCompleted();
			}
		}
	};
	
	
	
//########################################### Funzioni e Procedure Pubbliche ######################################################
	
	//Costruttore: registra il ricevitore sul context
	public BthDevice(Context _context)
	{
		context = _context;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
	}
	
	//Avvio della ricerca
	public void StartSearch()
	{
		bSearching = true;
		adapter.startDiscovery();
	}
	
	//True da StartSearch fino alla fine della ricerca o a StopSearch
	public boolean isSearching()
	{
		return bSearching;
	}
	
	//Interruzione della ricerca
	public void StopSearch()
	{
		adapter.cancelDiscovery();
		bSearching = false;
	}
	
	//Rilascio del ricevitore
	public void Dispose()
	{
		context.unregisterReceiver(receiver);
	}
}
