/*
 * Exercises the settings screen with a shadowed Bluetooth adapter holding two bonded printers and
 * one bonded headset, built with device classes through reflection. One test writes the form,
 * leaves with back and checks shared preferences and the reopened form. Others check an empty
 * printer list when Bluetooth is unsupported, a search that waits for a slow radio to report on,
 * and a search dialog that lists printers and pairs the tapped one. Broadcasts are sent through
 * the application and followed by an idle so receivers run before each assertion.
 */
package com.melsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.melbevel.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.Set;

public class SettingsActivityTest extends AppTestBase {
	/**
	 * Class-of-device values given to BluetoothClass; the spinner counts show only PRINTER devices
	 * become printer choices, two of the three bonded.
	 */
	private static final int PRINTER = 0x0680, HEADSET = 0x0404;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Kept as a field so a test can add a newly paired device and hand the whole set to the shadow
	 * again.
	 */
	private final Set<BluetoothDevice> bonded = new HashSet<>();

	@Before
	public void radio() {
		shadowOf(adapter).setEnabled(true);
		bonded.add(device("00:11:22:33:44:01", "P1", PRINTER, BluetoothDevice.BOND_BONDED));
		bonded.add(device("00:11:22:33:44:02", "P2", PRINTER, BluetoothDevice.BOND_BONDED));
		bonded.add(device("00:11:22:33:44:03", "H1", HEADSET, BluetoothDevice.BOND_BONDED));
		shadowOf(adapter).setBondedDevices(bonded);
	}

