/*
 * Drives MainActivity under Robolectric against the test scale polled over loopback TCP, checking
 * the live weight display, saving and deleting axles, the tare dialog, closing a vehicle with or
 * without plate and photo, printing over a played Bluetooth socket, the menu and the banner. The
 * helpers start a connected screen, save an axle at a given weight, answer the latest alert dialog
 * and collect what was printed. Each check waits by running the main looper until the screen shows
 * the expected state, because readings arrive on the app's receive thread. Preferences are written
 * before a screen starts, since it reads them on start.
 */
package com.melsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivityTest extends AppTestBase {

	/**
	 * Android hands a camera's file:// output to the media scanner when the app targets under 30,
	 * and the camera writes where the scanner's answer points: here the file itself.
	 */
	@Implements(MediaStore.class)
	public static class MediaScanner extends ShadowMediaStore {
		/**
		 * Returns the file's own URI, so the camera intent's output points at a real file the test
		 * can then write.
		 */
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) { return Uri.fromFile(file); }
	}

	/**
	 * The app's settings; tests write keys such as TargetValue, AskPlate, SaveTare, UsePrinter and
	 * PrinterAddress here before starting the screen, and read TareValue back.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Dini_MelsaRen_Settings", Context.MODE_PRIVATE);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Starts the main screen on the saved stand-in and waits for its first weight. */
	private MainActivity connected() {
		// The frame is set before the scale is saved so that the first reading is known; 1234.5
		// comes back unchanged as the label text.
		scale.set("ST", "1234.5", "kg");
		saveScale();
		MainActivity _main = start(MainActivity.class);
		// Waiting for the first weight rather than for the connected state proves that both the
		// poll loop and the display run.
		waitFor(() -> text(_main, R.id.lblWeight).equals("1234.5"));
		return _main;
	}

	/**
	 * Sets a stable reading, presses save and waits until the axle panel holds rows children, the
	 * count expected once this axle is stored.
	 */
	private void saveAxle(MainActivity main, String weight, int rows) {
		scale.set("ST", weight, "kg");
		main.findViewById(R.id.btnSaveWeight).performClick();
		waitFor(() -> ((LinearLayout) main.findViewById(R.id.pnlAxles)).getChildCount() == rows);
	}

	/** Answers the latest alert dialog: its text field (if given) and then a button. */
	private static void answer(String input, int button) {
		AlertDialog _dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getView gives the custom view set on the dialog, here its text field; a null input
		// leaves dialogs without one untouched.
		if (input != null) ((EditText) shadowOf(_dialog).getView()).setText(input);
		_dialog.getButton(button).performClick();
		// Runs the main-thread work the button queued, so labels and preferences are updated
		// before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the app printed on its next Bluetooth connection (a printer with paper), once its printing dialog has closed. */
	private static String printed() throws Exception {
		PlayedSocket _socket = nextSocket();
		// A zero status byte lets the print go ahead; the print test shows that a 12 here ends in
		// the no-paper toast instead.
		_socket.getInputStreamFeeder().write(0);
		Dialog _printing = ShadowDialog.getLatestDialog();
		// Reading only after the printing dialog closes means written sees the whole job, then
		// stops after half a second of quiet.
		waitFor(() -> !_printing.isShowing());
		return written(_socket);
	}

	@Test
	public void startMakesFoldersLoadsPendingAxlesAndConnects() {
		saveScale();
		// A database left by an older version: Weights without Alibi, no Vehicles table.
		File _path = RuntimeEnvironment.getApplication().getDatabasePath("Dini_MelsaRen");
		_path.getParentFile().mkdirs();
		SQLiteDatabase _old = SQLiteDatabase.openOrCreateDatabase(_path, null);
		// A version 1 Weights table without Alibi and with no Vehicles table; the screen has to
		// upgrade it, which the final AddVehicle call confirms.
		_old.execSQL("CREATE TABLE [Weights] (ID integer PRIMARY KEY, ID_Vehicle integer, Net double, Tare double, Gross double, UM text)");
		// ID_Vehicle -1 marks an axle not yet given to a vehicle; getWeights(-1) lists these
		// pending rows, so this one becomes the single axle with gross 700.0.
		_old.execSQL("INSERT INTO [Weights] (ID_Vehicle, Net, Tare, Gross, UM) VALUES (-1, 700, 0, 700, 'kg')");
		_old.setVersion(1);
		_old.close();

		MainActivity _main = start(MainActivity.class);
		TextView _weight = _main.findViewById(R.id.lblWeight);
		waitFor(() -> _weight.getText().toString().equals("1234.5"));

		// The base class deleted the app folder before the test, so these exist only because the
		// screen creates them on start.
		assertTrue(new File(Constant.PHOTOS_EMPTY_FILEPATH).exists());
		assertTrue(new File(Constant.EXPORT_DIRECTORY).isDirectory());
		assertEquals(1, ((LinearLayout) _main.findViewById(R.id.pnlAxles)).getChildCount());
		assertEquals("700.0", ((TextView) _main.findViewById(R.id.lblGross)).getText().toString());
		assertTrue(new DatabaseManager(_main).AddVehicle(new Vehicle()) > 0);
	}

	@Test
	public void startWithoutSavedScaleOpensScaleConfiguration() {
		// The app folder was cleared, so no scale file exists: the screen opens scale
		// configuration and finishes itself.
		MainActivity _main = start(MainActivity.class);
		assertEquals(ScaleConfigurationActivity.class.getName(), shadowOf(_main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(_main.isFinishing());
	}

	@Test
	public void saveAxleStoresStableReadAndRefusesUnstable() {
		saveScale();
		MainActivity _main = start(MainActivity.class);
		TextView _weight = _main.findViewById(R.id.lblWeight);
		LinearLayout _axles = _main.findViewById(R.id.pnlAxles);
		waitFor(() -> _weight.getText().toString().equals("1234.5"));

		// The first press saves the 1234.5 reading, the second saves 2000.5, giving 1234.5 +
		// 2000.5 = 3235.0 gross.
		_main.findViewById(R.id.btnSaveWeight).performClick();
		waitFor(() -> _axles.getChildCount() == 1);
		scale.set("ST", "2000.5", "kg");
		_main.findViewById(R.id.btnSaveWeight).performClick();
		waitFor(() -> _axles.getChildCount() == 2);
		assertEquals("3235.0", ((TextView) _main.findViewById(R.id.lblGross)).getText().toString());
		assertEquals(2, new DatabaseManager(_main).getWeights(-1).length);

		// An unstable reading is refused with a toast and no row is written, so the pending count
		// stays at 2.
		scale.set("US", "2000.5", "kg");
		_main.findViewById(R.id.btnSaveWeight).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(_main.getString(R.string.activity_main_vehicle_dialog_no_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(2, new DatabaseManager(_main).getWeights(-1).length);
	}

	@Test
	public void liveWeightShowsStatesLightAndDisconnection() {
		// TargetValue 2000 drives the light: 1234.5 lights OK, 2000.25 lights Over, and exactly
		// 2000 lights OK again, so the limit itself counts as OK.
		prefs().edit().putFloat("TargetValue", 2000).commit();
		MainActivity _main = connected();
		View _ok = _main.findViewById(R.id.lblSemaforo_OK), _over = _main.findViewById(R.id.lblSemaforo_Over);
		waitFor(() -> _ok.isEnabled() && !_over.isEnabled());
		assertEquals(View.VISIBLE, _main.findViewById(R.id.pnlSemaforo6).getVisibility());
		assertEquals("kg", text(_main, R.id.lblUM));

		scale.set("US", "2000.25", "lb");
		// Value, unit and stability mark all follow each frame: lb becomes the unit label and the
		// unstable state shows as a tilde.
		waitFor(() -> text(_main, R.id.lblWeight).equals("2000.25") && text(_main, R.id.lblStability).equals("~")
				&& text(_main, R.id.lblUM).equals("lb") && !_ok.isEnabled() && _over.isEnabled());
		scale.set("ST", "2000", "kg");
		// A stable frame clears the stability mark to an empty string.
		waitFor(() -> text(_main, R.id.lblWeight).equals("2000") && text(_main, R.id.lblStability).isEmpty()
				&& _ok.isEnabled() && !_over.isEnabled());
		// Each of these states shows a word in place of the weight and lights Over, even though
		// the value sent is 0.
		String[][] _states = { { "TL", "-TILT-" }, { "OL", "-OVER-" }, { "UL", "-UNDER-" } };
		for (String[] _state : _states) {
			scale.set(_state[0], "0", "kg");
			waitFor(() -> text(_main, R.id.lblWeight).equals(_state[1]) && !_ok.isEnabled() && _over.isEnabled());
		}

		// A scale that stops answering trips the communication timeout, after which the screen
		// shows dashes and clears the unit.
		scale.setSilent(true);
		waitFor(() -> text(_main, R.id.lblWeight).equals("-------") && text(_main, R.id.lblUM).isEmpty());
	}

	@Test
	public void tareDialogSetsTareAndBlankKeepsIt() {
		MainActivity _main = connected();
		saveAxle(_main, "1234.5", 1);

		_main.findViewById(R.id.btnTare).performClick();
		// A tare of 500 on 1234.5 gives a net of 734.5, and the value is kept in the TareValue
		// preference.
		answer("500", AlertDialog.BUTTON_POSITIVE);
		assertEquals("500.0", text(_main, R.id.lblTare));
		assertEquals("734.5", text(_main, R.id.lblNet));
		assertEquals(500f, prefs().getFloat("TareValue", 0), 0);

		// The tare counts once for the vehicle: a second axle adds its gross (tare + net).
		saveAxle(_main, "1000.0", 2);
		// Gross 2734.5 and net 2234.5 differ by the single 500 tare, although there are now two
		// axles.
		assertEquals("2734.5", text(_main, R.id.lblGross));
		assertEquals("2234.5", text(_main, R.id.lblNet));

		_main.findViewById(R.id.btnTare).performClick();
		// Whitespace alone is not taken as a tare, so both the label and the stored value stay at
		// 500.
		answer("  ", AlertDialog.BUTTON_POSITIVE);
		assertEquals("500.0", text(_main, R.id.lblTare));
		assertEquals(500f, prefs().getFloat("TareValue", 0), 0);

		_main.findViewById(R.id.btnTare).performClick();
		answer("-", AlertDialog.BUTTON_POSITIVE); // a sign alone is no number either
		assertEquals("500.0", text(_main, R.id.lblTare));
	}

	/** Whether a thread waits in a loop of the main screen's own, such as one waiting for the axles to go. */
	private static boolean mainScreenThreadRuns() {
		// For each thread only the first frame outside java. and jdk. is looked at: the thread
		// counts if that frame belongs to a class nested in MainActivity, otherwise the scan goes
		// on to the next thread.
		for (StackTraceElement[] _stack : Thread.getAllStackTraces().values())
			for (StackTraceElement _frame : _stack)
				if (!_frame.getClassName().startsWith("java.") && !_frame.getClassName().startsWith("jdk.")) {
					if (_frame.getClassName().startsWith(MainActivity.class.getName() + "$")) return true;
					break;
				}
		return false;
	}

	@Test
	public void deleteRemovesLastAxleOrAll() {
		MainActivity _main = connected();
		LinearLayout _axles = _main.findViewById(R.id.pnlAxles);
		DatabaseManager _db = new DatabaseManager(_main);
		saveAxle(_main, "1234.5", 1);
		saveAxle(_main, "2000.0", 2);

		_main.findViewById(R.id.btnDeleteWeight).performClick();
		// The neutral button removes only the last axle, leaving the 1234.5 row as the one pending
		// axle and as the gross.
		answer(null, AlertDialog.BUTTON_NEUTRAL);
		waitFor(() -> _axles.getChildCount() == 1);
		assertEquals(1234.5, _db.getWeights(-1)[0].getNet(), 0);
		assertEquals(1, _db.getWeights(-1).length);
		assertEquals("1234.5", text(_main, R.id.lblGross));
		// Deleting one axle must leave no thread of the screen still waiting in one of its loops.
		assertFalse(mainScreenThreadRuns());

		saveAxle(_main, "3000.0", 2);
		_main.findViewById(R.id.btnDeleteWeight).performClick();
		// The positive button deletes every pending axle; getWeights then returns null rather than
		// an empty array, and the gross shows 0.0.
		answer(null, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> _axles.getChildCount() == 0);
		assertNull(_db.getWeights(-1));
		assertEquals("0.0", text(_main, R.id.lblGross));
	}

	@Test
	@Config(shadows = MediaScanner.class)
	public void closeVehicleAsksPlateTakesPhotoAndKeepsTare() throws Exception {
		// Tare 300 comes from preferences; with SaveTare left unset, the screen still shows it
		// after the vehicle closes.
		prefs().edit().putFloat("TareValue", 300).commit();
		MainActivity _main = connected();
		saveAxle(_main, "1234.5", 1);
		saveAxle(_main, "2000.0", 2);

		_main.findViewById(R.id.btnCloseVehicle).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog _dialog = ShadowDialog.getLatestDialog();
		_dialog.findViewById(R.id.btnCamera_new_Vehicle).performClick();
		// The camera button starts an image capture; the test writes an 8 by 8 PNG at its output
		// path, as a camera would.
		Intent _camera = shadowOf(_main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, _camera.getAction());
		Uri _photo = _camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream _out = new FileOutputStream(_photo.getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, _out);
		}
		((EditText) _dialog.findViewById(R.id.txtTarga_new_Vehicle)).setText(" AB123CD ");
		// The plate is typed with surrounding spaces and stored trimmed; the vehicle is then found
		// by searching AB123, only part of the plate.
		_dialog.findViewById(R.id.btnSave_dialog).performClick();
		waitFor(() -> ((LinearLayout) _main.findViewById(R.id.pnlAxles)).getChildCount() == 0 && !_dialog.isShowing());

		DatabaseManager _db = new DatabaseManager(_main);
		Vehicle[] _vehicles = _db.getVehicles("AB123");
		assertEquals(1, _vehicles.length);
		assertEquals("AB123CD", _vehicles[0].getTarga());
		assertEquals(300f, _vehicles[0].getTare(), 0);
		// Closing moves both pending axles to the vehicle's ID, so none are left at -1.
		assertEquals(2, _db.getWeights(_vehicles[0].getID()).length);
		assertNull(_db.getWeights(-1));
		// The photo is kept as a PNG named after the vehicle ID, and the temporary photo file no
		// longer exists.
		assertTrue(new File(Constant.PHOTOS_DIRECTORY, _vehicles[0].getID() + ".png").exists());
		assertFalse(new File(Constant.PHOTOS_TEMPORARY_FILEPATH).exists());
		assertEquals("300.0", text(_main, R.id.lblTare));
		assertEquals(_main.getString(R.string.activity_main_vehicle_dialog_saved) + ": AB123CD", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closeVehicleWithoutPlateSavesPrintsAndResetsTare() throws Exception {
		// AskPlate false closes the vehicle without the plate dialog and saves an empty plate;
		// SaveTare false resets the tare to 0.0 afterwards; the printer settings make closing
		// print a ticket.
		prefs().edit().putBoolean("AskPlate", false).putBoolean("SaveTare", false)
				.putBoolean("UsePrinter", true).putString("PrinterAddress", "00:11:22:33:44:55").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity _main = connected();
		saveAxle(_main, "1234.5", 1);
		_main.findViewById(R.id.btnTare).performClick();
		answer("200", AlertDialog.BUTTON_POSITIVE);
		// A photo left from an earlier vehicle is not given to this one.
		new FileOutputStream(Constant.PHOTOS_TEMPORARY_FILEPATH).close();

		_main.findViewById(R.id.btnCloseVehicle).performClick();
		waitFor(() -> ((LinearLayout) _main.findViewById(R.id.pnlAxles)).getChildCount() == 0);
		Vehicle[] _vehicles = new DatabaseManager(_main).getVehicles("");
		assertEquals(1, _vehicles.length);
		assertEquals("", _vehicles[0].getTarga());
		assertEquals(200f, _vehicles[0].getTare(), 0);
		assertFalse(new File(Constant.PHOTOS_DIRECTORY, _vehicles[0].getID() + ".png").exists());
		assertEquals("0.0", text(_main, R.id.lblTare));
		String _printed = printed();
		// The ticket shows the axle and the 200 tare in fixed-width columns, each value followed
		// by the unit.
		assertTrue(_printed, _printed.contains("AXLE  1       1234.5kg"));
		assertTrue(_printed, _printed.contains("TARE           200.0kg"));
	}

	@Test
	public void printSendsPendingAxlesAndReportsFaults() throws Exception {
		prefs().edit().putBoolean("UsePrinter", true).putString("PrinterAddress", "00:11:22:33:44:55").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity _main = connected();
		saveAxle(_main, "1234.5", 1);
		saveAxle(_main, "2000.0", 2);
		View _print = _main.findViewById(R.id.btnPrint);
		assertTrue(_print.isEnabled());

		_print.performClick();
		String _printed = printed();
		// A good print begins with the same two bytes that are written alone in the no-paper case;
		// each ticket line ends with two spaces and a carriage return.
		assertTrue(_printed, _printed.startsWith("\u001bv"));
		assertTrue(_printed, _printed.contains("AXLE  1       1234.5kg  \r"));
		assertTrue(_printed, _printed.contains("AXLE  2       2000.0kg  \r"));
		assertTrue(_printed, _printed.contains("GROSS         3234.5kg  \r"));

		_print.performClick();
		PlayedSocket _socket = nextSocket();
		// A status byte of 12 leads to the no-paper toast, and nothing after the first command is
		// written.
		_socket.getInputStreamFeeder().write(12);
		waitFor(() -> _main.getString(R.string.printer_no_paper).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("\u001bv", written(_socket));

		_print.performClick();
		_socket = nextSocket();
		_socket.getInputStreamFeeder().write(0);
		// Closing the sink that receives the app's output ends in the printer error toast.
		_socket.getOutputStreamSink().close();
		waitFor(() -> _main.getString(R.string.printer_error).equals(ShadowToast.getTextOfLatestToast()));

		_print.performClick(); // a printer that does not answer
		// The socket connects but no status byte is ever fed.
		nextSocket();
		waitFor(() -> _main.getString(R.string.printer_no_paper).equals(ShadowToast.getTextOfLatestToast()));

		// A printer switched on but never chosen: the screen reloads the settings when it starts.
		prefs().edit().putString("PrinterAddress", "").commit();
		MainActivity _again = connected();
		_again.findViewById(R.id.btnPrint).performClick();
		waitFor(() -> _main.getString(R.string.printer_not_setted).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void menuOpensEachScreenReleasingTheScale() {
		int[] _items = { R.id.menu_action_settings, R.id.menu_action_configure_scale, R.id.menu_action_about };
		Class<?>[] _screens = { SettingsActivity.class, ScaleConfigurationActivity.class, AboutActivity.class };
		for (int i = 0; i < _items.length; i++) {
			MainActivity _main = connected();
			shadowOf(_main).clickMenuItem(_items[i]);
			assertEquals(_screens[i].getName(), shadowOf(_main).getNextStartedActivity().getComponent().getClassName());
			assertTrue(_main.isFinishing());
			// The finished screen has released the scale, so a new frame is never shown and the
			// weight keeps its dashes.
			scale.set("ST", "777.0", "kg");
			idle(1000);
			assertEquals("-------", text(_main, R.id.lblWeight));
		}
	}

	@Test
	public void bannerOpensTheWebsite() {
		MainActivity _main = connected();
		// Tapping the banner opens the product website in a browser, as the about screen does.
		_main.findViewById(R.id.imgBanner_show).performClick();
		Intent _browser = shadowOf(_main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, _browser.getAction());
		assertEquals("http://" + _main.getString(R.string.productor_website), _browser.getDataString());
	}
}
