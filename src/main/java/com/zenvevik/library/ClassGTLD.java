package com.zenvevik.library;

//********************************************************************
//*	Nome di Classe:		ClassGTLD
//* Descrizione:   		Risposta al comando GTLD000101 della bilancia
//*                     (stessa trama di READ: SS,KK,PPPPPPPP,UU)
//********************************************************************
public class ClassGTLD extends ClassREAD
{
	//Costruttore: interpreta i byte ricevuti (senza terminatore)
	public ClassGTLD(byte[] bAnswer)
	{
		super(new String(bAnswer));
	}
	
	//Valore del peso
	public double getWeightValue() { return WeightValue; }
	//Numero di decimali
	public int getWeightDecimals() { return WeightDecimals; }
}
