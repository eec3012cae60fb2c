// A host's part, and no more: a server and a connection to it kept up by the two listeners.
// Run after the build:
//   java -cp stubs/target/classes:001_sdk/target/classes:002_sdk/target/classes example/Example.java
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFServer;
import org.calrarex.sdk.ReconnectingStateListener;
import org.calrarex.sdk.RestartingStateListener;

public class Example {

	public static void main(String[] args) throws Exception {
		int port;
		// Port 0 lets the system choose a free loopback port, which the server binds once the
		// probe is closed.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}

		DOFServer server = new DOFServer(port);
		server.beginStart(5000, null, null);
		DOFConnection connection = new DOFConnection(InetAddress.getLoopbackAddress().getHostAddress(), port);
		// Both begin calls return at once, so the example waits for the server before it connects.
		if (!await(() -> server.getState().isStarted()))
			fail("could not start " + server);
		connection.beginConnect(5000, null, null);
		if (!await(() -> connection.getState().isConnected()))
			fail("could not connect " + connection);

		RestartingStateListener restarter = new RestartingStateListener();
		// With a 1000 ms minimum delay, both listeners should act well inside the 15 s wait below.
		restarter.setMinimumDelay(1000);
		server.addStateListener(restarter);
		ReconnectingStateListener reconnector = new ReconnectingStateListener();
		reconnector.setMinimumDelay(1000);
		connection.addStateListener(reconnector);
		print("up", server, connection);

		long stopped = System.currentTimeMillis();
		server.stop();
		System.out.println("stopped the server");
		// The restarter has to bring the server back before the reconnector's attempt can succeed,
		// so the wait covers both.
		if (!await(() -> server.getState().isStarted() && connection.getState().isConnected()))
			fail("not back: " + server.getState() + ", " + connection.getState());
		print("back after " + (System.currentTimeMillis() - stopped) + " ms", server, connection);

		// Both objects are held by their listeners by now, so removing the listeners should take
		// them down.
		connection.removeStateListener(reconnector);
		server.removeStateListener(restarter);
		// The result is printed rather than checked, so the run ends normally either way.
		await(() -> !server.getState().isStarted() && !connection.getState().isConnected());
		print("listeners removed", server, connection);
		reconnector.cancel();
		restarter.cancel();
	}

	/**
	 * Polls every 50 ms and returns false once 15 s have passed. It makes no final check at the
	 * deadline.
	 */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	private static void print(String what, DOFServer server, DOFConnection connection) {
		System.out.println(what + ": server " + server.getState() + ", connection " + connection.getState());
	}

	/**
	 * Exits with status 1, so main never goes on after a failed wait.
	 */
	private static void fail(String why) {
		System.err.println(why);
		System.exit(1);
	}
}
