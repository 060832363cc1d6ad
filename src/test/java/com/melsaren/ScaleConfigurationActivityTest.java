/*
 * Drives the scale configuration screen under Robolectric against ScaleStandIn scale simulators,
 * which answer TCP, probe and Bluetooth traffic with a chosen model string. The helpers switch the
 * shadowed radios, fake Bluetooth discovery broadcasts and hand fresh RFCOMM sockets to the app.
 * The basic-tab tests check that each found scale is listed once with its model, that found models
 * are written to the scales cache file, that the checked scale is saved to the scale file, and
 * that model queries run again after a restart or a new search. The advanced-tab test checks that
 * the form survives a save and a reopen. After each test the second simulator is closed and the
 * EthDevice search targets are put back.
 */
package com.melsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbevel.R;
import com.zenvevik.library.ClassScale;
import com.zenvevik.library.ClassScale.eCommunicationType;
import com.zenvevik.library.ClassScale.eTerminators;
import com.zenvevik.library.EthDevice;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import scalestub.ScaleStandIn;

public class ScaleConfigurationActivityTest extends AppTestBase {
	/**
	 * Second scale, used only by the first test to stand on another loopback address; it is closed
	 * after every test.
	 */
	private final ScaleStandIn other = new ScaleStandIn();

	@After
	public void resetSearch() {
		other.close();
		EthDevice.DigiSearchAddress = "224.0.5.128";
		EthDevice.DigiSearchPort = 2362;
		EthDevice.SethDinSearchAddress = "239.255.255.250";
		EthDevice.SethDinSearchPort = 1900;
	}

	/**
	 * Switches both shadowed radios together; tests that want only Bluetooth call this with false
	 * and then re-enable the adapter alone.
	 */
	private static void radios(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
		new File(Constant.SCALES_DIRECTORY).mkdirs(); // as the main screen does at start
	}

	/**
	 * Returns the first attached fragment of the given type, and throws an AssertionError naming
	 * the type so a missing tab fails clearly rather than with a null pointer.
	 */
	private static <T extends Fragment> T tab(Activity activity, Class<T> type) {
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (type.isInstance(f)) return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static View page(Activity activity, Class<? extends Fragment> type) {
		return tab(activity, type).getView();
	}

	/** A bonded Bluetooth scale that the radio reports found, and then the discovery's end. */
	private static BluetoothDevice discover(String address) {
		BluetoothDevice _bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(_bt).setBondState(BluetoothDevice.BOND_BONDED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, _bt));
		// Idling between the two broadcasts lets the screen handle the found device before the
		// discovery end, which is what starts the model queries.
		idle(200);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle(200);
		return _bt;
	}

	/** Robolectric hands out one secure RFCOMM socket per test; a device makes one per connection. */
	private static void newRfcommSocket() {
		// Clearing the shadow's cached static socket makes the next connection get a new one
		// instead of reusing the first, so one device can be queried twice in a test.
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
	}

	/** Answers the app's next Bluetooth connection as a scale of that model. */
	private static void serveModel(String model) throws InterruptedException {
		// The simulator serves on its own thread so the test thread can keep polling the screen;
		// an IOException ends that thread silently once the socket goes away.
		PlayedSocket _socket = nextSocket();
		ScaleStandIn _btScale = new ScaleStandIn();
		_btScale.setModel(model);
		new Thread(() -> { try { _btScale.serve(_socket.getOutputStreamSink(), _socket.getInputStreamFeeder()); } catch (IOException e) { } }).start();
	}

