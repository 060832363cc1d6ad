/*
 * Drives a Bluetooth serial printer over an RFCOMM socket. The constructor resolves the remote
 * device from the given address, and Connect opens the socket. Print, CheckPaper and Disconnect
 * act only while that socket reports connected, and otherwise return false. Text goes out line by
 * line, each piece followed by a carriage return. A paper check writes an escape sequence, then
 * reads whatever reply has already arrived. Exceptions from Bluetooth calls are caught and turned
 * into false or empty results.
 */
package com.melsaren;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

public class PrinterBluetooth {

	/**
	 * Connect passes this to createInsecureRfcommSocketToServiceRecord, so the connection opens
	 * only to a device offering a matching serial-port service.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Print(String) splits on this character and Print(byte[]) appends it, so "A\rB" goes out as
	 * "A\r" followed by "B\r".
	 */
	private static final char PRINTER_TERMINATOR = '\r';	
	private ClassDebug debug = new ClassDebug();
	
	private String _deviceAddress = "";
	private BluetoothAdapter _bluetooth = null;	
	private BluetoothSocket _socket  = null;
	private BluetoothDevice _device = null;
	private boolean _printing = false;
	
	public BluetoothDevice getDevice() { return _device; }		
	/**
	 * False until Connect has created a socket; Disconnect keeps the closed socket, so afterwards
	 * the answer comes from that closed socket.
	 */
	public boolean isConnected() { return _socket != null ? _socket.isConnected() : false; }
	public boolean isPrinting() { return _printing; }
	
	public PrinterBluetooth(String Address) {		
        _deviceAddress = Address;		    
		// getDefaultAdapter returns null on hardware without Bluetooth, and Initialize then leaves
		// _device null.
		_bluetooth = BluetoothAdapter.getDefaultAdapter();
        Initialize();        		
	}
	
	private void Initialize() {
    	if(_bluetooth != null) {
    		try {
    			// getRemoteDevice throws on a malformed address, which also leaves _device null,
    			// so Connect later fails and returns false.
    			_device = _bluetooth.getRemoteDevice(_deviceAddress);    			
    		}
    		catch(Exception ex) {
    			_device = null;
    		}
	    }		
    	else
    		_device = null;
	}
	
	public boolean Connect() {
		boolean _connected = false;
		try {
        	// Each call replaces _socket with a fresh socket; with a null _device this line throws
        	// and Connect returns false.
        	_socket = _device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        	_socket.connect();
	        _connected = true;
        } 
    	catch(Exception ex) {
    		// The socket of a failed connect is closed, so it holds nothing.
    		try { if(_socket != null) _socket.close(); } catch(Exception e) { }
    		debug.WriteLog("Printer TestConnection Error: " + ex.getMessage());
    	}	
		debug.WriteLog("Connessione Stampante Bluetooth: " + String.valueOf(_connected));
		return _connected;
	}

	public boolean Disconnect() {
		boolean _disconnected = false;
		
        // Only a connected socket is closed, so two calls in a row return true and then false.
        if(_socket != null && isConnected()) {
        	try {
            	_socket.close();
            	_disconnected = true;
        	}
        	catch(Exception ex) {
        	}
        }
        
        debug.WriteLog("Disconnessione Stampante Bluetooth: " + String.valueOf(_disconnected));
        return _disconnected;
	}

	public boolean Print(String Text) {
	    boolean _sent = false;
	    boolean _result = false;

		
		// Blank or whitespace-only text sends nothing and returns false.
		if(Text.trim().length() != 0) {
			if(isConnected()) {
				_result = true;
				// split drops trailing empty pieces, so a text ending in the terminator sends no
				// extra empty line.
				String[] _split = Text.split(String.valueOf(PRINTER_TERMINATOR));
				for(int i = 0; i<_split.length; i++) {
		            byte[] bytes = Charset.forName("ASCII").encode(_split[i]).array();
					if(bytes.length > 0) {
						// Sending stops at the first failed piece; pieces already written have
						// reached the printer, yet the result is false.
						_sent = Print(bytes);			
						if(!_sent){
							_result = false;
							break;				
						}
					}
				}
			}
		}
		return _result;
	}
	
	public boolean Print(byte[] Bytes) {
	    boolean _result = false;

		if(Bytes.length == 0)
			_result = false;
		else {			
			if(_socket != null && isConnected()) {
		    	try {
		    		OutputStream _out = _socket.getOutputStream();
			    	// The terminator goes out in the same write as the payload, so {65,66} is sent
			    	// as {65,66,13}.
			    	byte[] bytes = new byte[Bytes.length+1];
			    	for(int i=0; i<Bytes.length;i++)
			    		bytes[i] = Bytes[i];
			    	bytes[Bytes.length] = (byte)PRINTER_TERMINATOR;
			    	
		    		_out.write(bytes);
		    		debug.WriteLog("Inviato Stampante Bluetooth: " + new String(bytes,"ASCII"));
		    		_result = true;
		    	}
		    	catch(Exception ex) {
		    		debug.WriteLog("Errore Invio Stampante Bluetooth: " + ex.getMessage());
		    	}
			}
		}
		return _result;
	}
	
	public boolean CheckPaper() {
	    boolean _result = false;

		if(_socket != null && isConnected()) {
	    	try {
	    		// Sends character 27 (ESC) followed by 'v' as the status request.
	    		Send(String.format("%cv", (int)27));
	    		
	    		// Read does not block and only takes what has already arrived, so the reply needs
	    		// time to come in first. No reply in that time reports no paper.
	    		Thread.sleep(250); //Receive response
	    		
	    		byte[] _answer = Read();
	    		// Paper counts as present only for a non-empty reply whose first byte is not 12;
	    		// an empty read returns false.
	    		if(_answer.length > 0 && _answer[0] != 12) //FormFeed
	    			_result = true;
	    	}
	    	catch(Exception ex) {
	    		debug.WriteLog("Errore Invio Stampa: " + ex.getMessage());
	    	}
		}
		return _result;
	}
	
	private boolean Send(String Message) {
		boolean _sended = false;
		if(_socket != null && isConnected()) {
	    	try {
	    		OutputStream _out = _socket.getOutputStream();
	    		byte[] _bytes = Message.getBytes();

	    		_out.write(_bytes);
	    	}
	    	catch(Exception ex) {
	    		debug.WriteLog("Printer Send Error: " + ex.getMessage());
	    	}
		}
		return _sended;
	}
	
	private byte[] Read() {
		// Fixed 10-byte buffer, cut to the bytes read: empty when nothing has arrived.
		byte[] _bytes = new byte[10];
		int _count = 0;
		if(_socket != null && isConnected()) {
	    	try {
	    		InputStream _in = _socket.getInputStream();
	    		if(_in.available() > 0)
	    			_count = Math.max(_in.read(_bytes), 0);
	    	}
	    	catch(Exception ex) {
	    		debug.WriteLog("Printer Read Error: " + ex.getMessage());
	    	}
		}
		return Arrays.copyOf(_bytes, _count);
	}

}
