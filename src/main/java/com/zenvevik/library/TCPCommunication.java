package com.zenvevik.library;

import com.melsaren.ClassDebug;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

//********************************************************************
//*	Nome di Classe:		TCPCommunication
//* Descrizione:   		Classe per la gestione della comunicazione
//*                     Ethernet 
//********************************************************************
public class TCPCommunication
{    	    	
//################################################## Enumerazioni #################################################################
		
	//Tipo di interfaccia
	public enum enIntType {		
		TCP,			//TCP/IP
		Bluetooth };	//Bluetooth
			
		
		
        
//################################################ Dichiarazione Variabili ########################################################
	
	//Logger di debug
	private ClassDebug debug = new ClassDebug();
	//Variabile che conterrà la funzione richiamanta dalle funzioni di disconnessione o per la ricezione dei dati di risposta
	ITCPCommunicationListener fetchListener = null;
		
	//Indirizzo per la connessione
	private String Address = null;         
	//Porta per la connessione
	private int PortNumber = 0;          
	//Terminatore dei comandi
	private byte[] CommandTerminator = new byte[] {13,10};
	
	//Interfaccia di comunicazione
	private ClassScale.eCommunicationType InterfaceType = ClassScale.eCommunicationType.Ethernet;
	
	//Interface socket per la gestioni dei metodi e delle proprietà di una connessione
	private CommInterface socket = null; 
	//Stream di scrittura
	private OutputStream out = null;   
	//Stream di lettura
	private InputStream in = null;                          
	
	//Buffer temporaneo di ricezione
	private byte[] TempRxBuffer = new byte[1024];
	//Contatore temporaneo di caratteri ricevuti
	private int TempRxCount = 0;
	//Buffer di ricezione complessivo
	private byte[] RxBuffer = new byte[1024];
	//Contatore caratteri ricevuti nel buffer complessivo
	private int RxCount = 0;
	//Thread di ricevuto infinito
	private Thread RxThread = null;
	//Flag di interruzione del thread di ricezione
	private volatile boolean AbortRxThread = false;
	//Thread di trasmissione comandi
	private Thread TxThread = null;	              
	//Flag di interruzione del thread di trasmissione
	private volatile boolean AbortTxThread = false;  
	//Contiene il comando impostato per la comunicazione (e lo ripropoone in mancanza di altri comandi)
	private byte[] CommunicationCommand = new byte[0];    
	//Intervallo di tempo tra un comando da inviare e l'altro
	private int CommunicationInterval = 200;
	//Verifica l'attesa della risposta da parte del device
	private volatile boolean WaitAnswer = false;
	/**
	 * True while the Tx thread finds the previous command still unanswered. It switches the Tx
	 * pause from CommunicationInterval to 20 ms.
	 */
	private boolean LateAnswer = false;
	private byte[] CommandToSend = null;
	/**
	 * Counts 100 ms timeout-thread ticks since the last Send while a reply is pending. Only Send
	 * and Open reset it.
	 */
	private volatile int RxEmptyCount = 0;
	private Thread TimeoutThread = null;
	//Flag di interruzione del thread di timeout
	private volatile boolean AbortTimeoutThread = false;
	//Ultimo comando inviato
	private volatile String LastSentCommand = null;
	
	//Lista contenente i comandi da inviare
	private List<String> queue = Collections.synchronizedList(new ArrayList<String>());
	
	
	
	
//################################################### Eventi ######################################################################	
	
	//Questo evento scatta quando viene ricevuta una comunicazione o avviene una disconnessione
	public interface ITCPCommunicationListener extends EventListener {
        /**
         * Called on the receive thread. bRxData excludes the terminator. SentCommand is the
         * command most recently sent when the frame completed.
         */
        public void onReceivedData(byte[] bRxData, String sRxData, String SentCommand);
        /**
         * Called on the timeout thread, after Close has already run.
         */
        public void onGotDisconnection();
    }
	
    	//Funzione utilizzata dalla classe chiamante per indicare la classe a cui associare gli eventri definiti da ITCPCommunicationListener
	public void setListener(ITCPCommunicationListener listener) {
        //Assegno l'oggetto listner (ovvero il fragment di cui richiamare i metodi) a fetchListner, ovvero la variabile che permetterà di associare la funzione
	        this.fetchListener = listener;
	}   
    
    //Evento di ricezione dati
	private void OnReceivedData(byte[] bRxData, String sRxData, String SentCommand) 
	{
		 if(fetchListener != null) {
			 fetchListener.onReceivedData(bRxData, sRxData, SentCommand);
		 }
	}  
	
