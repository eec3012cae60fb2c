package org.calrarex.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFServer;

/**
 * An instance of <code>RestartingStateListener</code> can be added to servers
 * that should be restarted automatically if they fail, i.e. leave 'READY'
 * state. When the server goes from one of the non-'READY' states to 'READY' the
 * pending restart of that server is cancelled. When the server goes from
 * 'READY' state to any other state the listener schedules a start of that
 * server using an exponential backoff algorithm. If no state changes are
 * detected by the listener during the restart attempt then the next start is
 * attempted using the same algorithm. The minimum time used in the algorithm
 * can be set with a call to {@link #setMinimumDelay}. The maximum time that the
 * algorithm will wait before it attempts a restart of the server can be set
 * with a call to {@link #setMaximumDelay}. When this maximum time is exceeded,
 * the maximum time is used between each further restart attempt. By default,
 * this maximum time is set to be equal to 2 minutes. When the minimum time is
 * set to be larger than the maximum, then the minimum time is used between
 * each restart attempt.
 * 
 */
public class RestartingStateListener implements DOFServer.StateListener {

	/**
	 * Floor in milliseconds for the timeout passed to beginStart.
	 */
	private static final int MIN_TIMEOUT = 20000;

	/**
	 * The default amount of time to wait before attempting first restart of a
	 * server
	 */
	public static final int DEFAULT_MINIMUM_DELAY = 5 * 1000;

	/**
	 * The default maximum amount of time between restart attempts on a restart
	 * of a server
	 */
	public static final int DEFAULT_MAXIMUM_DELAY = 2 * 60 * 1000;

	public static final int MINIMUM_DELAY = 1 * 1000;

	private volatile int minimumDelay = DEFAULT_MINIMUM_DELAY;
	private volatile int maximumDelay = DEFAULT_MAXIMUM_DELAY;
	/**
	 * Keyed by due time in milliseconds; the earliest key is the next restart.
	 */
	private final TreeMap<Long, ServerState> restartSchedule;
	private final ArrayList<DOFServer> referencedServers;
	private final ArrayList<DOFServer> pendingServers;
	private final Object listMonitor = new Object();
	private volatile boolean isRunning;
	private final Thread restartThread;

	/**
	 * Create a new <code>RestartingStateListener</code> instance.
	 */
	public RestartingStateListener() {
		restartSchedule = new TreeMap<Long, ServerState>();
		referencedServers = new ArrayList<DOFServer>();
		pendingServers = new ArrayList<DOFServer>();
		isRunning = true;
		restartThread = new RestartingManager();
		restartThread.setName("RestartingStateListener");
		// Daemon, so it never keeps the JVM alive on its own.
		restartThread.setDaemon(true);
		restartThread.start();
	}

	/**
	 * Sets the minimum amount of time in milliseconds that should elapse
	 * between when the state of the server goes from 'READY' and when the first
	 * restart of the server is attempted. All values less than 1000 are changed
	 * to 1000.
	 * 
	 * @param minimumDelay
	 *            The time in milliseconds.
	 */
	public void setMinimumDelay(int minimumDelay) {
		if (minimumDelay < 0)
			throw new IllegalArgumentException("minimumDelay < 0");
		// Negative values are rejected; 0 to 999 are raised to 1000.
		if (minimumDelay < MINIMUM_DELAY) {
			minimumDelay = MINIMUM_DELAY;
		}
		this.minimumDelay = minimumDelay;
	}

	/**
	 * Gets the minimum amount of time in milliseconds that should elapse
	 * between when the state of the server goes from 'READY' and when the first
	 * restart of the server is attempted.
	 * 
	 * @return minimumDelay The time in milliseconds.
	 */
	public int getMinimumDelay() {
		return minimumDelay;
	}

	/**
	 * Sets the largest amount of time that should elapse between an attempt to
	 * restart the server once the algorithm has exceeded it.
	 * 
	 * @param maximumDelay
	 *            The time in milliseconds
	 */
	public void setMaximumDelay(int maximumDelay) {
		if (maximumDelay < 0)
			throw new IllegalArgumentException("maximumDelay < 0");
		this.maximumDelay = maximumDelay;
	}

	/**
	 * Gets the largest amount of time that should elapse between an attempt to
	 * restart the server once the algorithm has exceeded it.
	 * 
	 * @return maximumDelay The time in milliseconds
	 */
	public int getMaximumDelay() {
		return maximumDelay;
	}