	/**
	 * Reads the whole cache file as UTF-8 and checks for the line as a substring; a missing or
	 * unreadable file yields false, so waitFor keeps polling until it is written.
	 */
	private static boolean cached(String line) {
		try {
			return new String(Files.readAllBytes(new File(Constant.SCALES_CACHE_FILE).toPath()), "UTF-8").contains(line);
		} catch (IOException e) {
			return false;
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Linear search by the description label; null means not listed yet, which the waitFor
	 * conditions rely on.
	 */
	private static View row(ViewGroup rows, String description) {
		for (int i = 0; i < rows.getChildCount(); i++)
			if (text(rows.getChildAt(i), R.id.lblDescription_found_device_fragment).equals(description)) return rows.getChildAt(i);
		return null;
	}

	/**
	 * Starting the main screen and seeing the weight 1234.5 shows the saved configuration lets it
	 * read from the scale.
	 */
	private void mainConnects() {
		TextView _weight = start(MainActivity.class).findViewById(R.id.lblWeight);
		waitFor(() -> _weight.getText().toString().equals("1234.5"));
	}

	@Test
	public void basicTabFindsWifiAndBluetoothScalesAndSavesTheSelectedOne() throws Exception {
		scale.setModel("DIGI SCALE 1.0");
		scale.listenTcp("127.0.0.1", 23);
		scale.listenProbes("127.0.0.1", 2362, "127.0.0.2", 1901);
		other.setModel("SETH SCALE 2.0");
		other.listenTcp("127.0.0.2", 2001);
		// Pointing the search at loopback makes both simulators answer the probes instead of the
		// real network.
		EthDevice.DigiSearchAddress = "127.0.0.1";
		EthDevice.DigiSearchPort = 2362;
		EthDevice.SethDinSearchAddress = "127.0.0.2";
		EthDevice.SethDinSearchPort = 1901;
		radios(true);
		// Bonded but not yet reported; the found broadcasts come after the Ethernet rows appear.
		BluetoothDevice _bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:55:01");
		shadowOf(_bt).setBondState(BluetoothDevice.BOND_BONDED);

		ScaleConfigurationActivity _config = start(ScaleConfigurationActivity.class);
		View _basic = page(_config, ScaleConfigurationActivity.BasicFragment.class);
		ViewGroup _rows = _basic.findViewById(R.id.pnlDevices_scale_configuration);
		waitFor(() -> row(_rows, "127.0.0.1") != null && row(_rows, "127.0.0.2") != null);
		assertEquals("DIGI SCALE 1.0", text(row(_rows, "127.0.0.1"), R.id.lblTitle_found_device_fragment));
		assertEquals("SETH SCALE 2.0", text(row(_rows, "127.0.0.2"), R.id.lblTitle_found_device_fragment));

		for (int i = 0; i < 2; i++) { // found twice, listed once
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, _bt));
			idle(200);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle(200);
		// Queued after the discovery end so the socket is ready for the model query that follows
		// it.
		serveModel("BT SCALE 3.0");
		waitFor(() -> row(_rows, "00:11:22:33:55:01") != null
				&& text(row(_rows, "00:11:22:33:55:01"), R.id.lblTitle_found_device_fragment).equals("BT SCALE 3.0"));
		// Two Ethernet rows plus one Bluetooth row, confirming the duplicate found broadcast added
		// nothing.
		assertEquals(3, _rows.getChildCount());
		waitFor(() -> _basic.findViewById(R.id.prgSearching_scale_configuration).getVisibility() == View.GONE);
		// Cache lines have the form address, " ---> ", model.
		assertTrue(cached("127.0.0.1 ---> DIGI SCALE 1.0") && cached("00:11:22:33:55:01 ---> BT SCALE 3.0"));
		ScalesCacheManager _cache = new ScalesCacheManager();
		_cache.AddScaleToCache("00:11:22:33:55:09", "NEW SCALE 1.0");
		// The count is the found entries plus the one just added, so a second write of any found
		// scale would raise it.
		assertEquals(4, _cache.getScales().length); // each scale once

		View _save = _basic.findViewById(R.id.btnSave_scale_configuration_advanced);
		// Save stays disabled until a row's checkbox is ticked.
		assertFalse(_save.isEnabled());
		((CheckBox) row(_rows, "127.0.0.1").findViewById(R.id.chkSelected_found_device_fragment)).performClick();
		idle(200);
		assertTrue(_save.isEnabled());
		_save.performClick();
		waitFor(() -> _config.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(_config).getNextStartedActivity().getComponent().getClassName());
		// The saved file holds the checked row's transport, address and the TCP port 23 its
		// simulator listens on.
		ClassScale _saved = new ClassScale(Constant.SCALE_FILEPATH);
		assertEquals(eCommunicationType.Ethernet, _saved.getCommunicationType());
		assertEquals("127.0.0.1", _saved.getIPAddress());
		assertEquals(23, _saved.getPortTCP());
		mainConnects();
	}

	@Test
	public void basicTabSearchesAgainAfterTheScreenStopsAndStarts() throws Exception {
		// Only Bluetooth is on, so the list is filled from discovery alone.
		radios(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<ScaleConfigurationActivity> _controller = Robolectric.buildActivity(ScaleConfigurationActivity.class).setup();
		ViewGroup _rows = page(_controller.get(), ScaleConfigurationActivity.BasicFragment.class).findViewById(R.id.pnlDevices_scale_configuration);
		discover("00:11:22:33:55:02");
		serveModel("BT SCALE 3.0");
		waitFor(() -> cached("00:11:22:33:55:02 ---> BT SCALE 3.0"));

		// Deleting the cache and serving a different model afterwards means the final wait can
		// pass only through a model query made after the restart.
		_controller.pause().stop().restart().resume();
		new File(Constant.SCALES_CACHE_FILE).delete();
		newRfcommSocket();
		discover("00:11:22:33:55:02");
		serveModel("BT SCALE 3.1");
		waitFor(() -> row(_rows, "00:11:22:33:55:02") != null && cached("00:11:22:33:55:02 ---> BT SCALE 3.1"));
		// Tears the controller down so its receivers and threads stop before the next test.
		_controller.pause().stop().destroy();
	}

	@Test
	public void newSearchStopsTheModelSearchesOfTheOldListWhichCanRunAgain() throws Exception {
		radios(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ScaleConfigurationActivity _config = start(ScaleConfigurationActivity.class);
		ScaleConfigurationActivity.BasicFragment _basic = tab(_config, ScaleConfigurationActivity.BasicFragment.class);
		discover("00:11:22:33:55:03");
		FoundDeviceFragment _old = _basic.FoundList.get(0);
		nextSocket(); // a scale that does not answer VER
		// The consumed socket never answers, so this model query is still running when the new
		// search begins.
		assertTrue(_old.isSearchingModel());

		_basic.getView().findViewById(R.id.btnSearch_scale_configuration).performClick();
		long _stopBy = System.currentTimeMillis() + 5000; // within its current pass, not after ten
		waitFor(() -> !_old.isSearchingModel());
		assertTrue(System.currentTimeMillis() < _stopBy);
		((Thread) ReflectionHelpers.getField(_old, "_thrModel")).join(5000); // the flag drops just before the thread ends
		// The old device's next query needs its own socket.
		newRfcommSocket();
		_old.StartSearchModel(); // as the end of a later discovery does
		serveModel("BT SCALE 4.0");
		waitFor(() -> cached("00:11:22:33:55:03 ---> BT SCALE 4.0"));
	}

	@Test
	public void advancedTabSavesTheFormAndShowsItAgain() {
		radios(false);
		ScaleConfigurationActivity _config = start(ScaleConfigurationActivity.class);
		View _advanced = page(_config, ScaleConfigurationActivity.AdvancedFragment.class);
		View _save = _advanced.findViewById(R.id.btnSave_scale_configuration_advanced);
		((EditText) _advanced.findViewById(R.id.txtAddressIP_scale_configuration)).setText("127.0.0.1");
		assertFalse(_save.isEnabled()); // no port yet
		((EditText) _advanced.findViewById(R.id.txtPort_scale_configuration)).setText(" " + scalePort + " ");
		((Spinner) _advanced.findViewById(R.id.cmbTerminator_scale_configuration)).setSelection(1);
		((SeekBar) _advanced.findViewById(R.id.trbSpeed_scale_configuration)).setProgress(200);
		// The label joins the speed text, two spaces and the value with "ms", so 200 gives "
		// 200ms".
		assertEquals(_config.getString(R.string.activity_scale_configuration_speed) + "  200ms", text(_advanced, R.id.lblSpeed_scale_configuration));
		_save.performClick();
		waitFor(() -> _config.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(_config).getNextStartedActivity().getComponent().getClassName());

		ClassScale _saved = new ClassScale(Constant.SCALE_FILEPATH);
		assertTrue(_saved.getAdvancedMode());
		assertEquals(eTerminators.Cr, _saved.getTerminatorSuffix());
		assertEquals(200, _saved.getCommunicationSpeed());
		// The scale now ends its lines with a carriage return to match the saved Cr suffix, so the
		// main screen can read the weight.
		scale.setTerminator("\r");
		mainConnects();

		ScaleConfigurationActivity _again = start(ScaleConfigurationActivity.class);
		View _shown = page(_again, ScaleConfigurationActivity.AdvancedFragment.class);
		// A configuration saved in advanced mode reopens on the advanced tab, item 1 in both the
		// pager and the action bar.
		assertEquals(1, ((ViewPager) _again.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(1, _again.getActionBar().getSelectedNavigationIndex());
		assertEquals("127.0.0.1", text(_shown, R.id.txtAddressIP_scale_configuration));
		assertEquals(String.valueOf(scalePort), text(_shown, R.id.txtPort_scale_configuration));
		assertEquals("Cr", ((Spinner) _shown.findViewById(R.id.cmbTerminator_scale_configuration)).getSelectedItem().toString());
		assertEquals(200, ((SeekBar) _shown.findViewById(R.id.trbSpeed_scale_configuration)).getProgress());
	}
}
