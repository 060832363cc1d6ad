/*
 * Robolectric tests of the vehicle list screen. Each test builds its data directly, with vehicle()
 * through DatabaseManager and photo() as PNG files, then opens VehiclesActivity with a
 * scale_decimals extra. The helpers wrap each UI action (menu item, dialog button, search) with a
 * main-looper idle so that asserts see its effects, and read rows back from pnlVehicles_show by
 * index. The field act holds the activity from the last open(), and list(), shown(), menu() and
 * the share and export helpers all act on it, so open() has to run first.
 */
package com.melsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.melbevel.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

public class VehiclesActivityTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rows are written through this manager before the activity opens, and later asserts read the
	 * database back through it to check deletes.
	 */
	private final DatabaseManager db = new DatabaseManager(app);
	private VehiclesActivity act;

	@Test
	public void showVehiclesToastsWhenNoneElseOpensListWithScaleDecimals() {
		saveScale();
		MainActivity _main = start(MainActivity.class);
		TextView _weight = _main.findViewById(R.id.lblWeight);
		waitFor(() -> _weight.getText().toString().equals("1234.5"));
		_main.findViewById(R.id.btnShowVehicles).performClick();
		// With no vehicle stored, the button only shows a toast and starts no activity.
		assertEquals(app.getString(R.string.activity_main_vehicle_dialog_no_saved), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(_main).getNextStartedActivity());

		LinearLayout _axles = _main.findViewById(R.id.pnlAxles);
		// Saving a weight adds one axle row, and closing the vehicle asks for its plate in a
		// dialog. Saving that dialog is what stores vehicle 1, which the list checks below.
		_main.findViewById(R.id.btnSaveWeight).performClick();
		waitFor(() -> _axles.getChildCount() == 1);
		_main.findViewById(R.id.btnCloseVehicle).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog _plate = ShadowDialog.getLatestDialog();
		((EditText) _plate.findViewById(R.id.txtTarga_new_Vehicle)).setText("AB123CD");
		_plate.findViewById(R.id.btnSave_dialog).performClick();

		_main.findViewById(R.id.btnShowVehicles).performClick();
		Intent _intent = shadowOf(_main).getNextStartedActivity();
		assertEquals(VehiclesActivity.class.getName(), _intent.getComponent().getClassName());
		// The expected 1 matches the single decimal of the 1234.5 reading shown on the main
		// screen.
		assertEquals(1, _intent.getIntExtra("scale_decimals", -1));
		open(_intent);
		assertEquals("1 - AB123CD", text(row(0), R.id.lblVehicleTarga));
		assertEquals("1234.5 kg", text(row(0), R.id.lblGross));
	}

	@Test
	public void listRowsShowTotalsAndPhotoTapSelectsLongPressShowsDetails() throws Exception {
		// The vehicle has a tare of 500 and axles of 3000 and 4500, so the list should show gross
		// 3000 + 4500 = 7500, net 7500 - 500 = 7000, and 2 axles.
		int _a = vehicle("AB123CD", 500, 3000, 4500);
		File _photo = photo(_a, 64);
		vehicle("ZZ999XX", 0, 2000);
		open(1);
		assertEquals(2, list().getChildCount());
		assertEquals(_a + " - AB123CD", text(row(0), R.id.lblVehicleTarga));
		assertEquals("2", text(row(0), R.id.lblAxles));
		assertEquals("7500.0 kg", text(row(0), R.id.lblGross));
		assertEquals("7000.0 kg", text(row(0), R.id.lblNet_uc));
		assertEquals("500.0 kg", text(row(0), R.id.lblTare_uc));
		assertEquals("1", text(row(1), R.id.lblAxles));

		row(0).findViewById(R.id.imgVehicle).performClick();
		// Tapping the photo of a vehicle that has one starts a viewer on the file Uri; a vehicle
		// without a photo starts nothing and shows the ic_action_picture drawable.
		assertEquals(Uri.fromFile(_photo), shadowOf(app).getNextStartedActivity().getData());
		ImageView _none = row(1).findViewById(R.id.imgVehicle);
		_none.performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(R.drawable.ic_action_picture, shadowOf(_none.getDrawable()).getCreatedFromResId());

		// A tap on a row toggles its selection and swaps its background between
		// std_listitem_selected and std_listitem; other rows keep theirs.
		row(1).performClick();
		assertEquals(R.drawable.std_listitem_selected, background(row(1)));
		assertEquals(R.drawable.std_listitem, background(row(0)));
		row(1).performClick();
		assertEquals(R.drawable.std_listitem, background(row(1)));

		// A finger's long press opens the details, and lifting it leaves the selection alone
		View _first = row(0);
		long _t = SystemClock.uptimeMillis();
		// The touch is held past the long-press timeout, with 100 ms to spare, so the long-press
		// callback fires before ACTION_UP arrives.
		_first.dispatchTouchEvent(MotionEvent.obtain(_t, _t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		_first.dispatchTouchEvent(MotionEvent.obtain(_t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The long press leaves row 0 unselected, whereas a tap would have selected it.
		assertEquals(R.drawable.std_listitem, background(_first));
		Dialog _details = ShadowDialog.getLatestDialog();
		assertTrue(_details.isShowing());
		assertEquals(_a + " - AB123CD", shadowOf(_details).getTitle().toString());
		LinearLayout _rows = _details.findViewById(R.id.pnlWeights_dialog);
		// The details hold two children, and the second one carries axle 2 with 4500.0. Its net
		// label reads 7500.0 kg, the sum of the axles, while the list row showed 7000.0 with the
		// tare taken off.
		assertEquals(2, _rows.getChildCount());
		assertEquals("2", text(_rows.getChildAt(1), R.id.lblAxle_uc));
		assertEquals("4500.0", text(_rows.getChildAt(1), R.id.lblName_uc_device));
		assertEquals("7500.0 kg", ((TextView) _details.findViewById(R.id.lblNet_dialog)).getText().toString());
	}

	@Test
	public void searchByPlateFiltersUndoRestoresNoMatchSaysSo() {
		vehicle("AB123CD", 0, 1000);
		vehicle("ZZ999XX", 0, 2000);
		open(0);
		// The padded, lower-case text " ab1 " still matches AB123CD, so the asserts show that the
		// search trims spaces and ignores case.
		search(" ab1 ");
		assertEquals(1, list().getChildCount());
		assertEquals("1 - AB123CD", text(row(0), R.id.lblVehicleTarga));
		// The undo item is visible only while a filter is applied; undoing restores both rows and
		// hides it again.
		assertTrue(shown(R.id.menu_action_search_targa_undo));

		menu(R.id.menu_action_search_targa_undo);
		assertEquals(2, list().getChildCount());
		assertFalse(shown(R.id.menu_action_search_targa_undo));

		search("QQ");
		assertEquals(0, list().getChildCount());
		// An empty result shows the lblNoVehicles label instead of rows.
		assertEquals(View.VISIBLE, act.findViewById(R.id.lblNoVehicles).getVisibility());
	}

	@Test
	public void deleteSelectedThenAllWithWeightsAndPhotos() throws Exception {
		// Vehicle _a has two weights and the others one each, so deleting _a and _c must drop
		// three weights, while _b keeps its single weight.
		int _a = vehicle("AA111AA", 0, 1000, 1100), _b = vehicle("BB222BB", 0, 2000), _c = vehicle("CC333CC", 0, 3000);
		File _pa = photo(_a, 32), _pb = photo(_b, 32), _pc = photo(_c, 32);
		open(0);
		// Rows 0 and 2 (AA111AA and CC333CC) are selected, so the delete menu asks about the
		// selection.
		row(0).performClick();
		row(2).performClick();

		AlertDialog _confirm = confirm(R.string.activity_show_vehicles_delete_dialog);
		// Cancelling deletes nothing: all three vehicles are still in the database.
		click(_confirm, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, db.getVehicles("").length);

		// After the selected vehicles are gone, only their weights and photo files are removed; _b
		// keeps both.
		click(confirm(R.string.activity_show_vehicles_delete_dialog), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list().getChildCount());
		assertEquals(_b + " - BB222BB", text(row(0), R.id.lblVehicleTarga));
		assertEquals(1, db.getVehicles("").length);
		assertNull(db.getWeights(_a));
		assertNull(db.getWeights(_c));
		assertEquals(1, db.getWeights(_b).length);
		assertFalse(_pa.exists() || _pc.exists());
		assertTrue(_pb.exists());

		// With nothing selected, the same menu item asks to delete every vehicle. Confirming
		// empties the table, so getVehicles returns null, and removes the remaining weights and
		// photo.
		click(confirm(R.string.activity_show_vehicles_delete_all_dialog), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, act.findViewById(R.id.lblNoVehicles).getVisibility());
		assertNull(db.getVehicles(""));
		assertNull(db.getWeights(_b));
		assertFalse(_pb.exists());
	}

	@Test
	public void shareAllThenSelectedAsSemicolonText() {
		// TargetValue is the threshold column: 2500 here appears as 2500.0 in each exported row.
		app.getSharedPreferences(Constant.SETTINGS_NAME, Context.MODE_PRIVATE).edit().putFloat("TargetValue", 2500).commit();
		int _a = vehicle("AB123CD", 500, 3000, 4500), _b = vehicle("ZZ999XX", 0, 2000);
		open(1);
		String[] _all = shared();
		assertEquals(3, _all.length);
		assertEquals(String.join(";", app.getString(R.string.export_text_id), app.getString(R.string.export_text_date_time),
				app.getString(R.string.export_text_plate), app.getString(R.string.export_text_UM), app.getString(R.string.export_text_net),
				app.getString(R.string.export_text_gross), app.getString(R.string.export_text_tare),
				app.getString(R.string.export_text_threshold), app.getString(R.string.export_text_axles)), _all[0]);
		// Column order: id; date; plate; unit; net 7000.0 (7500 - 500); gross 7500.0; tare 500.0;
		// threshold 2500.0. Each axle weight then follows, with a ';' after each, so the field
		// count varies with the number of axles.
		assertEquals(_a + ";" + db.getVehicle(_a).getEndDateToLongString() + ";AB123CD;kg;7000.0;7500.0;500.0;2500.0;3000.0;4500.0;", _all[1]);

		// Once row 1 is selected, sharing sends only the header and that vehicle.
		row(1).performClick();
		String[] _selected = shared();
		assertEquals(2, _selected.length);
		assertEquals(_b + ";" + db.getVehicle(_b).getEndDateToLongString() + ";ZZ999XX;kg;2000.0;2000.0;0.0;2500.0;2000.0;", _selected[1]);
	}

	@Test
	public void exportPdfPagePerVehicleWithPhotoOrPlaceholderThenShowOrShare() throws Exception {
		new File(Constant.SCALE_FILEPATH).delete();
		start(MainActivity.class);	// the app's start writes the placeholder photo (no scale: nothing to connect)
		int _a = vehicle("AB123CD", 0, 3000, 4500);
		photo(_a, 64);
		vehicle("ZZ999XX", 0, 2000);
		vehicle("NO000AX", 0);	// no weights: a page without axles
		open(0);

		// The neutral button shows the PDF: an ACTION_VIEW intent of type application/pdf whose
		// data path is the exported file.
		click(exported(), AlertDialog.BUTTON_NEUTRAL);
		Intent _view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, _view.getAction());
		assertEquals("application/pdf", _view.getType());
		PdfReader _pdf = new PdfReader(_view.getData().getPath());
		// Three vehicles give three pages, the vehicle without weights included. Page 1 embeds the
		// 64-pixel-wide photo, and page 2 an image of another width, the placeholder.
		assertEquals(3, _pdf.getNumberOfPages());
		assertEquals(64, imageWidth(_pdf, 1));
		assertFalse(imageWidth(_pdf, 2) == 64);

		// Sharing with row 1 selected writes a separate file, not the one shown before, holding
		// one page. It is sent as the EXTRA_STREAM of an ACTION_SEND wrapped in the started
		// intent.
		row(1).performClick();
		click(exported(), AlertDialog.BUTTON_POSITIVE);
		Intent _send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, _send.getAction());
		Uri _stream = _send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertFalse(_stream.equals(_view.getData()));
		assertEquals(1, new PdfReader(_stream.getPath()).getNumberOfPages());
	}

	@Test
	public void printSelectedVehiclesAndReportNoPaper() throws Exception {
		app.getSharedPreferences(Constant.SETTINGS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("UsePrinter", true).putString("PrinterAddress", "00:11:22:33:44:55").commit();
		// With UsePrinter set, a printer address saved and the adapter enabled, the print item is
		// visible in the menu.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		vehicle("AA111AA", 0, 1000);
		vehicle("BB222BB", 0, 2000);
		vehicle("CC333CC", 0, 3000);
		open(0);
		assertTrue(shown(R.id.menu_action_print));
		row(0).performClick();
		row(2).performClick();

		menu(R.id.menu_action_print);
		// The byte fed into the printer socket's input decides the outcome: after 0 the selected
		// vehicles are printed, while after 12 only the opening sequence is written and a no-paper
		// toast appears.
		PlayedSocket _printer = nextSocket();
		_printer.getInputStreamFeeder().write(0); // paper
		String _printed = written(_printer);
		assertTrue(_printed.startsWith("\u001bv"));
		// Only the selected rows, AA111AA and CC333CC, are printed; BB222BB is left out.
		assertTrue(_printed.contains("AA111AA") && _printed.contains("CC333CC"));
		assertFalse(_printed.contains("BB222BB"));

		menu(R.id.menu_action_print);
		PlayedSocket _socket = nextSocket();
		_socket.getInputStreamFeeder().write(12);
		waitFor(() -> app.getString(R.string.printer_no_paper).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("\u001bv", written(_socket));
	}

	/**
	 * Each axle value becomes one Weight in kg with equal gross and net, linked by the id
	 * AddVehicle returned; with no axle values, the vehicle has no weights.
	 */
	private int vehicle(String plate, float tare, double... axles) {
		Vehicle _v = new Vehicle();
		_v.setTarga(plate);
		_v.setTare(tare);
		int _id = db.AddVehicle(_v);
		for (double _axle : axles) {
			Weight _w = new Weight();
			_w.setGross(_axle); _w.setNet(_axle); _w.setUM("kg"); _w.setID_Vehicle(_id);
			db.AddWeight(_w);
		}
		return _id;
	}

	/**
	 * The file is named <id>.png in PHOTOS_DIRECTORY and is a blank image 48 pixels high. Its
	 * width is chosen by the caller, so the PDF test can tell it from the placeholder by width.
	 */
	private static File photo(int id, int width) throws Exception {
		File _f = new File(Constant.PHOTOS_DIRECTORY, id + ".png");
		_f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB), "png", _f);
		return _f;
	}

	private void open(int decimals) {
		open(new Intent(app, VehiclesActivity.class).putExtra("scale_decimals", decimals));
	}

	private void open(Intent intent) {
		act = start(VehiclesActivity.class, intent);
		// Idling after start lets tasks queued during startup finish before any assert reads the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LinearLayout list() { return act.findViewById(R.id.pnlVehicles_show); }

	private View row(int i) { return list().getChildAt(i); }

	private static String text(View parent, int id) { return ((TextView) parent.findViewById(id)).getText().toString(); }

	private static int background(View row) {
		// Robolectric records the resource a drawable was created from, so the selection state is
		// read as std_listitem or std_listitem_selected.
		return shadowOf(row.findViewById(R.id.pnlVehiclesListitem).getBackground()).getCreatedFromResId();
	}

	/** Whether the menu, as the activity builds and prepares it, shows the item. */
	private boolean shown(int item) {
		// A fresh RoboMenu is created and prepared on each call, so the result reflects the
		// activity's state at that moment.
		RoboMenu _menu = new RoboMenu(act);
		act.onCreateOptionsMenu(_menu);
		act.onPrepareOptionsMenu(_menu);
		return _menu.findItem(item).isVisible();
	}

	private void menu(int id) {
		shadowOf(act).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog dialog, int which) {
		// Idling after the click lets the dialog's handler and any work it posts finish.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void search(String text) {
		menu(R.id.menu_action_search_targa);
		AlertDialog _d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(_d).getView()).setText(text);
		click(_d, AlertDialog.BUTTON_POSITIVE);
	}

	private AlertDialog confirm(int message) {
		menu(R.id.menu_action_delete);
		AlertDialog _d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(message), shadowOf(_d).getMessage().toString());
		return _d;
	}

	private String[] shared() {
		menu(R.id.menu_action_share);
		Intent _chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, _chooser.getAction());
		Intent _send = _chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, _send.getAction());
		// The shared text is split on newlines: element 0 is the header line, and each later
		// element is one vehicle.
		return _send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
	}

	/** Exports from the menu and waits for the dialog offering Show / Share. */
	private AlertDialog exported() {
		menu(R.id.menu_action_export_PDF);
		// ProgressDialog is itself an AlertDialog, so the wait skips it while the export runs and
		// stops at the showing result dialog.
		waitFor(() -> {
			AlertDialog _d = ShadowAlertDialog.getLatestAlertDialog();
			return !(_d instanceof ProgressDialog) && _d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int imageWidth(PdfReader pdf, int page) {
		// Takes the first XObject in the page's resources. getPdfObject resolves its reference so
		// that the Width entry of the image can be read.
		PdfDictionary _images = pdf.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		PdfName _name = _images.getKeys().iterator().next();
		return ((PdfDictionary) PdfReader.getPdfObject(_images.get(_name))).getAsNumber(PdfName.WIDTH).intValue();
	}
}
