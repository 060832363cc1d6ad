/*
 * Checks that the main screen connects to a scale saved as Bluetooth and shows its unstable
 * reading.
 */
package com.melsaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.melbevel.R;
import com.zenvevik.library.ClassScale;

import org.junit.Test;

import java.io.File;

public class BluetoothScaleTest extends AppTestBase {
	@Test
	public void startConnectsToABluetoothScale() throws Exception {
		BluetoothAdapter _adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(_adapter).setEnabled(true);
		new File(Constant.SCALES_DIRECTORY).mkdirs();
		// A scale built from a found device keeps the Bluetooth type and the device address, with
		// the default terminator and command, so the main screen opens an RFCOMM socket instead of
		// TCP.
		new ClassScale(_adapter.getRemoteDevice("00:11:22:33:44:66")).SaveScale(new File(Constant.SCALE_FILEPATH));
		scale.set("US", "-12.50", "kg");

		MainActivity _main = start(MainActivity.class);
		PlayedSocket _socket = nextSocket();
		// The scale is served over the played socket's streams on its own thread, so the test can
		// keep running the main looper meanwhile.
		new Thread(() -> {
			try { scale.serve(_socket.getOutputStreamSink(), _socket.getInputStreamFeeder()); } catch (Exception e) { }
		}).start();
		TextView _weight = _main.findViewById(R.id.lblWeight);
		waitFor(() -> _weight.getText().toString().equals("-12.50"));
		assertEquals("~", ((TextView) _main.findViewById(R.id.lblStability)).getText().toString());
	}
}
