// Stand-in for the OAL that the host application supplies: only what the listeners call, plus what
// a host needs to set a connection up. It opens a real TCP connection.
package org.calrarex.oal;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DOFConnection extends StateHolder<DOFConnection.StateListener, DOFConnection.State> {

	public enum State {
		CONNECTED, DISCONNECTED;

		public boolean isConnected() {
			return this == CONNECTED;
		}
	}

	public interface StateListener {
		void stateChanged(DOFConnection connection, State state);

		void removed(DOFConnection connection, DOFException exception);
	}

	public interface ConnectOperationListener {
		void complete(DOFOperation operation, DOFException exception);
	}

	private final InetSocketAddress address;
	private Socket socket;

	public DOFConnection(String host, int port) {
		super(State.DISCONNECTED);
		address = new InetSocketAddress(host, port);
	}

	/**
	 * Opens the connection within timeout milliseconds; one already open reports success.
	 */
	public void beginConnect(int timeout, ConnectOperationListener listener, Object context) {
		DOF.begin("connect " + this, () -> connect(timeout), failure -> {
			if (listener != null)
				listener.complete(new DOFOperation.Connect(this), failure);
		});
	}

	public void beginReconnect(int timeout, ConnectOperationListener listener, Object context) {
		beginConnect(timeout, listener, context);
	}

	public synchronized void disconnect() {
		if (socket != null)
			DOF.close(socket);
		socket = null;
		setState(State.DISCONNECTED);
	}

	private synchronized void connect(int timeout) throws IOException {
		if (socket != null)
			return;
		Socket opened = new Socket();
		try {
			opened.connect(address, timeout);
		} catch (IOException e) {
			DOF.close(opened);
			throw e;
		}
		socket = opened;
		DOF.daemon("read " + this, () -> read(opened)).start();
		setState(State.CONNECTED);
	}

	/**
	 * Reads until the peer closes the socket, then reports the drop unless disconnect came first.
	 */
	private void read(Socket opened) {
		try (InputStream in = opened.getInputStream()) {
			while (in.read() >= 0) {
				// The peer sends nothing that matters here.
			}
		} catch (IOException e) {
			// Closed, by either side.
		}
		synchronized (this) {
			if (socket == opened)
				disconnect();
		}
	}

	@Override
	void stateChanged(StateListener listener, State state) {
		listener.stateChanged(this, state);
	}

	@Override
	void removed(StateListener listener) {
		listener.removed(this, null);
	}

	@Override
	public String toString() {
		return "DOFConnection " + address.getHostString() + ":" + address.getPort();
	}
}
