package com.daldalin.io.pooling;

import com.daldalin.io.APIInterface;
import com.daldalin.io.AbstractManager;
import com.daldalin.io.listener.PollingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class to manage pooling threads
 * 
 * @param <T>
 *            object class that will be used to notify events
 */
public abstract class AbstractPooling<T> extends Thread {

	private final Object lock = new Object();
	private final List<PollingListener<T>> listeners = new ArrayList<PollingListener<T>>();

	private AbstractManager api;
	private volatile boolean kill;
	private long delay;

	/**
	 * Create and start a new pooling
	 * 
	 * @param api
	 *            API manager
	 * @param name
	 *            poling thread name
	 * @param delay
	 *            delay between connections
	 */
	public AbstractPooling(AbstractManager api, String name, long delay) {
		this.delay = delay;
		this.api = api;
		setDaemon(true);
		setName(name);
		// The thread starts inside the constructor, so take and reset can run before a subclass
		// constructor has finished. Subclasses must not rely on their own fields being set by
		// then.
		start();
	}

	public void addListener(PollingListener<T> l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(PollingListener<T> l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public List<PollingListener<T>> getListeners() {
		// Returns a copy, so callers can iterate it while listeners are added or removed.
		synchronized (listeners) {
			return new ArrayList<PollingListener<T>>(listeners);
		}
	}

	public void notifyListeners(T o) {
		for (PollingListener<T> listener : getListeners()) {
			try {
				listener.handle(o);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Kill the polling thread
	 */
	public final void kill() {
		kill = true;
	}

	/**
	 * Thread running method
	 */
	@Override
	public final void run() {
		while (!kill) dispatch(true);
	}

	/**
	 * Execute take method, then optionally sleep
	 * 
	 * @param sleep
	 *            the current thread after execution
	 */
	public final void dispatch(boolean sleep) {
		try {
			// The lock belongs to this instance, so dispatch calls from the run loop and from
			// outside never overlap.
			synchronized (lock) {
				// While events are disabled nothing is taken, but the thread still sleeps for
				// delay each round.
				if (api.getConfig().isEventEnabled()) {
					T result = take(api);
					// A null result means there is nothing to report, and no listener is called.
					if (result != null) {
						notifyListeners(result);
					}
				}
			}
		} catch (Throwable t) {
			api.error(t);
		} finally {
			try {
				// Sleeping also happens after a failure, so a failing source is not polled in a
				// tight loop. An interrupted sleep is ignored.
				if (sleep) sleep(delay);
			} catch (Throwable e) {}
		}
	}

	/**
	 * Execute reset method, then optionally sleep
	 * 
	 * @param sleep
	 *            the current thread after execution
	 */
	public final void reset(boolean sleep) {
		try {
			reset(api);
		} catch (Throwable t) {
			api.error(t);
		} finally {
			try {
				if (sleep) sleep(delay);
			} catch (Throwable e) {}
		}
	}

	/**
	 * Get the data requested by connections
	 * 
	 * @param api
	 *            API interface
	 * @throws Throwable
	 */
	protected abstract T take(APIInterface api) throws Throwable;

	/**
	 * Reset class status
	 * 
	 * @param api
	 *            API interface
	 * @throws Throwable
	 */
	protected abstract void reset(APIInterface api) throws Throwable;

}
