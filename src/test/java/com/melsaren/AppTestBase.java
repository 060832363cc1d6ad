package com.melsaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.zenvevik.library.ClassScale;
import com.zenvevik.library.ClassScale.eTerminators;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import scalestub.ScaleStandIn;

/**
 * What the app's tests share: the scale stand-in on loopback with a saved scale pointing at it, a
 * wait that runs the main looper while the app's threads work, and the Bluetooth sockets the app
 * connects (a printer or a scale is played through their streams).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PlayedSocket.class)
public abstract class AppTestBase {
	protected ScaleStandIn scale;
	protected int scalePort;
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	/** Every BluetoothSocket the app connects, in order. */
	@Implements(BluetoothSocket.class)
	public static class PlayedSocket extends ShadowBluetoothSocket {
		static final LinkedBlockingQueue<PlayedSocket> connected = new LinkedBlockingQueue<>();

		@Override
		@Implementation
		protected void connect() throws IOException {
			super.connect();
			connected.add(this);
		}
	}

	@Before
	public void startScale() throws Exception {
		// The app folders are fixed for the whole run: each test starts without them
		File _app = new File(Constant.APP_DIRECTORY);
		if (_app.exists()) try (Stream<Path> _files = Files.walk(_app.toPath())) {
			_files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		PlayedSocket.connected.clear();
		scale = new ScaleStandIn();
		scale.set("ST", "1234.5", "kg");
		scalePort = scale.listenTcp("127.0.0.1", 0);
	}

	@After
	public void stopAll() {
		for (ActivityController<?> c : controllers) {
			try { c.pause().stop().destroy(); } catch (Exception e) { }
		}
		scale.close();
	}

	/** Saves Scale_1.xml pointing at the stand-in, as the configuration screen does. */
	protected void saveScale() {
		new File(Constant.SCALES_DIRECTORY).mkdirs();
		ClassScale _scale = new ClassScale("127.0.0.1", scalePort, eTerminators.CrLf, 100, true);
		_scale.setCommunicationCommand("GTLD000101");
		_scale.SaveScale(new File(Constant.SCALE_FILEPATH));
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, null);
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/** Runs the main looper (its clock too, for animations) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Runs the main looper for a while. */
	protected static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The next Bluetooth socket the app connects. */
	protected static PlayedSocket nextSocket() throws InterruptedException {
		PlayedSocket s = PlayedSocket.connected.poll(15, TimeUnit.SECONDS);
		if (s == null) throw new AssertionError("no Bluetooth connection");
		return s;
	}

	/** Reads what the app wrote to a played socket until it has been quiet for half a second. */
	protected static String written(PlayedSocket socket) throws Exception {
		InputStream in = socket.getOutputStreamSink();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long quiet = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < quiet) {
			if (in.available() > 0) {
				out.write(in.read());
				quiet = System.currentTimeMillis() + 500;
			} else {
				Thread.sleep(10);
			}
		}
		return out.toString("ASCII");
	}
}