	//Evento per disconnessione effettuata
	private void OnGotDisconnection() 
	{
		 if(fetchListener != null) {
			 fetchListener.onGotDisconnection();
		 }
	}
	
	
		
//########################################### Funzioni e Procedure Pubbliche ######################################################
	
	//Costruttore
	
	public TCPCommunication() {}
	
	/**
	 * Only stores the values. Nothing connects until Open.
	 */
	public TCPCommunication(ClassScale.eCommunicationType _InterfaceType, String _IPAddress, int _PortNumber)
	{
		InterfaceType = _InterfaceType;
		Address = _IPAddress;
		PortNumber = _PortNumber;
	}
	
	//Procedure per l'assegnazione dei valori di connessione
	
	//Indirizzo IP
	public void SetAddress(String value) { Address = value; }
	//Recupero indirizzo IP
	public String GetAddress() { return Address; }
	//Porta
	public void SetPortNumber(int value) { PortNumber = value; }
	//Recupero porta
	public int GetPortNumber() { return PortNumber; }
	//Terminatore per invio e ricezione dati tramite socket
	public void SetCommandTerminator(byte[] value) { CommandTerminator = value; }
	//Recupero terminatore per invio e ricezione dati tramite socket
	public byte[] GetCommandTerminator() { return CommandTerminator; }
	//Interfaccia di comunicazione
	public void SetInterfaceType(ClassScale.eCommunicationType value) { InterfaceType = value; }
	//Recupero interfaccia di comunicazione
	public ClassScale.eCommunicationType GetInterfaceType() { return InterfaceType; }
		
	/**
	 * Returns false if already open, if connecting fails, or on any exception, which is printed
	 * and swallowed.
	 */
	public boolean Open()
	{
		boolean b = false;
		
		try {
			//Se la connessione non è ancora avvenuta
			if (!this.IsOpen())
			{
				try {
					switch (InterfaceType) {
						case Ethernet:						
							socket = new TCPInterface();						
							break;
						case Bluetooth:
							socket = new BTHInterface();
							break;
					}
				} catch (Exception e) { }										
				
				// An InterfaceType with no case leaves socket unchanged. After Close that is null,
				// so this call throws and the outer catch returns false.
				if (socket.Open(Address, PortNumber))
				{			
					//Recupero i canali di scrittura e lettura
					out = socket.GetOutputStream();
					in = socket.GetInputStream();	
									
					//Avvio il thread di ricezione dati
					AbortRxThread = false;
					// Nothing left from an earlier connection: no partial frame, no pending answer.
					RxCount = 0;
					WaitAnswer = false;
					RxEmptyCount = 0;
					// The threads start only after the streams are taken, because cRxThread reads
					// from in straight away.
					RxThread =  null;
				    RxThread = new Thread(new cRxThread());
				    RxThread.start();
				    
				    //Avvio il thread di controllo del canale attivo
					AbortTimeoutThread = false;
					// The timeout thread stays idle until Send sets WaitAnswer.
					TimeoutThread =  null;
					TimeoutThread = new Thread(new cTimeoutThread());
					TimeoutThread.start();
				    
				    //Connessione avvenuta con successo
				    b = true;
				}		                         
			}	                
		} catch(Exception e) {  
			e.printStackTrace();	
		}
        
		return b;
	}
	
