/*
 * Tests that a ReconnectingStateListener on a loopback DOFConnection brings the connection back
 * when its DOFServer returns, retries a failed attempt after a longer delay, disconnects what it
 * holds once removed, ends its thread on cancel, and enforces its delay bounds. Each test starts
 * from the setup's connected pair with the listener attached, and the teardown cancels the
 * listener and then takes both ends down.
 */
package org.calrarex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReconnectingStateListenerTest
{
private final ReconnectingStateListener listener = new ReconnectingStateListener();
private DOFServer server;
private DOFConnection connection;

@Before
public void connect () throws Exception
{
	// Binding port 0 makes the system pick a free loopback port, and closing the probe leaves that
	// port open for the server.
	int port;
	try( ServerSocket probe = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
	{
		port = probe.getLocalPort();
	}
	server = new DOFServer( port );
	server.beginStart( 5000, null, null );
	// beginStart returns before the bind, so the test waits for READY before it connects.
	assertTrue( await( () -> server.getState() == DOFServer.State.READY ) );
	connection = new DOFConnection( InetAddress.getLoopbackAddress().getHostAddress(), port );
	connection.beginConnect( 5000, null, null );
	assertTrue( await( () -> connection.getState().isConnected() ) );
	// A 1000 ms minimum delay sets the timing that failedReconnectIsRetriedWithBackoff relies on.
	// The listener is added after CONNECTED has been reported, so it sees only later changes.
	listener.setMinimumDelay( 1000 );
	connection.addStateListener( listener );
}

@After
public void cancel ()
{
	listener.cancel();
	connection.disconnect();
	server.stop();
}

/**
 * Polls every 20 ms for up to 10 s, then returns one last check, so a condition that turns true at
 * the deadline still passes.
 */
private static boolean await (final BooleanSupplier condition) throws InterruptedException
{
	final long deadline = System.currentTimeMillis() + 10000;
	while( !condition.getAsBoolean() && System.currentTimeMillis() < deadline )
		Thread.sleep( 20 );
	return condition.getAsBoolean();
}

/**
 * Stopping the server closes its accepted sockets, so the connection's reader sees the peer close
 * and reports DISCONNECTED. Waiting for that means the listener has the drop before the test goes
 * on.
 */
private void dropServer () throws InterruptedException
{
	server.stop();
	assertTrue( await( () -> connection.getState() == DOFConnection.State.DISCONNECTED ) );
}

@Test
public void droppedConnectionComesBackWhenItsServerDoes () throws Exception
{
	dropServer();
	server.beginStart( 5000, null, null );
	assertTrue( await( () -> connection.getState().isConnected() ) );
}

@Test
public void failedReconnectIsRetriedWithBackoff () throws Exception
{
	dropServer();
	// The first attempt, 1000 ms after the drop, finds no server; the next one, 2000 ms later, does.
	Thread.sleep( 1500 );
	assertEquals( DOFConnection.State.DISCONNECTED, connection.getState() );
	server.beginStart( 5000, null, null );
	assertTrue( await( () -> connection.getState().isConnected() ) );
}

@Test
public void removingTheListenerDisconnectsWhatItHolds () throws Exception
{
	// A reconnect through the listener makes the connection one it holds.
	droppedConnectionComesBackWhenItsServerDoes();
	connection.removeStateListener( listener );
	assertTrue( await( () -> connection.getState() == DOFConnection.State.DISCONNECTED ) );
	// 1500 ms is past the 1000 ms minimum delay, so a reconnect after removal would show here.
	Thread.sleep( 1500 );
	assertEquals( DOFConnection.State.DISCONNECTED, connection.getState() );
}

@Test
public void cancelEndsTheThread () throws Exception
{
	listener.cancel();
	// The thread ends asynchronously after cancel, so the check polls for any live thread with
	// this name.
	assertTrue( await( () -> Thread.getAllStackTraces().keySet().stream()
		.noneMatch( thread -> thread.getName().equals( "ReconnectingStateListener" ) ) ) );
}

@Test
public void delayRules ()
{
	assertThrows( IllegalArgumentException.class, () -> listener.setMinimumDelay( -1 ) );
	assertThrows( IllegalArgumentException.class, () -> listener.setMaximumDelay( -1 ) );
	// 999 is below the floor, and the test expects it raised to MINIMUM_DELAY rather than
	// rejected, while a maximum of 0 is kept as given.
	listener.setMinimumDelay( 999 );
	assertEquals( ReconnectingStateListener.MINIMUM_DELAY, listener.getMinimumDelay() );
	listener.setMaximumDelay( 0 );
	assertEquals( 0, listener.getMaximumDelay() );
}
} // end ReconnectingStateListenerTest
