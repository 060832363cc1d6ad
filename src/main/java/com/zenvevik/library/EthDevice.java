package com.zenvevik.library;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;

//********************************************************************
//*	Nome di Classe:		EthDevice
//* Descrizione:   		Classe per la gestione della ricerca 
//*                     dei dispositivi ethernet
//********************************************************************
public class EthDevice
{
//################################################## Enumerazioni #################################################################
		
	//Tipo di dispositivo
	public enum eDeviceType {		
		/**
		 * Only Digi and SethDin are ever passed to onFindDevice by this class.
		 */
		Unknown,			//Sconosciuto
		Digi, 				//Digi Connect Port
		SethDin };			//Server Seth DIN		
		
		
		
        
//################################################ Dichiarazione Variabili ########################################################
	
	//Thread per la ricerca dei device digi connect port
	private Thread thrDigiSearch = null;              
	//Thread per la ricerca dei device sethdin
	private Thread thrSethDinSearch = null;  
	//Timeout di ricezione (millisecondi)
	public int TimeoutMilliseconds = 1000;
	//Numero di dispositivi trovati
	private int nDeviceFind = 0;
	//Fermare la ricerca
	private boolean bAbortSearch = false;
	//Lista degli indirizzi trovati (non può esserci un doppione)
	private List<String> LstAddresses = Collections.synchronizedList(new ArrayList<String>()); 
	//Destinazione della richiesta di ricerca dei device digi (gruppo multicast e porta)
	public static String DigiSearchAddress = "224.0.5.128";
	public static int DigiSearchPort = 2362;
	//Destinazione della richiesta di ricerca dei device sethdin (gruppo SSDP e porta)
	public static String SethDinSearchAddress = "239.255.255.250";
	public static int SethDinSearchPort = 1900;
	
	
	
	
//################################################### Eventi ######################################################################	

	//Eventi di inizio ricerca, dispositivo trovato e fine ricerca
	public interface EthDeviceListener extends EventListener {
		/**
		 * Called on the thread that calls StartSearch. onFindDevice and onSearchCompleted are
		 * called on the search worker threads instead, so UI work must be posted by the listener.
		 */
		public void onSearchStarted();
		public void onFindDevice(String IPAddress, eDeviceType DeviceType);
		/**
		 * Each of the two search threads calls this once, so one StartSearch produces two calls.
		 */
		public void onSearchCompleted(int nDeviceFindCount);
    }
	
	//Questa variabile assocerà gli eventi alle funzioni definite dal fragment da cui sono stati richiesti gli eventi
	EthDeviceListener fetchListener = new EthDeviceListener() {
		// This no-op default lets events fire before setListener is called. Passing null to
		// setListener makes the next event throw NullPointerException.
		public void onSearchStarted() { }
		public void onSearchCompleted(int nDeviceFindCount) {}   
		public void onFindDevice(String IPAddress, eDeviceType DeviceType) {}  
    }; 
	
	//Funzione utilizzata dalla classe chiamante per indicare la classe a cui associare gli eventri definiti da EthDeviceListener
	public void setListener(EthDeviceListener listener) {
        //Assegno l'oggetto listner (ovvero il fragment di cui richiamare i metodi) a fetchListner, ovvero la variabile che permetterà di associare la funzione
        this.fetchListener = listener;
	}
	
	
		
//########################################### Funzioni e Procedure Pubbliche ######################################################
	
	public void StartSearch()
	{
		//Sollevo evento di inizio ricerca
		fetchListener.onSearchStarted();
		
		//Cancello la lista degli indirizzi
		LstAddresses.clear();
		
		//Resetto il flag di abort della ricerca
		bAbortSearch = false;
		
		//Avvio il thread per la ricerca dei device di tipo digi
		StartDigiSearch();
		
		//Avvio il thread per la ricerca dei device di sethdin
		StartSethDinSearch();
	}
	