	private BluetoothDevice device(String address, String name, int type, int bond) {
		BluetoothDevice _device = adapter.getRemoteDevice(address);
		shadowOf(_device).setName(name);
		shadowOf(_device).setBondState(bond);
		// The BluetoothClass instance is made through its int constructor by reflection, as the
		// test has no other way to build one from a raw value.
		shadowOf(_device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, type)));
		return _device;
	}

	/**
	 * A null device sends the action without EXTRA_DEVICE, as the discovery start and finish
	 * broadcasts need; the 300 ms idle lets the receiver act first.
	 */
	private static void send(String action, BluetoothDevice device) {
		Intent _intent = new Intent(action);
		if (device != null) _intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(_intent);
		idle(300);
	}

	@Test
	public void settingsAreSavedOnBackAndShownAgain() {
		// The main screen reads the scale's decimals and unit, which Settings shows the target with
		saveScale();
		scale.set("ST", "1234.5", "lb");
		MainActivity _main = start(MainActivity.class);
		// Waiting for "lb" makes sure the unit is known before Settings opens, since the target's
		// unit label comes from it.
		waitFor(() -> ((TextView) _main.findViewById(R.id.lblUM)).getText().toString().equals("lb"));
		SettingsActivity _settings = start(SettingsActivity.class);
		Spinner _printers = _settings.findViewById(R.id.spBluetoothPrinter_settings);
		assertEquals(2, _printers.getAdapter().getCount());
		((EditText) _settings.findViewById(R.id.txtTarget_settings)).setText("1250,5");
		((Switch) _settings.findViewById(R.id.swPrinter_settings)).setChecked(true);
		// The spinner order is not fixed, so P2 is picked by label wherever it sits, giving the
		// saved address ending 02.
		_printers.setSelection(_printers.getAdapter().getItem(0).toString().contains("P2") ? 0 : 1);
		((EditText) _settings.findViewById(R.id.txtPrintHeader_settings)).setText(" Weigh Co ");
		((CheckBox) _settings.findViewById(R.id.chkAskPlate_settings)).setChecked(false);
		((CheckBox) _settings.findViewById(R.id.chkSaveTare_settings)).setChecked(false);

		// Back both saves the form and opens the main screen.
		_settings.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(_settings).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences _saved = _settings.getSharedPreferences(Constant.SETTINGS_NAME, 0);
		ClassSettings _read = new ClassSettings(_saved);
		_read.LoadSettings();
		assertEquals(1250.5f, _read.TargetValue, 0.001);
		assertTrue(_read.usePrinter);
		assertEquals("00:11:22:33:44:02", _read.PrinterAddress);
		// The header " Weigh Co " is stored trimmed.
		assertEquals("Weigh Co", _read.IntestazioneStampa);
		assertFalse(_read.askPlate);
		assertFalse(_read.saveTare);

		SettingsActivity _again = start(SettingsActivity.class);
		Spinner _shown = _again.findViewById(R.id.spBluetoothPrinter_settings);
		assertTrue(_shown.getSelectedItem().toString().contains("00:11:22:33:44:02"));
		assertTrue(((Switch) _again.findViewById(R.id.swPrinter_settings)).isChecked());
		assertEquals("Weigh Co", ((TextView) _again.findViewById(R.id.txtPrintHeader_settings)).getText().toString());
		assertFalse(((CheckBox) _again.findViewById(R.id.chkAskPlate_settings)).isChecked());
		assertEquals("1250.5", ((TextView) _again.findViewById(R.id.txtTarget_settings)).getText().toString());
		// The target unit label shows the unit read by the main screen.
		assertEquals("lb", ((TextView) _again.findViewById(R.id.lblTargetUM_settings)).getText().toString());
		_again.onBackPressed();
		// Opening and leaving again without edits keeps the target at exactly 1250.5.
		_read.LoadSettings();
		assertEquals(1250.5f, _read.TargetValue, 0);

		// Text that is no number saves a target of 0
		SettingsActivity _third = start(SettingsActivity.class);
		((EditText) _third.findViewById(R.id.txtTarget_settings)).setText("abc");
		_third.onBackPressed();
		_read.LoadSettings();
		assertEquals(0f, _read.TargetValue, 0);
	}

	/** A radio that turns on some time after enable(), as a device's does; off, it cannot discover. */
	@Implements(BluetoothAdapter.class)
	public static class SlowRadio extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() { return true; }

		@Implementation
		protected boolean startDiscovery() { return isEnabled() && super.startDiscovery(); }
	}

	@Test
	public void settingsOpenOnADeviceWithoutBluetooth() {
		// With Bluetooth unsupported the screen still opens and lists no printers.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SettingsActivity _settings = start(SettingsActivity.class);
		assertEquals(0, ((Spinner) _settings.findViewById(R.id.spBluetoothPrinter_settings)).getAdapter().getCount());
	}

	@Test
	@Config(shadows = SlowRadio.class)
	public void searchStartsWhenTheRadioItSwitchedOnIsOn() {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		SettingsActivity _settings = start(SettingsActivity.class);
		_settings.findViewById(R.id.btnSearchPrinter_settings).performClick();
		idle(300);
		// The radio is still off, so the search has not started yet.
		assertFalse(adapter.isDiscovering());
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle(300);
		// The state-changed broadcast to on is what lets the screen begin discovery.
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void searchListsPrintersAndPairsTheTappedOne() {
		SettingsActivity _settings = start(SettingsActivity.class);
		// Another app's discovery, before this screen's search dialog was ever opened
		send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		send(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:06", "P6", PRINTER, BluetoothDevice.BOND_NONE));
		send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		_settings.findViewById(R.id.btnSearchPrinter_settings).performClick();
		Dialog _dialog = ShadowDialog.getLatestDialog();
		assertTrue(_dialog.isShowing());
		LinearLayout _rows = _dialog.findViewById(R.id.pnlDevices_bluetooth_dialog);
		View _progress = _dialog.findViewById(R.id.prgSearching_bluetooth_dialog);

		send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		// P6, found in the earlier outside discovery, adds no row.
		assertEquals(2, _rows.getChildCount());
		assertEquals(View.VISIBLE, _progress.getVisibility());
		BluetoothDevice _found = device("00:11:22:33:44:04", "P4", PRINTER, BluetoothDevice.BOND_NONE);
		send(BluetoothDevice.ACTION_FOUND, _found);
		send(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:05", "H5", HEADSET, BluetoothDevice.BOND_NONE));
		send(BluetoothDevice.ACTION_FOUND, adapter.getRemoteDevice("00:11:22:33:44:01"));
		send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals(View.GONE, _progress.getVisibility());
		// Of the three found devices only P4 adds a row: H5 is a headset and P1 is a bonded
		// printer, so P4 comes last at index 2.
		assertEquals(3, _rows.getChildCount());
		UcBluetoothDevice _row = (UcBluetoothDevice) _rows.getChildAt(2);
		assertEquals("P4", ((TextView) _row.findViewById(R.id.lblName_uc_device)).getText().toString());

		// The shadow's createBond now succeeds, so tapping the row bonds the device and closes the
		// dialog.
		shadowOf(_found).setCreatedBond(true);
		_row.performClick();
		assertFalse(_dialog.isShowing());
		assertEquals(BluetoothDevice.BOND_BONDED, _found.getBondState());
		bonded.add(_found);
		shadowOf(adapter).setBondedDevices(bonded);
		// The bond-change broadcast, sent after the bonded set includes P4, makes the spinner
		// reload to three printers with P4 selected.
		send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, _found);
		Spinner _printers = _settings.findViewById(R.id.spBluetoothPrinter_settings);
		assertEquals(3, _printers.getAdapter().getCount());
		assertTrue(_printers.getSelectedItem().toString().contains("00:11:22:33:44:04"));
	}
}
