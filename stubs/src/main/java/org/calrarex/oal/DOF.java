// Stand-in for the OAL that the host application supplies: only what the listeners call.
package org.calrarex.oal;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class DOF {

	/**
	 * One event thread delivers every state change and removal, in order, holding no lock of the
	 * stand-in's, and never on the thread of a caller of a begin... method.
	 */
	static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(task -> daemon("DOF events", task));

	private DOF() {
	}

	interface Action {
		void run() throws IOException;
	}

	static Thread daemon(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * Runs an operation on a daemon thread of its own, then hands complete its failure, or null.
	 */
	static void begin(String name, Action action, Consumer<DOFException> complete) {
		daemon(name, () -> {
			DOFException failure = null;
			try {
				action.run();
			} catch (IOException e) {
				failure = new DOFException(e);
			}
			complete.accept(failure);
		}).start();
	}

	static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// Already closed or broken: either way it is gone.
		}
	}

	public static final class Log {

		public enum Level {
			INFO
		}

		private Log() {
		}

		public static boolean isLogInfo() {
			return true;
		}

		public static void message(String source, Level level, String message) {
			System.err.println(level + " [" + source + "] " + message);
		}
	}
}