	/**
	 * Reports a state change of a server.
	 * 
	 * @param server
	 *            The server reporting the change.
	 * @param state
	 *            The servers new state.
	 */
	@Override
	public void stateChanged(DOFServer server, DOFServer.State state) {
		if (DOF.Log.isLogInfo()) {
			DOF.Log.message("RestartingStateListener", DOF.Log.Level.INFO, "State Changed " + server + " - " + state);
		}
		if (state.isStarted()) {
			synchronized (restartSchedule) {
				for (Iterator<Long> i = restartSchedule.keySet().iterator(); i.hasNext();) {
					Long time = i.next();
					ServerState serverState = restartSchedule.get(time);
					if (serverState.getServer().equals(server)) {
						// Returning right after the removal keeps the iterator from being used
						// again, and skips the beginStart below for a server that had a scheduled
						// restart.
						restartSchedule.remove(time);
						return;
					}
				}
			}
			synchronized(listMonitor) {
				if (!referencedServers.contains(server)) {
					if (!pendingServers.contains(server)) {
						pendingServers.add(server);
					}
					// The cast holds because restartThread is always a RestartingManager.
					server.beginStart(MIN_TIMEOUT, (DOFServer.StartOperationListener) restartThread, null);
				}
			}
		} else {
			synchronized (restartSchedule) {
				// Each non-started report schedules a fresh entry with attempts at 0.
				restartSchedule.put(getNextTime(minimumDelay), new ServerState(server));
				restartSchedule.notify();
			}
		}
	}

	/**
	 * Caller must hold the restartSchedule lock. Keys stay unique by moving forward 1 ms on a
	 * clash: two entries due at the same millisecond get t and t + 1.
	 */
	private long getNextTime(int delay) {
		long time = System.currentTimeMillis() + delay;
		while (restartSchedule.containsKey(time))
			time++;
		return time;
	}

	/**
	 * This method is called if for any reason the server no longer notifies the
	 * listener of its state changes.
	 * 
	 * @param server
	 *            The server that is no longer notifying the listener (passed
	 *            into this method for convenience).
	 * @param cause
	 *            <code>Non-null</code> if this method was called due to an
	 *            error. <code>Null</code> if this method was called because the
	 *            StateListener was explicitly removed by calling
	 *            {@link DOFServer#removeStateListener(DOFServer.StateListener)}
	 *            .
	 */
	@Override
	public void removed(DOFServer server, DOFException cause) {
		if (DOF.Log.isLogInfo()) {
			DOF.Log.message("RestartingStateListener", DOF.Log.Level.INFO, "Listener removed from " + server + " Exception="+cause);
		}
		synchronized (restartSchedule) {
			for (Iterator<Long> i = restartSchedule.keySet().iterator(); i.hasNext();) {
				Long time = i.next();
				ServerState state = restartSchedule.get(time);
				if (state.getServer().equals(server)) {
					restartSchedule.remove(time);
					break;
				}
			}
		}
		boolean stop = false;
		synchronized (listMonitor) {
			pendingServers.remove(server);
			// Only servers this listener has started are stopped; stop() runs outside the lock.
			if (referencedServers.remove(server)) {
				stop = true;
			}
		}
		if (stop)
			server.stop();
	}

	/**
	 * Stop the restarting thread used by this listener.
	 */
	public void cancel() {
		synchronized (restartSchedule) {
			isRunning = false;
			// Wakes the waiting thread so it rechecks isRunning.
			restartSchedule.notifyAll();
		}
	}

	private class RestartingManager extends Thread implements DOFServer.StartOperationListener {

		@Override
		public void run() {
			while (isRunning) {
				synchronized (restartSchedule) {
					if (restartSchedule.size() > 0) {
						long time = restartSchedule.firstKey();
						if (time <= System.currentTimeMillis()) {
							// The entry is rescheduled under a new key before the old one is
							// removed; getNextTime skips keys in use, so the new entry never
							// replaces the one removed here.
							attemptRestart();
							restartSchedule.remove(time);
						} else {
							long waitTime = time - System.currentTimeMillis();
							if (waitTime > 0) {
								try {
									// An interrupt is ignored; the loop rechecks the schedule and
									// isRunning.
									restartSchedule.wait(waitTime);
								} catch (InterruptedException e) {
								}
							}
						}
					}else{
						try{
							restartSchedule.wait();
						}catch(InterruptedException e){
						}
					}
				}
			}
		}