	//Procedura per la chiusura del collegamento ethernet
	public boolean Close()
	{
		boolean b = false;
		
		try {
			//Se esiste il thread di timeout chiudo quest'ultimo
			if (TimeoutThread != null)
			{
				// When the timeout thread itself calls Close, this interrupts the caller. Its next
				// sleep throws, and its loop ends through the catch.
				Thread ClearTimeoutThread = TimeoutThread;
				TimeoutThread = null;
				ClearTimeoutThread.interrupt();	
				AbortTimeoutThread = true;
			}
			
			//Se esiste il thread di ricezione chiudo quest'ultimo
			if (RxThread != null)
			{
				// Interrupting does not unblock a pending socket read. The read ends when
				// socket.Close below closes the connection.
				Thread ClearRxThread = RxThread;
				RxThread = null;
				ClearRxThread.interrupt();
				AbortRxThread = true;
			}					
			
			//Se esiste il thread di trasmissione chiudo quest'ultimo
			if (TxThread != null)
			{
				// queue is not cleared, so commands still queued are sent after the next
				// StartCommunication.
				Thread ClearTxThread = TxThread;
				TxThread = null;
				ClearTxThread.interrupt();	
				AbortTxThread = true;
			}
			
			//Chiudo la connesione e recupero il valore booleano
			b = socket.Close();
			//Chiudo l'interfaccia socket
			socket = null;
		} catch(Exception e) { 
			// This is also reached when Close runs with no socket (never opened, or already
			// closed). The threads are still flagged to stop and false is returned.
			e.printStackTrace();	
		}
		
		return b;       
	}    
	
	
	//Booleano che verifica se la connessione è aperta
	public boolean IsOpen()
	{            
		return (socket != null) ? socket.IsOpen() : false;
	}  	
		
	
	/**
	 * WaitAnswer is set before writing, so timeout counting starts from this send. The terminator
	 * is appended here, so callers pass commands without it. With no open stream, out is null and
	 * this returns false.
	 */
	public boolean Send(byte[] bToSend)
	{
		boolean b = true;
		
		try {									
			//Verifica l'attesa della risposta da parte del device
    		WaitAnswer = true;
    		RxEmptyCount = 0;
			
			//Comando inviato dopo la sua formattazione (prima di scriverlo: la risposta può arrivare subito)
			LastSentCommand = new String(bToSend);
			
			out.write(bToSend);
			
			//Scrivo il terminatore
			out.write(CommandTerminator);
			     
			out.flush(); 
		} catch(Exception e) { 
			e.printStackTrace();
			b = false;		
		}
			               
		return b;
	}
	
	/**
	 * Returns Send(byte[])'s result: false when the write failed or sToSend is null.
	 */
	public boolean Send(String sToSend)
	{
		boolean b = false;
		
		try {			
			b = this.Send(sToSend.getBytes());
		} catch(Exception e) { 
			e.printStackTrace();	
		}
		
		return b;
	}
	
	//Procedura per l'avvio del comando asincrono di comunicazione
	public boolean StartCommunication(String _Command, int _Interval)
	{
		boolean b = false;
		
		try {
			// A Tx thread already running is stopped first, so only one sends.
			StopCommunication();
			//Recupero comando e intervallo di attesa dal comando
			CommunicationCommand  = _Command.getBytes();
			// The value is in milliseconds and is used as the pause after each send that was
			// answered in time. A negative value makes Thread.sleep throw, which ends the Tx
			// thread silently.
			CommunicationInterval = _Interval;
			
			//Verifica l'attesa della risposta da parte del device
	    	WaitAnswer = false;
	    	LateAnswer = false;
	    	
	    	//Avvio il thread
	    	AbortTxThread = false;
			TxThread =  null;
			TxThread = new Thread(new cTxThread());
			TxThread.start();    
			
			b = true; 
		} catch(Exception e) { 
			e.printStackTrace();	
		}
	        
		return b;
	}    
	
	
	//Procedura per lo stop comando asincrono di comunicazione
	public boolean StopCommunication()
	{
		boolean b = true;
		
		try {
			//Comando di stop
			if (TxThread != null)
			{
				// Waits with no time limit. The Tx thread sees the flag only after its current
				// sleep, up to CommunicationInterval ms.
				AbortTxThread = true;
				//Attendo fino a quando il thread di scrittura non sarà terminato
				do 
				{
					Thread.sleep(10);
				} while (TxThread.isAlive());
			    TxThread = null; 
				}
	        } catch(Exception e) {  
				e.printStackTrace();
				b = false;	
			}
	        
			return b;
	    }    
	
	
	//Procedura per l'aggiunta di un comando alla lista per la comunicazione
	public void AddQueueCommand(String sToSend)
	{
		// Queued commands take priority over the repeated CommunicationCommand, one per Tx cycle,
		// oldest first.
		queue.add(sToSend);
	}
	
	
//########################################### Classi e Thread ####################################################################
	
	
	//Classe per la gestione del thread di ricezione dati
	private class cRxThread implements Runnable 
	{     		
		@Override
		public void run() {
			try {        		    		
				do
				{
					//Se il socket è ancora aperto
					if (IsOpen())
					{	            		
						//Se il buffer complessivo è pieno senza terminatore scarto i dati accumulati
						if (RxCount >= RxBuffer.length)
						{
							// When 1024 bytes build up without a complete frame, they are all
							// discarded and reception starts again at offset 0.
							RxCount = 0;
						}
						
						// The read is capped to the free room so the copy below never goes past
						// RxBuffer. A return of -1 at end of stream fails the > 0 test and is
						// treated like no data.
						TempRxCount = in.read(TempRxBuffer,0,Math.min(TempRxBuffer.length, RxBuffer.length - RxCount));
								            		
						//Controllo se sono stati ricevuti dati
						if (TempRxCount > 0)
						{
							//Aggiungo i caratteri ricevuti al buffer di ricezione finale
							for (int i = RxCount; i < (RxCount + TempRxCount); i++)
							{
								RxBuffer[i] = TempRxBuffer[i - RxCount];
							}
							
							//Incremento il numero di caratteri totali ricevuti
							RxCount = RxCount + TempRxCount;
							//Verifico se sono state ricevute intere trame per segnalarle all'activity
							for (int i = 0; i < RxCount; i++)
							{
								//Il byte attuale contiene il carattere di terminazione
								if (RxBuffer[i] == CommandTerminator[0])
								{
									//Controllo che esistano abbastanza caratteri terminatori
									if (CommandTerminator.length + i <= RxCount)
									{
										//Se trovo tutti i termimatori
										boolean FoundTerminator = true;
										//Controllo i byte terminatori
										for (int j = 1; j < CommandTerminator.length; j++)
										{
											//Se non sono uguali
											if (RxBuffer[i + j] != CommandTerminator[j])
											{
												FoundTerminator = false;
												break;
											}
										}
										
										//Se ho trovato i terminator
										if (FoundTerminator)
										{
											// The frame is bytes 0..i-1, without the terminator. A
											// terminator at i = 0 gives an empty frame that is
											// still reported.
											byte[] bAnswer = new byte[i];
											for (int j = 0; j < bAnswer.length; j++)
											{
												bAnswer[j] = RxBuffer[j];
											}
											
											//Sposto in testa al buffer i byte che seguono il terminatore
											for (int j = 0; j < RxCount - (CommandTerminator.length + i); j++)
											{
												// For example, with "12.5\r\nAB", RxCount 8 and CRLF
												// at i = 4, the frame is "12.5". "AB" moves to the
												// front, and RxCount becomes 8 - (2 + 4) = 2.
												RxBuffer[j] = RxBuffer[i + j + CommandTerminator.length];
											}
											
											RxCount = RxCount - (CommandTerminator.length + i);
											//invio l'array contenente la singola determinazione inviandola all'Activity
											// -1, so that after the loop's i++ the search starts again at 0.
											i = -1;
											//Non attendo più la risposta
											WaitAnswer = false;
											//Scateno l'evento di ricezione dei dati
											OnReceivedData(bAnswer, new String(bAnswer), LastSentCommand);
										}
									}
								}
							}
						}
					}
					
					// The 20 ms pause applies even right after data, so framing runs at most about
					// 50 times a second.
					Thread.sleep(20);
				} while (!AbortRxThread);
			} catch (Exception e) {  
				e.printStackTrace();
			}
		}
	}
	
