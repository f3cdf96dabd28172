/*
 * Wraps one runnable so a worker can run it, keep any throwable it raises and report back to its
 * controller. A command cancelled before it runs skips the runnable but still reports.
 */
package com.daldalin.io.thread;

public class ThreadCommand {

	private ThreadController controller;
	private Throwable throwable;
	private Runnable runnable;
	private boolean cancel;
	
	public ThreadCommand(ThreadController controller, Runnable runnable) {
		this.controller = controller;
		this.runnable = runnable;
	}

	public void runAndSync() {
		try {
			if ((runnable != null) && (cancel == false)) {
				try {
					runnable.run();
				} catch (Throwable t) {
					throwable = t;
				}
			}
		} finally {
			// This runs in finally so the controller counts every command, whether it was skipped
			// or failed.
			if (controller != null) {
				controller.synchronize(this);
			}
		}
	}
	
	public ThreadController getController() {
		return controller;
	}
	
	public Runnable getRunnable() {
		return runnable;
	}
	
	public Throwable getThrowable() {
		return throwable;
	}
	
	public void cancel() {
		cancel = true;
	}
	
}