		/**
		 * Caller must hold the restartSchedule lock with at least one entry due.
		 */
		private void attemptRestart() {
			Long firstTime = restartSchedule.firstKey();
			ServerState state = restartSchedule.get(firstTime);
			int attempts = state.getAttempts();
			attempts++;
			state.setAttempts(attempts);
			int exponentialDelay = 0;
			// Past 31 doublings the delay is held at Integer.MAX_VALUE. Attempts count from 1, so
			// the first retry waits twice the minimum: with 5000 ms that gives 10000, 20000,
			// 40000, 80000, then 160000, which exceeds the default 120000 maximum, so 120000 is
			// used.
			if (attempts > 31) {
				exponentialDelay = Integer.MAX_VALUE;
			} else {
				double exact = minimumDelay * Math.pow(2, attempts);
				if (exact > Integer.MAX_VALUE)
					exponentialDelay = Integer.MAX_VALUE;
				else
					exponentialDelay = (int) exact;
			}
			int timeout = 0;
			// A maximum below the minimum, including zero, means every retry waits the minimum.
			if (minimumDelay > maximumDelay) {
				// use minimumDelay all the time
				restartSchedule.put(getNextTime(minimumDelay), state);
				timeout = minimumDelay > MIN_TIMEOUT ? minimumDelay : MIN_TIMEOUT;
			} else if (exponentialDelay > maximumDelay) {
				// use maximumDelay once algorithm exceeds maximum
				restartSchedule.put(getNextTime(maximumDelay), state);
				timeout = maximumDelay > MIN_TIMEOUT ? maximumDelay : MIN_TIMEOUT;
			}else{
				restartSchedule.put(getNextTime(exponentialDelay), state);
				timeout = exponentialDelay > MIN_TIMEOUT ? exponentialDelay : MIN_TIMEOUT;
			}
			if (DOF.Log.isLogInfo()) {
				DOF.Log.message("RestartingStateListener", DOF.Log.Level.INFO, "Attempting restart on " + state.getServer() + " - Number of Attempts = "+attempts);
			}
			// Timeouts above 5000 ms are cut by 1000 ms, so a floored 20000 ms timeout becomes
			// 19000 ms; 5000 ms or less is passed unchanged.
			if (timeout > DEFAULT_MINIMUM_DELAY) {
				timeout = timeout - MINIMUM_DELAY;
			}
			synchronized(listMonitor) {
				if (!referencedServers.contains(state.getServer())) {
					if (!pendingServers.contains(state.getServer())) {
						pendingServers.add(state.getServer());
					}
					// Only beginStart reports to complete(); beginRestart is passed no listener.
					state.getServer().beginStart(timeout, this, null);
				}else {
					// server is already referenced, so restart it
					state.getServer().beginRestart(timeout, null, null);
				}
			}
		}

		@Override
		public void complete(DOFOperation activity, DOFException failure) {
			DOFServer server = ((DOFOperation.Start) activity).getServer();
			boolean stop = false;
			synchronized(listMonitor) {
				// A failed start changes nothing. On success the first start moves the server from
				// pending to referenced; a server already referenced, or no longer listed because
				// removed() ran meanwhile, is stopped.
				if(null == failure) {
					if (pendingServers.contains(server) && !referencedServers.contains(server)) {
						pendingServers.remove(server);
						referencedServers.add(server);
					}else if(referencedServers.contains(server)) {
						stop = true;
					}else if(!pendingServers.contains(server) && !referencedServers.contains(server)) {
						stop = true;
					}
				}
			}
			if (stop)
				server.stop();
		}
	}

	/**
	 * Attempt count for one scheduled server, changed only under the restartSchedule lock.
	 */
	private static class ServerState {
		private final DOFServer server;
		private int attempts;

		public ServerState(DOFServer server) {
			this.server = server;
			attempts = 0;
		}

		public void setAttempts(int attempts) {
			this.attempts = attempts;
		}

		public int getAttempts() {
			return this.attempts;
		}

		public DOFServer getServer() {
			return this.server;
		}

	}
}
