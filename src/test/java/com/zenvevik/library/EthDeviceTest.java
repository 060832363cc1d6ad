package com.zenvevik.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvevik.library.EthDevice.eDeviceType;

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
		final CountDownLatch completed = new CountDownLatch(2);
		try {
			EthDevice search = new EthDevice();
			search.setListener(new EthDevice.EthDeviceListener() {
				public void onSearchStarted() { }
				public void onFindDevice(String ip, eDeviceType type) { found.put(ip, type); }
				public void onSearchCompleted(int count) { completed.countDown(); }
			});
			search.StartSearch();
			assertTrue(completed.await(5, TimeUnit.SECONDS));
		} finally {
			standIn.close();
		}
		assertEquals(eDeviceType.Digi, found.get("127.0.0.1"));
		assertEquals(eDeviceType.SethDin, found.get("127.0.0.2"));
		assertEquals(2, found.size());
	}
}
