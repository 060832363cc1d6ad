package com.melsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startMakesFoldersLoadsPendingAxlesAndConnects() {
		saveScale();
		Weight _pending = new Weight();
		_pending.setNet(700); _pending.setGross(700); _pending.setUM("kg"); _pending.setID_Vehicle(-1);
		new DatabaseManager(RuntimeEnvironment.getApplication()).AddWeight(_pending);

		MainActivity _main = start(MainActivity.class);
		TextView _weight = _main.findViewById(R.id.lblWeight);
		waitFor(() -> _weight.getText().toString().equals("1234.5"));

		assertTrue(new File(Constant.PHOTOS_EMPTY_FILEPATH).exists());
		assertTrue(new File(Constant.EXPORT_DIRECTORY).isDirectory());
		assertEquals(1, ((LinearLayout) _main.findViewById(R.id.pnlAxles)).getChildCount());
		assertEquals("700.0", ((TextView) _main.findViewById(R.id.lblGross)).getText().toString());
	}

	@Test
	public void saveAxleStoresStableReadAndRefusesUnstable() {
		saveScale();
		MainActivity _main = start(MainActivity.class);
		TextView _weight = _main.findViewById(R.id.lblWeight);
		LinearLayout _axles = _main.findViewById(R.id.pnlAxles);
		waitFor(() -> _weight.getText().toString().equals("1234.5"));

		_main.findViewById(R.id.btnSaveWeight).performClick();
		waitFor(() -> _axles.getChildCount() == 1);
		scale.set("ST", "2000.5", "kg");
		_main.findViewById(R.id.btnSaveWeight).performClick();
		waitFor(() -> _axles.getChildCount() == 2);
		assertEquals("3235.0", ((TextView) _main.findViewById(R.id.lblGross)).getText().toString());
		assertEquals(2, new DatabaseManager(_main).getWeights(-1).length);

		scale.set("US", "2000.5", "kg");
		_main.findViewById(R.id.btnSaveWeight).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(_main.getString(R.string.activity_main_vehicle_dialog_no_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(2, new DatabaseManager(_main).getWeights(-1).length);
	}
}
