package com.zenvevik.library;

import android.bluetooth.BluetoothDevice;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.EventListener;

//********************************************************************
//*	Nome di Classe:		ClassScale
//* Descrizione:   		Configurazione della bilancia e gestione
//*                     della comunicazione (Ethernet o Bluetooth)
//********************************************************************
public class ClassScale
{
//################################################## Enumerazioni #################################################################
	
	//Tipo di comunicazione
	public enum eCommunicationType {
		Ethernet,		//TCP/IP (Wi-Fi)
		Bluetooth };	//Bluetooth (RFCOMM)
	
	//Stato della comunicazione
	public enum eCommunicationState {
		Connected,		//Connessa
		Disconnected };	//Disconnessa
	
	/**
	 * Command terminators. toString gives the labels of the advanced tab's spinner ("Crlf", "Cr",
	 * "Lf"); name() is what the scale file stores.
	 */
	public enum eTerminators {
		CrLf("Crlf", new byte[] {13,10}),
		Cr("Cr", new byte[] {13}),
		Lf("Lf", new byte[] {10});
		
		private final String Label;
		private final byte[] Bytes;
		
		eTerminators(String _Label, byte[] _Bytes) { Label = _Label; Bytes = _Bytes; }
		
		//Byte del terminatore
		public byte[] getBytes() { return Bytes.clone(); }
		
		@Override
		public String toString() { return Label; }
	}
	
	
	
//################################################ Dichiarazione Variabili ########################################################
	
	//Comando per la richiesta della versione
	private static final String VERSION_COMMAND = "VER";
	
	//Tipo di comunicazione
	private eCommunicationType CommunicationType = eCommunicationType.Ethernet;
	//Indirizzo: IP per Ethernet, MAC per Bluetooth
	private String Address = "";
	//Porta TCP (ignorata per Bluetooth)
	private int PortTCP = 0;
	//Terminatore dei comandi
	private eTerminators TerminatorSuffix = eTerminators.CrLf;
	//Intervallo tra un comando e l'altro (millisecondi)
	private int CommunicationSpeed = 150;
	//Comando ripetuto durante la comunicazione
	private String CommunicationCommand = "GTLD000101";
	//Configurazione da scheda avanzata
	private boolean AdvancedMode = false;
	//Numero di decimali
	private int Decimals = 0;
	//Unità di misura
	private String UM = "kg";
	//File letto dal costruttore: vi si salvano i decimali e l'unità di misura letti dalla bilancia
	private File ScaleFile = null;
	
	//Stato della comunicazione
	private volatile eCommunicationState CommunicationState = eCommunicationState.Disconnected;
	//Comunicazione in corso
	private TCPCommunication tcp = null;
	//Risposta al comando VER (null finché non arriva)
	private volatile String VersionAnswer = null;
	
	
	
//################################################### Eventi ######################################################################
	
	//Eventi di ricezione dati e cambio dello stato di connessione
	public interface IClassScaleListener extends EventListener {
		/**
		 * Called on the receive thread for every frame, terminator excluded. SentCommand is the
		 * command most recently sent when the frame completed.
		 */
		public void onScaleReceivedData(byte[] bRxData, String sRxData, String SentCommand);
		/**
		 * Called on the thread that connects or disconnects, or on the timeout thread when the
		 * scale stops answering.
		 */
		public void onConnectionStateChanged(eCommunicationState State);
	}
	
	//Listener della classe chiamante
	private IClassScaleListener fetchListener = null;
	
	//Funzione utilizzata dalla classe chiamante per indicare la classe a cui associare gli eventi
	public void setListener(IClassScaleListener listener) {
		this.fetchListener = listener;
	}
	