	//Procedura per avviare il thread per la ricerca dei device
    private void StartDigiSearch()
    {
    	//Istanzio il thread per la ricerca dei device digi
		thrDigiSearch = new Thread(new Runnable() {
	            // LstAddresses is shared with the SethDin thread. An address that answers both
	            // probes is reported once, under the type of whichever thread sees it first.
	            public void run() {
	            	// This is declared outside the try so both catch paths can reach the close
	            	// below.
	            	DatagramSocket socket = null;
	            	try {
	            	    //Azzero il numero di dispositivi trovati
	            		nDeviceFind = 0; 
	            		           		             		            		             		        
		                // The local port 8001 is fixed. A second search started while this thread
		                // still holds it fails here with an IOException, and completion is still
		                // signalled.
		                socket = new DatagramSocket(8001);
		                socket.setBroadcast(true);
		                // setSoTimeout takes milliseconds, so 1000 means 1 s. A receive that waits
		                // longer than this ends the search.
		                socket.setSoTimeout(TimeoutMilliseconds);
		                socket.setReuseAddress(false);		
		                     		             		        
		                // The layout is a 4-byte tag, 2-byte message id, 2-byte length, then data.
		                // The length bytes 6-7 hold 0x0006, matching the six 0xFF data bytes that
		                // follow: 8 + 6 = 14.
		                byte[] outbuf = new byte[14];
		                          
		                outbuf[0] = 0x44; 	// D
		                outbuf[1] = 0x49; 	// I
		                outbuf[2] = 0x47; 	// G
		                outbuf[3] = 0x49; 	// I
		                outbuf[4] = 0x00; 	// Zero
		                outbuf[5] = 0x01; 	// messageid
		                outbuf[6] = 0x00; 	// Zero
		                outbuf[7] = 0x06; 	// datalen
		                outbuf[8] = (byte)0xFF; 	// data = FFFFFFFFFFFF	
		                outbuf[9] = (byte)0xFF; 	// data = FFFFFFFFFFFF
		                outbuf[10] = (byte)0xFF; 	// data = FFFFFFFFFFFF
		                outbuf[11] = (byte)0xFF; 	// data = FFFFFFFFFFFF
		                outbuf[12] = (byte)0xFF; 	// data = FFFFFFFFFFFF
		                outbuf[13] = (byte)0xFF; 	// data = FFFFFFFFFFFF
		
		                // The probe goes to the multicast group. Replies come back to the bound
		                // port 8001 from each device's own address.
		                DatagramPacket packet = new DatagramPacket(outbuf, outbuf.length, InetAddress.getByName(DigiSearchAddress), DigiSearchPort);		             		         
		                socket.send(packet);
	        		
	                	//A questo punto si mette in attesa delle risposte
	                    byte[] inbuf = new byte[1024];
	                    
	                    // receive overwrites the address and port given here, so only the buffer
	                    // matters. If getLocalIpAddress returns null, getByName(null) yields the
	                    // loopback address.
	                    DatagramPacket inPacket = new DatagramPacket(inbuf, inbuf.length, InetAddress.getByName(getLocalIpAddress()), 8001);
	                    
	                    try {
		                    // The loop ends on the first receive timeout, since
		                    // SocketTimeoutException is an IOException. AbortSearch is checked
		                    // only between packets, so stopping takes up to TimeoutMilliseconds.
		                    while (!bAbortSearch)
		                    {       
		                    	// Datagrams longer than 1024 bytes are truncated. Only the sender
		                    	// address is used here.
		                    	socket.receive(inPacket);
		                
		                    	//Pacchetto ricevuto
		                    	if (inPacket.getLength() > 0)
		                    	{			                    	    
		                    		//Recupero dal pacchetto l'indirizzo ip
		                    		String MyAddress = inPacket.getAddress().getHostAddress();	
		                    	            	            	            	        
		                    		//Se la lista non contiene già l'indirizzo
		                    		if (!LstAddresses.contains(MyAddress))
		                    		{
		                    			//Inserisco l'indirizzo nella lista
		                    			LstAddresses.add(MyAddress);
		                			
			                			// The callback runs before the count is incremented.
			                			fetchListener.onFindDevice(MyAddress, eDeviceType.Digi);
		                    		
		                    			//Aggiungo uno al numero di dispositivi trovati
			                    		nDeviceFind++;
		                    		}
		                    	}
		                    }
	                    } catch(IOException e) {
	                    	//Timeout o errore di ricezione: fine della ricerca
	                    }
            	    } catch (IOException ex) {
	        			// This is also reached when binding or sending fails, for example when
	        			// getLocalIpAddress gives no usable address.
	        			Log.e("Ricerca", "Errore: " + ex.getMessage());
	        		}
	        		
	        		// If the socket constructor failed, socket is null and close throws
	        		// NullPointerException, which the empty catch absorbs.
	        		try {
	        		    socket.close();        	
	        		} catch (Exception e) {}
	        		
	        		//Procedura per la chiamata dell'evento di completamento della procedura di ricerca
	        		fetchListener.onSearchCompleted(nDeviceFind);         
	            }
	     });
		
		// Returns at once. The Digi and SethDin searches run at the same time.
		thrDigiSearch.start();
    }
    
