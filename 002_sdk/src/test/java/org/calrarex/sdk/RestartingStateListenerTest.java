/*
 * Tests that a RestartingStateListener on a loopback DOFServer starts the server again after a
 * stop, retries a failed start after a longer delay, stops what it holds once removed, ends its
 * thread on cancel, and enforces its delay bounds. The setup records the port so that one test can
 * occupy it, sets a 1000 ms minimum delay, and adds the listener only after the server is started.
 */
package org.calrarex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.calrarex.oal.DOFServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestartingStateListenerTest {

	private final RestartingStateListener listener = new RestartingStateListener();
	/**
	 * Kept as a field because failedStartIsRetriedWithBackoff binds the same port itself.
	 */
	private int port;
	private DOFServer server;

	@Before
	public void start() throws Exception {
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		server = new DOFServer(port);
		server.beginStart(5000, null, null);
		assertTrue(await(() -> server.getState().isStarted()));
		listener.setMinimumDelay(1000);
		server.addStateListener(listener);
	}

	@After
	public void cancel() {
		listener.cancel();
		server.stop();
	}

	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		return condition.getAsBoolean();
	}

	@Test
	public void stoppedServerIsStartedAgain() throws Exception {
		server.stop();
		assertTrue(await(() -> server.getState().isStarted()));
	}

	@Test
	public void failedStartIsRetriedWithBackoff() throws Exception {
		server.stop();
		// The first attempt, 1000 ms after the stop, finds the port taken; the next one, 2000 ms
		// later, finds it free.
		try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			Thread.sleep(1500);
			assertEquals(DOFServer.State.STOPPED, server.getState());
		}
		// The wait reaches 10 s, which covers the second attempt.
		assertTrue(await(() -> server.getState().isStarted()));
	}

	@Test
	public void removingTheListenerStopsWhatItHolds() throws Exception {
		// A restart through the listener makes the server one it holds.
		stoppedServerIsStartedAgain();
		server.removeStateListener(listener);
		// The listener held the server after restarting it, so removing the listener is expected
		// to stop it.
		assertTrue(await(() -> server.getState() == DOFServer.State.STOPPED));
		// Sleeping past the 1000 ms minimum delay shows that no restart follows the removal.
		Thread.sleep(1500);
		assertEquals(DOFServer.State.STOPPED, server.getState());
	}

	@Test
	public void cancelEndsTheThread() throws Exception {
		listener.cancel();
		assertTrue(await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().equals("RestartingStateListener"))));
	}

	@Test
	public void delayRules() {
		assertThrows(IllegalArgumentException.class, () -> listener.setMinimumDelay(-1));
		assertThrows(IllegalArgumentException.class, () -> listener.setMaximumDelay(-1));
		// 999 is expected to be raised to MINIMUM_DELAY, and a maximum of 0 to be kept as given.
		listener.setMinimumDelay(999);
		assertEquals(RestartingStateListener.MINIMUM_DELAY, listener.getMinimumDelay());
		listener.setMaximumDelay(0);
		assertEquals(0, listener.getMaximumDelay());
	}
}
