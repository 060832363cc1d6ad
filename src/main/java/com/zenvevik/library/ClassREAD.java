package com.zenvevik.library;

//********************************************************************
//*	Nome di Classe:		ClassREAD
//* Descrizione:   		Risposta al comando READ della bilancia:
//*                     SS,KK,PPPPPPPP,UU
//********************************************************************
public class ClassREAD
{
//################################################## Enumerazioni #################################################################
	
	//Stato del peso
	public enum eWeightState {
		Stable,			//ST stabile
		Unstable,		//US instabile
		Overload,		//OL sovraccarico
		Underload,		//UL sottocarico
		Tilt,			//TL bilancia inclinata
		OutOfRange };	//Risposta non riconosciuta
	
	//Unità di misura
	public enum eUM { kg, g, t, lb };
	
	
	
//################################################ Dichiarazione Variabili ########################################################
	
	//Stato del peso
	protected eWeightState WeightState = eWeightState.OutOfRange;
	//Valore del peso (netto o lordo, come indicato dalla bilancia)
	protected double WeightValue = 0;
	//Numero di decimali (cifre dopo il punto)
	protected int WeightDecimals = 0;
	//Unità di misura
	protected eUM WeightUM = eUM.kg;
	
	
	
//########################################### Funzioni e Procedure Pubbliche ######################################################
	
	//Costruttore: interpreta la risposta (senza terminatore)
	public ClassREAD(String sAnswer)
	{
		Parse(sAnswer);
	}
	
	//Stato del peso (OutOfRange se la risposta non è una trama di peso)
	public eWeightState getWeightState() { return WeightState; }
	/**
	 * The weight the frame carries. With KK = GS (no tare on the scale) gross and net coincide, so
	 * the value is returned for both kinds.
	 */
	public double getNet() { return WeightValue; }
	//Unità di misura (kg se la risposta non è una trama di peso)
	public eUM getWeightUM() { return WeightUM; }
	
	
	
//########################################### Funzioni e Procedure Private ########################################################
	
	/**
	 * Reads SS,KK,PPPPPPPP,UU. Any field that does not match (other state or kind, a weight not 8
	 * characters or not a number, an unknown unit, or an answer like ERR04) leaves the defaults:
	 * OutOfRange, 0, 0 decimals, kg.
	 */
	private void Parse(String sAnswer)
	{
		try {
			String[] fields = sAnswer.trim().split(",");
			
			//Stato
			eWeightState state;
			if (fields[0].equals("ST")) state = eWeightState.Stable;
			else if (fields[0].equals("US")) state = eWeightState.Unstable;
			else if (fields[0].equals("OL")) state = eWeightState.Overload;
			else if (fields[0].equals("UL")) state = eWeightState.Underload;
			else if (fields[0].equals("TL")) state = eWeightState.Tilt;
			else return;
			
			//Netto o lordo
			if (fields.length != 4 || !(fields[1].equals("NT") || fields[1].equals("GS")) || fields[2].length() != 8) return;
			
			//Peso: 8 caratteri con segno e punto decimale, spazi di riempimento
			String weight = fields[2].replace(" ", "");
			double value = Double.parseDouble(weight);
			int point = weight.indexOf('.');
			int decimals = (point < 0) ? 0 : weight.length() - point - 1;
			
			//Unità di misura
			eUM um = eUM.valueOf(fields[3]);
			
			WeightState = state;
			WeightValue = value;
			WeightDecimals = decimals;
			WeightUM = um;
		} catch (Exception e) {
			//Trama non valida: resta OutOfRange
		}
	}
}
