/*
 * Tests ClassScale against a ScaleStandIn on loopback: connecting, polling, single commands, the
 * version, reconnecting after Dispose, failures, a silent peer and a saved settings file. The
 * listener attached by scale() puts each state change into states and each received answer, as
 * "sentCommand=text", into frames. Tests therefore wait on these queues with timeouts instead of
 * sleeping. frame() drops answers to other commands until it finds the one it needs.
 */
package com.zenvevik.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvevik.library.ClassScale.IClassScaleListener;
import com.zenvevik.library.ClassScale.eCommunicationState;
import com.zenvevik.library.ClassScale.eTerminators;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scalestub.ScaleStandIn;

@RunWith(RobolectricTestRunner.class)
public class ClassScaleTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final ScaleStandIn standIn = new ScaleStandIn();
	private final BlockingQueue<eCommunicationState> states = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

	private ClassScale scale(ClassScale s) {
		s.setListener(new IClassScaleListener() {
			public void onScaleReceivedData(byte[] b, String text, String sent) { frames.add(sent + "=" + text); }
			public void onConnectionStateChanged(eCommunicationState state) { states.add(state); }
		});
		return s;
	}

	/** Waits for the first frame answering the given command. */
	private String frame(String command) throws InterruptedException {
		// Each poll waits up to 3 seconds, so the method returns null once no answer arrives for 3
		// seconds; poll frames received first are skipped.
		for (String f; (f = frames.poll(3, TimeUnit.SECONDS)) != null; )
			if (f.startsWith(command + "=")) return f.substring(command.length() + 1);
		return null;
	}

	@After
	public void close() { standIn.close(); }

	@Test
	public void connectPollsReadsVersionAndDisconnects() throws Exception {
		// The terminator "\r" matches eTerminators.Cr below. ScaleStandIn only answers once it has
		// read its own terminator.
		standIn.setTerminator("\r");
		standIn.setModel("MODEL X 2.1");
		standIn.set("US", "1234.5", "kg");
		int port = standIn.listenTcp("127.0.0.1", 0);
		// From the reload test, the arguments after the port are the terminator, the communication
		// speed (50) and advanced mode (true).
		ClassScale s = scale(new ClassScale("127.0.0.1", port, eTerminators.Cr, 50, true));

		// Dispose before the first Connect must not keep the scale from connecting.
		s.Dispose();
		s.Connect();
		assertEquals(eCommunicationState.Connected, s.getCommunicationState());
		assertEquals(eCommunicationState.Connected, states.poll(1, TimeUnit.SECONDS));
		// The polled value is right-aligned in eight characters, so "1234.5" arrives as "
		// 1234.5", with state US as set above.
		assertEquals("US,GS,  1234.5,kg", frame("GTLD000101"));

		standIn.set("ST", "800", "kg");
		s.SendCommand("READ");
		assertEquals("ST,GS,     800,kg", frame("READ"));
		// The version is the text that ScaleStandIn sends after "VER,", here the model set above.
		assertEquals("MODEL X 2.1", s.getVersion());

		s.Disconnect();
		assertEquals(eCommunicationState.Disconnected, s.getCommunicationState());
		assertEquals(eCommunicationState.Disconnected, states.poll(1, TimeUnit.SECONDS));

		// Dispose keeps the scale usable: it connects again and still reports to the listener
		s.Dispose();
		s.Connect();
		assertEquals(eCommunicationState.Connected, states.poll(1, TimeUnit.SECONDS));
		s.Disconnect();
	}

	@Test
	public void connectFailureAndSilentScaleEndDisconnected() throws Exception {
		// Binding and then closing the listener yields a port with nothing listening, so Connect
		// fails and reports Disconnected.
		int port = standIn.listenTcp("127.0.0.1", 0);
		standIn.close();
		ClassScale s = scale(new ClassScale("127.0.0.1", port));
		s.Connect();
		assertEquals(eCommunicationState.Disconnected, s.getCommunicationState());
		assertEquals(eCommunicationState.Disconnected, states.poll(1, TimeUnit.SECONDS));

		// A silent ScaleStandIn accepts the connection but never answers, so the scale first
		// reports Connected. It reports Disconnected only after at least 3000 ms without a reply,
		// with an empty version.
		standIn.setSilent(true);
		int silentPort = standIn.listenTcp("127.0.0.1", 0);
		s = scale(new ClassScale("127.0.0.1", silentPort));
		long start = System.currentTimeMillis();
		s.Connect();
		assertEquals(eCommunicationState.Connected, states.poll(1, TimeUnit.SECONDS));
		assertEquals("", s.getVersion());
		assertEquals(eCommunicationState.Disconnected, states.poll(5, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(eCommunicationState.Disconnected, s.getCommunicationState());

		// A link opened again after such a timeout starts afresh and stays open
		TCPCommunication tcp = new TCPCommunication(ClassScale.eCommunicationType.Ethernet, "127.0.0.1", silentPort);
		final CountDownLatch lost = new CountDownLatch(1);
		tcp.setListener(new TCPCommunication.ITCPCommunicationListener() {
			public void onReceivedData(byte[] b, String text, String sent) { }
			public void onGotDisconnection() { lost.countDown(); }
		});
		assertTrue(tcp.Open());
		assertTrue(tcp.Send("READ"));
		assertTrue(lost.await(5, TimeUnit.SECONDS));
		assertTrue(tcp.Open());
		Thread.sleep(500);
		assertTrue(tcp.IsOpen());
		tcp.Close();
	}

	@Test
	public void savedScaleReloadsWhole() throws Exception {
		standIn.setTerminator("\n");
		int port = standIn.listenTcp("127.0.0.1", 0);
		File file = new File(folder.getRoot(), "Scale_1.xml");
		// eTerminators.Lf matches the "\n" set on ScaleStandIn.
		ClassScale s = new ClassScale("127.0.0.1", port, eTerminators.Lf, 300, true);
		s.setDecimals(2);
		s.setUM("lb");
		s.setCommunicationCommand("READ");
		s.SaveScale(file);

		ClassScale r = scale(new ClassScale(file.getAbsolutePath()));
		assertEquals(ClassScale.eCommunicationType.Ethernet, r.getCommunicationType());
		assertEquals("127.0.0.1", r.getIPAddress());
		assertEquals(port, r.getPortTCP());
		// The terminator enum is compared by its name.
		assertEquals("Lf", r.getTerminatorSuffix().toString());
		assertEquals(300, r.getCommunicationSpeed());
		assertTrue(r.getAdvancedMode());
		assertEquals(2, r.getDecimals());
		assertEquals("lb", r.getUM());
		// the saved command and terminator are the ones used on the wire
		r.Connect();
		// The reloaded scale polls with the saved READ command, and ScaleStandIn's default frame
		// pads "0" to eight characters.
		assertEquals("ST,GS,       0,kg", frame("READ"));
		r.Disconnect();

		// A missing file leaves the defaults: 0 decimals, kg and advanced mode off.
		r = new ClassScale(new File(folder.getRoot(), "missing.xml").getAbsolutePath());
		assertEquals(0, r.getDecimals());
		assertEquals("kg", r.getUM());
		assertFalse(r.getAdvancedMode());
	}
}
