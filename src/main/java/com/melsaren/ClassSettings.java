/*
 * Holds the app settings as public fields backed by SharedPreferences. The constructor only stores
 * the preferences; the fields keep their initial values until LoadSettings copies the stored ones
 * in. Callers change the fields and then call SaveSettings, which commits them and reloads.
 */
package com.melsaren;

import android.content.SharedPreferences;

public class ClassSettings {
	public static final boolean Multiscale = false;

	private SharedPreferences _settings = null;

	//region "Impostazioni App"

	public float TargetValue = 0;
	public boolean saveTare = true;
	public float TareValue = 0;

	public boolean askPlate = true;

	public boolean usePrinter = false;
	public String PrinterAddress = "";
	public String IntestazioneStampa = String.format("%s", "Acme Weighing srl");

	//endregion

	public ClassSettings(SharedPreferences preferences) {
		_settings = preferences;
    }

	public void LoadSettings(){
		// Each key falls back to the field's initial default; usePrinter and IntestazioneStampa
		// fall back to the field's current value instead.
		TargetValue = _settings.getFloat("TargetValue", 0);
		saveTare = _settings.getBoolean("SaveTare", true);
		TareValue = _settings.getFloat("TareValue", 0);
		askPlate = _settings.getBoolean("AskPlate", true);

		usePrinter = _settings.getBoolean("UsePrinter", usePrinter);
		PrinterAddress = _settings.getString("PrinterAddress", "");

		IntestazioneStampa = _settings.getString("IntestazioneStampa", IntestazioneStampa);
	}

	public void SaveSettings(){
		SharedPreferences.Editor editor = _settings.edit();

		editor.putFloat("TargetValue", TargetValue);
		editor.putBoolean("SaveTare", saveTare);
		editor.putFloat("TareValue", TareValue);
		editor.putBoolean("AskPlate", askPlate);

		editor.putBoolean("UsePrinter", usePrinter);
		editor.putString("PrinterAddress", PrinterAddress);

		editor.putString("IntestazioneStampa", IntestazioneStampa);

		// commit writes synchronously, so the reload below reads back the values just saved.
		editor.commit();
		LoadSettings();
	}
}
