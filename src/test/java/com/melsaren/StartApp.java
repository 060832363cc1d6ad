/*
 * Runs the launcher activity under Robolectric against a scale served on loopback by ScaleStandIn,
 * then reports what the screen shows. The ScaleStandIn answers weight commands on a free port, and
 * a ClassScale saved to Constant.SCALE_FILEPATH names that port before the activity is built. The
 * main looper is then idled in 50 ms steps for the requested seconds. After that the weight,
 * stability and unit labels are printed and the decor view is drawn into target/screen.png.
 */
package com.melsaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melbevel.R;
import com.zenvevik.library.ClassScale;
import com.zenvevik.library.ClassScale.eTerminators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import scalestub.ScaleStandIn;

/**
 * The app's start in its host (not a test: surefire leaves it out unless named):
 *   mvn -q test -Dtest=StartApp -Dseconds=10
 * The scale stand-in listens on loopback and a saved scale file points at it; Robolectric starts the
 * manifest's launcher activity, runs it for the given seconds, prints the weight display and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void run() throws Exception {
		ScaleStandIn _standIn = new ScaleStandIn();
		// Every GTLD000101 or READ command is then answered with the frame "ST,GS,  1234.5,kg"
		// plus the terminator.
		_standIn.set("ST", "1234.5", "kg");
		// Port 0 lets the system pick a free port; the bound port is returned, and the saved scale
		// must use it.
		int _port = _standIn.listenTcp("127.0.0.1", 0);

		new File(Constant.SCALES_DIRECTORY).mkdirs();
		ClassScale _saved = new ClassScale("127.0.0.1", _port, eTerminators.CrLf, 150, true);
		// GTLD000101 is one of the two commands ScaleStandIn answers with a weight frame, and CrLf
		// matches its default "\r\n" terminator; ScaleStandIn only answers a command once it has
		// read that terminator.
		_saved.setCommunicationCommand("GTLD000101");
		_saved.SaveScale(new File(Constant.SCALE_FILEPATH));

		// The launch intent comes from the package manager, so the activity started is the one the
		// manifest declares as launcher, and its class is loaded by name.
		Intent _launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melbevel");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> _launcher = (Class<? extends Activity>) Class.forName(_launch.getComponent().getClassName());
		Activity _activity = Robolectric.buildActivity(_launcher, _launch).setup().get();

		// The run time comes from the seconds system property and defaults to 10; for example,
		// -Dseconds=3 gives an end time 3000 ms from now.
		long _end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "10"));
		while (System.currentTimeMillis() < _end) {
			Thread.sleep(50);
			// Each idle runs the tasks queued on the main looper since the last step, so work
			// posted from other threads reaches the views while the loop goes on.
			shadowOf(Looper.getMainLooper()).idle();
		}

		TextView _weight = (TextView) _activity.findViewById(R.id.lblWeight);
		TextView _um = (TextView) _activity.findViewById(R.id.lblUM);
		TextView _stability = (TextView) _activity.findViewById(R.id.lblStability);
		System.out.println("Weight display: " + _weight.getText() + _stability.getText() + " " + _um.getText());

		View _root = _activity.getWindow().getDecorView();
		// No real window lays out the decor view, so an exact 480x800 measure and layout give it a
		// size. The bitmap it is drawn into has the same size.
		_root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		_root.layout(0, 0, 480, 800);
		Bitmap _bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		_root.draw(new Canvas(_bitmap));
		try (FileOutputStream _out = new FileOutputStream("target/screen.png")) {
			_bitmap.compress(Bitmap.CompressFormat.PNG, 100, _out);
		}
		System.out.println("Screen: target/screen.png");
		_activity.finish();
		// Closing ScaleStandIn closes its listening socket and any open connection, which ends
		// their daemon threads.
		_standIn.close();
	}
}