	//Classe per la gestione del thread di timeout della comunicazione
	private class cTimeoutThread implements Runnable 
	{     		
		@Override
		public void run() {
			try {
				do
				{
					if (WaitAnswer)
					{
						// The counter goes 0→31 over 31 ticks, and the 32nd tick closes. That is
						// about 3.2 s without a reply after a send.
						if (RxEmptyCount > 30)
						{
							//Chiudo la connessione
							Close();
							//Scateno l'evento di disconnissione
							OnGotDisconnection();
						}
						else
						{
							RxEmptyCount = RxEmptyCount + 1;
						}
					}
					
					Thread.sleep(100);
				} while (!AbortTimeoutThread);
			} catch (Exception e) {  
				e.printStackTrace();	
			}
		}
	}
	
	//Thread di trasmissione del comando di conversione
	private class cTxThread implements Runnable 
	{     		
		@Override
		public void run() {
			try {
				do
				{
					// While the previous command is unanswered, nothing is sent and the thread
					// checks every 20 ms. The next command goes out as soon as a frame clears
					// WaitAnswer.
					if (WaitAnswer)
					{
						LateAnswer = true;
					}
					else
					{
						LateAnswer = false;
						//Se esiste la lista di comandi da inviare
						if (queue.size() > 0)
						{
							// The head is sent before it is removed, so the next cycle sends the
							// next entry.
							Send(queue.get(0));
							queue.remove(0);	
						} 
						else
						{
							// With the default empty CommunicationCommand, only the terminator is
							// sent.
							Send(CommunicationCommand);
						}		
					}
					
					if (LateAnswer)
					{
						Thread.sleep(20);
					}
					else
					{
						Thread.sleep(CommunicationInterval);
					}                  
				} while (!AbortTxThread);
			} catch (Exception e) {  
				e.printStackTrace();
			}
		}
    }	
}
