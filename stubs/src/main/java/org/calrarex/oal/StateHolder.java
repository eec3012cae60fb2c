// Stand-in for the OAL that the host application supplies: the state and state listeners that a
// DOFConnection and a DOFServer share.
package org.calrarex.oal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class StateHolder<L, S> {

	private final List<L> listeners = new CopyOnWriteArrayList<L>();
	private S state;

	StateHolder(S state) {
		this.state = state;
	}

	public void addStateListener(L listener) {
		listeners.add(listener);
	}

	public void removeStateListener(L listener) {
		if (listeners.remove(listener))
			DOF.EVENTS.execute(() -> removed(listener));
	}

	public synchronized S getState() {
		return state;
	}

	/**
	 * Caller holds this. Only a real change is reported, in order, on the event thread, to the
	 * listeners added before it.
	 */
	void setState(S newState) {
		if (state == newState)
			return;
		state = newState;
		List<L> told = List.copyOf(listeners);
		DOF.EVENTS.execute(() -> told.forEach(listener -> stateChanged(listener, newState)));
	}

	abstract void stateChanged(L listener, S state);

	abstract void removed(L listener);
}
