/*
 * Runs submitted runnables on a fixed pool of daemon worker threads fed from one bounded command
 * queue. execute wraps a batch in a ThreadController, queues its commands and blocks until all
 * report back. dispatch queues one command with no controller and returns at once. Workers pull
 * through take and report failures through error. kill blocks new submissions, settles what is
 * queued, waits on one more batch and then marks the manager dead.
 */
package com.daldalin.io.thread;

import com.daldalin.io.handler.HandlerError;
import com.daldalin.io.internal.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class ThreadManager
		implements ThreadMetrics {

	private BlockingQueue<ThreadCommand> commands;
	private BlockingQueue<ThreadWorker> workers;
	private boolean kill;
	private boolean dead;
	private HandlerError handler;
	
	/**
	 * capacity bounds the queue, so put blocks while that many commands wait. Each worker starts
	 * itself in its constructor.
	 */
	public ThreadManager(HandlerError handler, String name, int capacity, int workers) {
		this.handler = handler;
		commands = new LinkedBlockingDeque<ThreadCommand>(capacity);
		this.workers = new LinkedBlockingDeque<ThreadWorker>(workers);
		for (int i = 0; i < workers; i ++) {
			this.workers.add(new ThreadWorker(this, name + "-" + i));
		}
	}
	
	public void execute(List<Runnable> runnables)
	throws InterruptedException {
		if (dead) {
			throw new InterruptedException("ThreadManager is dead");
		}
		if (kill) {
			throw new InterruptedException("ThreadManager is under kill request");
		}
		ThreadController controller = new ThreadController(handler, runnables);
		for (ThreadCommand command : controller.getThreadCommands()) {
			commands.put(command);
		}
		controller.await();
	}
	
	public void execute(Runnable runnable)
			throws InterruptedException {
		execute(Arrays.asList(runnable));
	}
	
	public void dispatch(Runnable runnable)
	throws InterruptedException {
		if (dead) {
			throw new InterruptedException("ThreadManager is dead");
		}
		if (kill) {
			throw new InterruptedException("ThreadManager is under kill request");
		}
		// With no controller the command reports to nobody, so the caller never learns when or how
		// it ended.
		commands.put(new ThreadCommand(null, runnable));
	}
	
	protected ThreadCommand take()
	throws InterruptedException {
		if (dead) {
			throw new InterruptedException("ThreadManager is dead");
		}
		return commands.take();
	}
	
	protected void error(Throwable t) {
		handler.error(t);
	}
	
	@Override
	public long getCommandFaults() {
		long value = 0L;
		for (ThreadWorker worker : workers) {
			value += worker.getCommandFaults();
		}
		return value;
	}

	@Override
	public long getCommandRequests() {
		long value = 0L;
		for (ThreadWorker worker : workers) {
			value += worker.getCommandRequests();
		}
		return value;
	}
	
	@Override
	public long getRunningTotal() {
		long value = 0L;
		for (ThreadWorker worker : workers) {
			// Reports the largest single worker's total, not a sum over workers.
			if (worker.getRunningTotal() > value) {
				value = worker.getRunningTotal();
			}
		}
		return value;
	}

	@Override
	public long getRunningAvg() {
		long runningAvg = 0L;
		for (ThreadWorker worker : workers) {
			runningAvg += worker.getRunningAvg();
		}
		// Each worker's average weighs the same whatever its count, e.g. averages 10 and 30 give
		// 20.
		return runningAvg / workers.size();
	}

	@Override
	public long getRunningMax() {
		long value = Long.MIN_VALUE;
		for (ThreadWorker worker : workers) {
			if (worker.getRunningMax() > value) {
				value = worker.getRunningMax();
			}
		}
		return value;
	}

	@Override
	public long getRunningMin() {
		long value = Long.MAX_VALUE;
		for (ThreadWorker worker : workers) {
			if (worker.getRunningMin() < value) {
				value = worker.getRunningMin();
			}
		}
		return value;
	}
	
	public boolean isDead() {
		return dead;
	}
	
	/**
	 * Stops new submissions and returns the commands still queued. With await, they are queued
	 * again and run before shutdown; without it, they are skipped. Either way each one reports to
	 * its original controller, so a caller waiting in execute returns.
	 */
	public List<ThreadCommand> kill(boolean await)
	throws InterruptedException {
		kill = true;
		List<ThreadCommand> drain = new ArrayList<ThreadCommand>();
		// drainTo empties the queue into drain in one step, so workers can no longer take these
		// commands.
		commands.drainTo(drain);
		if (await) {
			List<Runnable> runnables = new ArrayList<Runnable>();
			for (final ThreadCommand threadCommand : drain) {
				// The wrapper runs the drained command, which reports to its original controller,
				// and then reports to the new controller. So the await below returns only after
				// every drained command has run.
				runnables.add(new Runnable() {
					public void run() {
						threadCommand.runAndSync();
					}
				});
			}
			ThreadController controller = new ThreadController(handler, runnables);
			for (ThreadCommand command : controller.getThreadCommands()) {
				commands.put(command);
			}
			controller.await();
		} else {
			for (ThreadCommand threadCommand : drain) {
				// Cancelling first makes runAndSync skip the runnable here, yet it still notifies
				// the original controller.
				threadCommand.cancel();
				threadCommand.runAndSync();
			}
		}
		// As many logging commands as were drained are queued and awaited. With nothing drained
		// the batch is empty and await returns at once.
		List<Runnable> nothings = new ArrayList<Runnable>();
		for (int i = 0; i < drain.size(); i ++) {
			nothings.add(new Runnable() {
				public void run() {
					Logger.debug(Thread.currentThread().getName() + " has been killed");
				}
			});
		}
		ThreadController controller = new ThreadController(handler, nothings);
		for (ThreadCommand command : controller.getThreadCommands()) {
			commands.put(command);
		}
		controller.await();
		dead = true;
		// Once dead is set, workers leave their loop and take throws. Clearing drops anything
		// queued since.
		commands.clear();
		return drain;
	}
}