	//Eventi della comunicazione
	private TCPCommunication.ITCPCommunicationListener tcpListener = new TCPCommunication.ITCPCommunicationListener() {
		public void onReceivedData(byte[] bRxData, String sRxData, String SentCommand) {
			//Risposta al comando di versione
			if (VERSION_COMMAND.equals(SentCommand)) {
				VersionAnswer = sRxData.startsWith(VERSION_COMMAND + ",") ? sRxData.substring(VERSION_COMMAND.length() + 1) : "";
			}
			
			if (fetchListener != null) {
				fetchListener.onScaleReceivedData(bRxData, sRxData, SentCommand);
			}
		}
		
		//La bilancia non risponde: TCPCommunication ha già chiuso la connessione
		public void onGotDisconnection() {
			setCommunicationState(eCommunicationState.Disconnected);
		}
	};
	
	
	
//########################################### Funzioni e Procedure Pubbliche ######################################################
	
	/**
	 * Loads the scale saved by SaveScale. A missing or unreadable file leaves the defaults
	 * (Ethernet, 0 decimals, "kg"). A change of decimals or unit is saved back to the file.
	 */
	public ClassScale(String filePath)
	{
		ScaleFile = new File(filePath);
		LoadScale(ScaleFile);
	}
	
	//Bilancia bluetooth trovata nella ricerca
	public ClassScale(BluetoothDevice device)
	{
		CommunicationType = eCommunicationType.Bluetooth;
		Address = device.getAddress();
	}
	
	//Bilancia ethernet trovata nella ricerca
	public ClassScale(String host, int port)
	{
		CommunicationType = eCommunicationType.Ethernet;
		Address = host;
		PortTCP = port;
	}
	
	//Bilancia ethernet configurata dalla scheda avanzata
	public ClassScale(String ip, int port, eTerminators terminator, int speed, boolean advancedMode)
	{
		this(ip, port);
		TerminatorSuffix = terminator;
		CommunicationSpeed = speed;
		AdvancedMode = advancedMode;
	}
	
	//Proprietà
	public eCommunicationState getCommunicationState() { return CommunicationState; }
	public eCommunicationType getCommunicationType() { return CommunicationType; }
	public String getIPAddress() { return Address; }
	public String getBluetoothAddress() { return Address; }
	public int getPortTCP() { return PortTCP; }
	public eTerminators getTerminatorSuffix() { return TerminatorSuffix; }
	public int getCommunicationSpeed() { return CommunicationSpeed; }
	public void setCommunicationCommand(String value) { CommunicationCommand = value; }
	public boolean getAdvancedMode() { return AdvancedMode; }
	public int getDecimals() { return Decimals; }
	public void setDecimals(int value) { if (Decimals != value) { Decimals = value; SaveToFile(); } }
	public String getUM() { return UM; }
	public void setUM(String value) { if (!UM.equals(value)) { UM = value; SaveToFile(); } }
	
	/**
	 * Synchronous: opens the connection, starts polling the communication command at the
	 * communication speed, and tells the listener Connected. On failure the state stays
	 * Disconnected and the listener is told so.
	 */
	public void Connect()
	{
		tcp = new TCPCommunication(CommunicationType, Address, PortTCP);
		tcp.SetCommandTerminator(TerminatorSuffix.getBytes());
		tcp.setListener(tcpListener);
		
		if (tcp.Open())
		{
			setCommunicationState(eCommunicationState.Connected);
			tcp.StartCommunication(CommunicationCommand, CommunicationSpeed);
		}
		else
		{
			tcp = null;
			setCommunicationState(eCommunicationState.Disconnected);
		}
	}
	
	//Ferma la comunicazione, chiude la connessione e lo segnala
	public void Disconnect()
	{
		Release();
		setCommunicationState(eCommunicationState.Disconnected);
	}
	
	/**
	 * Releases the connection without telling the listener. The configuration and the listener are
	 * kept, so Connect can be called again.
	 */
	public void Dispose()
	{
		Release();
		CommunicationState = eCommunicationState.Disconnected;
	}
	
	//Accoda un comando da inviare al prossimo turno (es. READ)
	public void SendCommand(String sCommand)
	{
		if (tcp != null) {
			tcp.AddQueueCommand(sCommand);
		}
	}
	