    	//Procedura per avviare il thread per la ricerca dei device
    private void StartSethDinSearch()
    {
    	//Istanzio il thread per la ricerca dei device sethdin
		thrSethDinSearch = new Thread(new Runnable() {
	            public void run() {
	            	DatagramSocket socket = null;
	            	try {
	            	    //Azzero il numero di dispositivi trovati
	            		nDeviceFind = 0; 
	            		           		             		            		             		        
		                // The same fixed-port rule as the Digi socket applies, here on 1900.
		                socket = new DatagramSocket(1900);
		                socket.setBroadcast(true);
		                socket.setSoTimeout(TimeoutMilliseconds);
		                socket.setReuseAddress(false);
		                
		                //Creo il messaggio di broadcast perlavare la ricerca dei device
		                String sData = "M-SEARCH * HTTP/1.1\r\n" +
		                          	   "HOST: 239.255.255.250:1900\r\n" +
		                          	   "ST:upnp:rootdevice\r\n" +
		                          	   "Man:\"ssdp:discover\"\r\n" +
		                          	   "MX:3\r\n\r\n";
		                     		             		        
		                // getBytes uses the platform charset. The message is plain ASCII, so any
		                // ASCII-compatible charset gives the same bytes.
		                byte[] outbuf = sData.getBytes();
		                // This is the SSDP multicast group and port used for UPnP discovery.
		                DatagramPacket packet = new DatagramPacket(outbuf, outbuf.length, InetAddress.getByName(SethDinSearchAddress), SethDinSearchPort);
		                socket.send(packet);
	        		
	                	//A questo punto si mette in attesa delle risposte
	                    byte[] inbuf = new byte[1024];
	                    
	                    DatagramPacket inPacket = new DatagramPacket(inbuf, inbuf.length, InetAddress.getByName(getLocalIpAddress()), 1900);
	                    
	                    try {
		                    while (!bAbortSearch)
		                    {       
		                    	// Any UPnP root device on the network may answer. Only replies
		                    	// containing MDL-S2E are reported.
		                    	socket.receive(inPacket);
		                
		                    	//Pacchetto ricevuto e contenente un messagio con la parola "MDL-S2E"
		                    	if (inPacket.getLength() > 0 && new String(inPacket.getData(), 0, inPacket.getLength()).contains("MDL-S2E"))
		                    	{	            	            	        		                    	    
		                    		//Recupero dal pacchetto l'indirizzo ip
		                    		String MyAddress = inPacket.getAddress().getHostAddress();	
		                    	            	            	            	        
		                    		//Se la lista non contiene già l'indirizzo
		                    		if (!LstAddresses.contains(MyAddress))
		                    		{
		                    			//Inserisco l'indirizzo nella lista
		                    			LstAddresses.add(MyAddress);
		                			
			                			fetchListener.onFindDevice(MyAddress, eDeviceType.SethDin);
		                    		
		                    			//Aggiungo uno al numero di dispositivi trovati
			                    		nDeviceFind++;
		                    		}
		                    	}
		                    }
	                    } catch(IOException e) {
	                    	//Timeout o errore di ricezione: fine della ricerca
	                    }
            	    } catch (IOException ex) {
	        			Log.e("Ricerca", "Errore: " + ex.getMessage());
	        		}
	        		
	        		try {
	        		    socket.close();        	
	        		} catch (Exception e) {}
	        		
	        		//Procedura per la chiamata dell'evento di completamento della procedura di ricerca
	        		fetchListener.onSearchCompleted(nDeviceFind);         
	            }
	     });
		
		thrSethDinSearch.start();
    }
	
    /**
     * Returns the first non-loopback address found in interface enumeration order, which may be
     * IPv6 or belong to any active interface. Returns null when there is none or when enumeration
     * fails.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                    	return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) { }
        return null;
    }
    
	/**
	 * This only sets the flag. Each thread notices it after its current receive returns or times
	 * out, and still calls onSearchCompleted.
	 */
	public void AbortSearch()
    {
    	bAbortSearch = true;
    }
	
	
	
}
