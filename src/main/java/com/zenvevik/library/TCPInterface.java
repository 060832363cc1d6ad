package com.zenvevik.library;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

//********************************************************************
//*	Nome di Classe:		TCPInterface
//* Descrizione:   		Classe per la gestione della comunicazione
//*                     TCP (Ethernet)
//********************************************************************
public class TCPInterface implements CommInterface {    
//################################################ Dichiarazione Variabili ########################################################
		
		
	//Oggetto per la gestione della connesione ethernet
	private volatile Socket socket = null;                            
	//Booleano che indica se il socket ha generato un errore durante la chiusura
	private volatile boolean bSocketClosedError = false;                        
	//Booleano che indica se il socket è stato chiuso
	private volatile boolean bSocketClosed = false;                              
	
	//Booleano che indica se il socket è stato creato
	private volatile boolean bSocketCreated = false;                                   
	//Booleano che indica se il socket ha generato un errore durante il collegamento
	private volatile boolean bSocketCreationError = false;                             
	
	//Variabili per l'apertura della connessione
	//Indirizzo
	private String Address = null;                                         
	//Porta
	private int PortNumber = 0;               
		
	
		
//################################################ Funzioni Pubbliche #############################################################
	
	
	//Booleano che verifica l'apertura di una connesione dati
	public boolean IsOpen(){
		// Stays true from a successful connect until a local close. A connection dropped by the
		// peer still counts as open, because isClosed reflects only local closing.
		return ((socket != null) && (!socket.isClosed()));
	} 
	
	//Recupero i dati del canale di comunicazione
	public InputStream GetInputStream(){
		// Returns null when not open, so callers must check.
		InputStream in = null;
		
		try {
			if (IsOpen()) {
				in = socket.getInputStream();
			}
		} catch (Exception e) { }  
		
		return in;
	}
	
	//Recupero i dati del canale di comunicazione
	public OutputStream GetOutputStream(){
		OutputStream out = null;
		
		try {
			if (IsOpen()) {
				out = socket.getOutputStream();
			}
		} catch (Exception e) { }  
		
		return out;
	}
	
	//Procedura di apertura della connessione ethernet	
	public boolean Open(String _Address, int _PortNumber)
	{        
		// Returns false at once if already open, leaving Address and PortNumber unchanged.
		boolean b = false;
		
		//Se la connessione dati non è aperta
		if (!this.IsOpen())
		{
			//Assegno indirizzo e porta
			Address = _Address;
			PortNumber = _PortNumber;
			
			bSocketCreated = false;
			bSocketCreationError = false;
			
			//Creo un thread per l'apertura così da limitare il tempo di attesa
			Thread thOpen = new Thread(new Runnable() {
		                public void run() {
		                       	try {
		                       		// Connects with the system's default connect timeout. socket
		                       		// is assigned only on success.
		                       		socket = new Socket(InetAddress.getByName(Address), PortNumber);
		                       		bSocketCreated = true;
		                       	} catch (Exception e) { 
		                       		e.printStackTrace();
		                       		bSocketCreationError = true;
		                       	}
		                       	    	                 
		                }
		     });
			
			thOpen.start();
			
			//ATTENDO LA CREAZIONE DEL SOCKET (PER 2 SECONDI MASSIMO)
	        int WaitCount = 0;
	        
	        // 200 polls of 10 ms give roughly a 2 s limit. interrupt does not cancel a connect in
	        // progress, so if it succeeds later, socket is set and IsOpen turns true after Open
	        // has returned false.
	        do {
	            //Se è superato il tempo massimo
	            if (WaitCount >= 200)
	            {
	            	thOpen.interrupt();
	            	bSocketCreationError = true;
	                break;
	            }
	                        
	            //Se si è verificato un errore di creazione del socket
	            if (bSocketCreationError)
	            {
	                break;
	            }
	            
	            Sleep(10);
	                        
	            WaitCount++;
	        } while (!bSocketCreated);
	        
	        if (!bSocketCreationError)
	        {
	        	try {
	        		// Keep-alive failure is only printed. Open still reports success.
	        		socket.setKeepAlive(true);
	        	} catch (SocketException e) {
	        		e.printStackTrace();
	        	}                        
	            b = true;
		    }
		}
		
		return b;
	}    
	
	//Procedura per la chiusura del collegamento ethernet
	public boolean Close()
	{
		// With socket null, the close thread's NullPointerException sets bSocketClosedError, so
		// this returns false.
		boolean b = false;
		
		bSocketClosedError = false;
		bSocketClosed = false;
		
		//Creo un thread per la chiusura così da limitare il tempo di attesa
		Thread thClose = new Thread(new Runnable() {
		        public void run() {
		               try {
		                       socket.close();
		                       bSocketClosed = true;
		               } catch (Exception e) { 
		                    bSocketClosedError = true;
		            }  
		        }
		});
		
		thClose.start();
		
		//ATTENDO LA CHIUSURA DEL SOCKET (PER 2 SECONDI MASSIMO)
		int WaitCount = 0;
		
		do {
			//Se è superato il tempo massimo
			if (WaitCount >= 200)
			{
				// This is the same 2 s limit as Open.
				thClose.interrupt();
				bSocketClosedError = true;
				break;
		    }
		            
			//Se si è verificato un errore di chiusura del socket
			if (bSocketClosedError)
			{
				break;
			}
		                
			Sleep(10);
			        
			WaitCount++;
		} while (!bSocketClosed);
		
		//Se non c'è stato un errore
		if (!bSocketClosedError)
		{
			// socket is cleared only on success. After a timeout or error the reference stays, and
			// IsOpen follows its isClosed state.
			socket = null;
			b = true;
		}
		
		return b;
	}    
		
	//Attesa per il numero di millisecondi indicato
	private void Sleep(long Milliseconds)
	{
		// An interruption is printed and swallowed, so the wait loops keep counting.
		try
        {
        	Thread.sleep(Milliseconds);
        } catch (InterruptedException ie) {
        	ie.printStackTrace();
        }
    }   
}