	/**
	 * Queues VER and waits up to 2 s for its answer. Returns the text after "VER,", or "" when not
	 * connected, without an answer, or with another answer.
	 */
	public String getVersion()
	{
		TCPCommunication _tcp = tcp;
		if (_tcp == null) return "";
		
		VersionAnswer = null;
		_tcp.AddQueueCommand(VERSION_COMMAND);
		
		//Attendo la risposta (2 secondi al massimo)
		try {
			for (int i = 0; i < 200 && VersionAnswer == null; i++) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) { }
		
		String answer = VersionAnswer;
		return (answer != null) ? answer : "";
	}
	
	//Salva la bilancia in un file XML letto dal costruttore ClassScale(String)
	public void SaveScale(File file)
	{
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "Scale");
			WriteTag(xml, "CommunicationType", CommunicationType.name());
			WriteTag(xml, "Address", Address);
			WriteTag(xml, "PortTCP", String.valueOf(PortTCP));
			WriteTag(xml, "TerminatorSuffix", TerminatorSuffix.name());
			WriteTag(xml, "CommunicationSpeed", String.valueOf(CommunicationSpeed));
			WriteTag(xml, "CommunicationCommand", CommunicationCommand);
			WriteTag(xml, "AdvancedMode", String.valueOf(AdvancedMode));
			WriteTag(xml, "Decimals", String.valueOf(Decimals));
			WriteTag(xml, "UM", UM);
			xml.endTag(null, "Scale");
			xml.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { out.close(); } catch (Exception e) { }
		}
	}
	
	
	
//########################################### Funzioni e Procedure Private ########################################################
	
	//Imposta lo stato della comunicazione e lo segnala
	private void setCommunicationState(eCommunicationState State)
	{
		CommunicationState = State;
		if (fetchListener != null) {
			fetchListener.onConnectionStateChanged(State);
		}
	}
	
	//Ferma la comunicazione e chiude la connessione (se già chiusa per timeout non la richiude)
	private void Release()
	{
		TCPCommunication _tcp = tcp;
		tcp = null;
		if (_tcp != null) {
			_tcp.setListener(null);
			_tcp.StopCommunication();
			if (_tcp.IsOpen()) {
				_tcp.Close();
			}
		}
	}
	
	//Salva nel file letto dal costruttore, se c'è
	private void SaveToFile()
	{
		if (ScaleFile != null && ScaleFile.exists()) SaveScale(ScaleFile);
	}
	
	//Scrive un elemento XML
	private void WriteTag(XmlSerializer xml, String Name, String Value) throws Exception
	{
		xml.startTag(null, Name);
		xml.text(Value);
		xml.endTag(null, Name);
	}
	
	//Legge il file XML scritto da SaveScale
	private void LoadScale(File file)
	{
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(in, "UTF-8");
			
			while (xml.next() != XmlPullParser.END_DOCUMENT) {
				if (xml.getEventType() != XmlPullParser.START_TAG) continue;
				
				String name = xml.getName();
				if (name.equals("Scale")) continue;
				
				String value = xml.nextText();
				if (name.equals("CommunicationType")) CommunicationType = eCommunicationType.valueOf(value);
				else if (name.equals("Address")) Address = value;
				else if (name.equals("PortTCP")) PortTCP = Integer.parseInt(value);
				else if (name.equals("TerminatorSuffix")) TerminatorSuffix = eTerminators.valueOf(value);
				else if (name.equals("CommunicationSpeed")) CommunicationSpeed = Integer.parseInt(value);
				else if (name.equals("CommunicationCommand")) CommunicationCommand = value;
				else if (name.equals("AdvancedMode")) AdvancedMode = Boolean.parseBoolean(value);
				else if (name.equals("Decimals")) Decimals = Integer.parseInt(value);
				else if (name.equals("UM")) UM = value;
			}
		} catch (Exception e) {
			//File mancante o non leggibile: restano i valori di default
		} finally {
			try { in.close(); } catch (Exception e) { }
		}
	}
}
