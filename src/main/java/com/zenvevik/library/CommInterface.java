package com.zenvevik.library;

import java.io.InputStream;
import java.io.OutputStream;

//********************************************************************
//*	Nome di Classe:		CommInterface
//* Descrizione:   		Interfaccia comune dei canali di comunicazione
//*                     (TCP e Bluetooth) usati da TCPCommunication
//********************************************************************
public interface CommInterface {
	
	//Apertura della connessione (indirizzo IP o MAC e porta)
	public boolean Open(String _Address, int _PortNumber);
	
	//Chiusura della connessione
	public boolean Close();
	
	//Booleano che verifica se la connessione è aperta
	public boolean IsOpen();
	
	//Canale di lettura
	public InputStream GetInputStream();
	
	//Canale di scrittura
	public OutputStream GetOutputStream();
}
