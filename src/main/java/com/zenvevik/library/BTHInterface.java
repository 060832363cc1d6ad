package com.zenvevik.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

//********************************************************************
//*	Nome di Classe:		BTHInterface
//* Descrizione:   		Classe per la gestione della comunicazione
//*                     Bluetooth (RFCOMM, profilo porta seriale)
//********************************************************************
public class BTHInterface implements CommInterface {
//################################################ Dichiarazione Variabili ########################################################
	
	//UUID del profilo porta seriale (SPP)
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	//Socket della connessione bluetooth
	private BluetoothSocket socket = null;
	
	
	
//################################################ Funzioni Pubbliche #############################################################
	
	//Booleano che verifica l'apertura della connessione
	public boolean IsOpen() {
		return ((socket != null) && socket.isConnected());
	}
	
	//Recupero il canale di lettura (null se non aperto)
	public InputStream GetInputStream() {
		try { return IsOpen() ? socket.getInputStream() : null; } catch (Exception e) { return null; }
	}
	
	//Recupero il canale di scrittura (null se non aperto)
	public OutputStream GetOutputStream() {
		try { return IsOpen() ? socket.getOutputStream() : null; } catch (Exception e) { return null; }
	}
	
	/**
	 * _Address is the device's MAC address. _PortNumber is ignored: the RFCOMM channel comes from
	 * the service record. Like TCPInterface, returns false at once if already open. connect()
	 * blocks until the link is up or fails.
	 */
	public boolean Open(String _Address, int _PortNumber)
	{
		boolean b = false;
		
		if (!this.IsOpen())
		{
			try {
				socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_Address).createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
				b = true;
			} catch (Exception e) {
				e.printStackTrace();
				socket = null;
			}
		}
		
		return b;
	}
	
	//Chiusura della connessione bluetooth
	public boolean Close()
	{
		boolean b = false;
		
		try {
			socket.close();
			socket = null;
			b = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return b;
	}
}
