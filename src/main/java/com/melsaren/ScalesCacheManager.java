/*
 * Keeps a text file of scale entries, one "address ---> model" line each, and mirrors it in an
 * in-memory list. The constructor loads the file. Lookups scan the list for the first line that
 * contains the given address. Adding a scale appends a line to the file and then reloads the list
 * from it.
 */
package com.melsaren;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ScalesCacheManager {

	private ClassDebug debug = new ClassDebug();
	private final File cacheFile = new File(Constant.SCALES_CACHE_FILE);
	private List<String> _scales = new ArrayList<String>();
	
	public String[] getScales() {return _scales.toArray(new String[0]); }
	
	public ScalesCacheManager() {	
		LoadScales();
	}		
	
	public boolean CheckExists(String addressMAC) {
		boolean _found = false;
		for(String _scale : _scales) {
			if(_scale.contains(addressMAC)) {
				_found = true;
				break;
			}
		}
		return _found;
	}
	
	public void AddScaleToCache(String AddressMAC, String Model) {
		String _model = getModelFromMAC(AddressMAC);
		// A line is appended only when the lookup finds no non-blank model, so an address already
		// cached with a model is not written twice.
		if(_model.trim().length() == 0) {
			try {
				if(!cacheFile.exists())
					cacheFile.createNewFile();
	
				FileWriter fw = new FileWriter(cacheFile, true);			
			   	fw.append(String.format("%s ---> %s \n", AddressMAC, Model));
			   	fw.close();
			   	
			   	debug.WriteLog("CACHE ---> Salvato Modello Bilancia: " + Model + " (" + AddressMAC + ")");
			   	
			   	LoadScales();
			}
			catch(IOException ex) {
			}
		}
	}

	public String getModelFromMAC(String addressMAC) {
		String _model = "";
		for(String _line : _scales) {
			if(_line.contains(addressMAC)) {
				int _index = _line.indexOf("--->");
				if(_index >= 0)
					_model = _line.substring(_index+4).trim();
				else
					_model = _line;
				
				debug.WriteLog("CACHE ---> Trovato Modello Bilancia: " + _model + " (" + addressMAC + ")");
				break;
			}
		}
		return _model;
	}
	
	private String LoadScales() {		
		boolean exists = cacheFile.exists();
		
		String _model = "";		
		try {
			if(exists) {
				// A missing file leaves the list as it was, which is empty on first construction.
				FileInputStream _stream = new FileInputStream(Constant.SCALES_CACHE_FILE);
				DataInputStream _streamIn = new DataInputStream(_stream);
				BufferedReader _reader = new BufferedReader(new InputStreamReader(_streamIn));
				// The file holds every entry, so the list is read afresh.
				_scales.clear();
		
				String _line;
				while((_line = _reader.readLine()) != null) {
					if(_line.trim().length() > 0)
						_scales.add(_line.trim());
				}
		
				_reader.close();
			}
		}
		catch(IOException ex) {
		}
			
		return _model;	
	}
	
	public void CleanCache() {
		// The list is replaced before the file is deleted, so lookups find nothing until
		// AddScaleToCache writes a new file and reloads it.
		_scales = new ArrayList<String>();
		if(cacheFile.exists())
			cacheFile.delete();		
	}
}
