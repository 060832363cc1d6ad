/*
 * Checks that EthDevice's network search finds one scale of each device type. ScaleStandIn answers
 * the UDP probe starting with "DIGI" and the SSDP M-SEARCH on two loopback addresses, and the test
 * points EthDevice's static search fields at them. The search runs until onSearchCompleted has
 * been called twice or 5 seconds pass.
 */
package com.zenvevik.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvevik.library.EthDevice.eDeviceType;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scalestub.ScaleStandIn;

@RunWith(RobolectricTestRunner.class)
public class EthDeviceTest {

	@Test
	public void searchFindsDigiAndSethDinScales() throws Exception {
		ScaleStandIn standIn = new ScaleStandIn();
		standIn.listenProbes("127.0.0.1", 12362, "127.0.0.2", 11900);
		EthDevice.DigiSearchAddress = "127.0.0.1";
		EthDevice.DigiSearchPort = 12362;
		EthDevice.SethDinSearchAddress = "127.0.0.2";
		EthDevice.SethDinSearchPort = 11900;
		final Map<String, eDeviceType> found = new ConcurrentHashMap<>();
		// Two completion calls are counted before the asserts run.
		final CountDownLatch completed = new CountDownLatch(2);
		// Another UPnP device, whose short reply follows the scale's longer one
		final DatagramSocket plainDevice = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0));
		final byte[] shortReply = "HTTP/1.1 200 OK\r\n\r\n".getBytes("US-ASCII");
		try {
			EthDevice search = new EthDevice();
			search.setListener(new EthDevice.EthDeviceListener() {
				public void onSearchStarted() { }
				public void onFindDevice(String ip, eDeviceType type) {
					found.put(ip, type);
					try {
						// Errors while sending are ignored; the short reply only checks that no
						// extra device is added.
						if (type == eDeviceType.SethDin) plainDevice.send(new DatagramPacket(shortReply, shortReply.length, InetAddress.getByName("127.0.0.1"), 1900));
					} catch (Exception e) { }
				}
				public void onSearchCompleted(int count) { completed.countDown(); }
			});
			search.StartSearch();
			assertTrue(completed.await(5, TimeUnit.SECONDS));
		} finally {
			standIn.close();
			plainDevice.close();
		}
		assertEquals(eDeviceType.Digi, found.get("127.0.0.1"));
		assertEquals(eDeviceType.SethDin, found.get("127.0.0.2"));
		// Exactly two entries, so the short reply from the third address added no device.
		assertEquals(2, found.size());
	}
}
