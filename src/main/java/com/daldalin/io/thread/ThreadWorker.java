/*
 * A daemon thread that starts itself on construction and loops taking commands from its manager.
 * It times each run and counts requests and faults until the manager reports dead. The counters
 * are volatile and written only by this thread, so readers on other threads see recent values
 * without locking.
 */
package com.daldalin.io.thread;

public class ThreadWorker
		extends Thread
		implements ThreadMetrics {

	private ThreadManager manager;
	private volatile long commandRequests;
	private volatile long commandFaults;
	private volatile long runningTotal;
	private volatile long runningMin;
	private volatile long runningMax;
	
	public ThreadWorker(ThreadManager manager, String name) {
		super(name);
		super.setDaemon(true);
		this.manager = manager;
		start();
	}
	
	@Override
	public void run() {
		while (manager.isDead() == false) {
			try {
				ThreadCommand command = manager.take();
				// A command taken after dead was set is dropped and the thread ends.
				if (manager.isDead() == false) {
					++ commandRequests;
					long start = System.currentTimeMillis();
					command.runAndSync();
					long stop = System.currentTimeMillis();
					// Guards against the clock stepping back, which would give a negative
					// duration.
					long runningDiff = (stop > start ? (stop - start) : 0L);
					runningTotal += runningDiff;
					// The first sample sets the minimum; zero stands for no sample yet in the maximum.
					if (commandRequests == 1 || runningDiff < runningMin) {
						runningMin = runningDiff;
					}
					if (runningMax == 0 || runningDiff > runningMax) {
						runningMax = runningDiff;
					}
				} else {
					return;
				}
			} catch (Throwable t) {
				// Throwables after death, such as the InterruptedException from take, are neither
				// reported nor counted.
				if (manager.isDead() == false) {
					manager.error(t);
					++ commandFaults;
				}
			}
		}
	}
	
	@Override
	public long getCommandRequests() {
		return commandRequests;
	}

	@Override
	public long getCommandFaults() {
		return commandFaults;
	}
	
	@Override
	public long getRunningTotal() {
		return runningTotal;
	}

	@Override
	public long getRunningMax() {
		return runningMax;
	}

	@Override
	public long getRunningMin() {
		return runningMin;
	}
	
	@Override
	public long getRunningAvg() {
		if (commandRequests == 0) {
			return 0L;
		} else {
			return (runningTotal / commandRequests);
		}
	}
}
