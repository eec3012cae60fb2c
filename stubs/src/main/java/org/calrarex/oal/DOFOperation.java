// Stand-in for the OAL that the host application supplies: only what the listeners call.
package org.calrarex.oal;

/**
 * The finished operation handed to an operation listener's complete.
 */
public abstract class DOFOperation {

	private DOFOperation() {
	}

	public static final class Connect extends DOFOperation {
		private final DOFConnection connection;

		Connect(DOFConnection connection) {
			this.connection = connection;
		}

		public DOFConnection getConnection() {
			return connection;
		}
	}

	public static final class Start extends DOFOperation {
		private final DOFServer server;

		Start(DOFServer server) {
			this.server = server;
		}

		public DOFServer getServer() {
			return server;
		}
	}
}
