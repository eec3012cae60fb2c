// Stand-in for the OAL that the host application supplies: only what the listeners call, plus what
// a host needs to set a server up. It listens on a real TCP port of the loopback address.
package org.calrarex.oal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class DOFServer extends StateHolder<DOFServer.StateListener, DOFServer.State> {

	public enum State {
		READY, STOPPED;

		public boolean isStarted() {
			return this == READY;
		}
	}

	public interface StateListener {
		void stateChanged(DOFServer server, State state);

		void removed(DOFServer server, DOFException exception);
	}

	public interface StartOperationListener {
		void complete(DOFOperation operation, DOFException exception);
	}

	private final InetSocketAddress address;
	private final List<Socket> accepted = new ArrayList<Socket>();
	private ServerSocket serverSocket;
	private Thread acceptor;

	public DOFServer(int port) {
		super(State.STOPPED);
		address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
	}

	/**
	 * Binds the port and accepts connections; a server already up reports success. A bind on the
	 * loopback address succeeds or fails at once, so the timeout is not needed.
	 */
	public void beginStart(int timeout, StartOperationListener listener, Object context) {
		DOF.begin("start " + this, this::start, failure -> {
			if (listener != null)
				listener.complete(new DOFOperation.Start(this), failure);
		});
	}

	public void beginRestart(int timeout, StartOperationListener listener, Object context) {
		beginStart(timeout, listener, context);
	}

	/**
	 * Closes the port and every accepted connection, so their peers see the drop. The port is free
	 * once it returns: the JDK releases it only when the accept thread has left accept.
	 */
	public void stop() {
		Thread stopped;
		synchronized (this) {
			if (serverSocket != null)
				DOF.close(serverSocket);
			serverSocket = null;
			accepted.forEach(DOF::close);
			accepted.clear();
			stopped = acceptor;
			acceptor = null;
			setState(State.STOPPED);
		}
		try {
			if (stopped != null)
				stopped.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized void start() throws IOException {
		if (serverSocket != null)
			return;
		ServerSocket opened = new ServerSocket();
		try {
			opened.setReuseAddress(true);
			opened.bind(address);
		} catch (IOException e) {
			DOF.close(opened);
			throw e;
		}
		serverSocket = opened;
		acceptor = DOF.daemon("accept " + this, () -> accept(opened));
		acceptor.start();
		setState(State.READY);
	}

	private void accept(ServerSocket opened) {
		try {
			while (true) {
				Socket socket = opened.accept();
				synchronized (this) {
					if (serverSocket != opened) {
						DOF.close(socket);
						return;
					}
					accepted.add(socket);
				}
			}
		} catch (IOException e) {
			// stop closed the server socket.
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
		return "DOFServer " + address.getHostString() + ":" + address.getPort();
	}
}
