/*
 * Tracks one batch of commands so a submitting thread can block until every command has reported
 * back. Each finished command calls synchronize, which removes it and fires the update callback.
 * On the last removal it also fires the completion callback, wakes the waiter in await and marks
 * the batch released. All of this runs under the list's monitor.
 */
package com.daldalin.io.thread;

import com.daldalin.io.handler.HandlerError;

import java.util.ArrayList;
import java.util.List;

public class ThreadController {

	
	private List<ThreadCommand> commands;
	private Runnable onComplete;
	private Runnable onUpdate;
	private boolean released;
	private HandlerError handler;
	
	public ThreadController(HandlerError handler, List<Runnable> runs) {
		this.handler = handler;
		commands = new ArrayList<ThreadCommand>();
		for (Runnable runnable : runs) {
			commands.add(new ThreadCommand(this, runnable));
		}
		// An empty batch starts released, so await returns at once.
		released = commands.isEmpty();
	}
	
	public void synchronize(ThreadCommand command) {
		synchronized (commands) {
			commands.remove(command);
			safeRun(onUpdate);
			if (commands.isEmpty()) {
				safeRun(onComplete);
				// notify wakes one waiter, and the released flag lets any later await return
				// without waiting.
				commands.notify();
				commands.clear();
				released = true;
			}
		}
	}
	
	public void await()
			throws InterruptedException {
		synchronized (commands) {
			// The released flag covers a batch that finished before await took the lock, and is
			// checked again after every wakeup.
			while (released == false) {
				commands.wait();
			}
		}
	}
	
	public void cancel() {
		synchronized (commands) {
			for (ThreadCommand cmd : commands) {
				cmd.cancel();
			}
		}
	}
	
	private void safeRun(Runnable runnable) {
		if (runnable != null) {
			try {
				runnable.run();
			} catch (Throwable t) {
				handler.error(t);
			}
		}
	}
	
	public List<ThreadCommand> getThreadCommands() {
		return new ArrayList<ThreadCommand>(commands);
	}
	
	public ThreadController onComplete(Runnable notifier) {
		this.onComplete = notifier;
		return this;
	}
	
	public ThreadController onUpdate(Runnable onUpdate) {
		this.onUpdate = onUpdate;
		return this;
	}
	
}
