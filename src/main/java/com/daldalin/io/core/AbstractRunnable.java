/*
 * Wraps subclass work so any Throwable thrown by execute, errors included, goes to the given
 * HandlerError instead of escaping run.
 */
package com.daldalin.io.core;

import com.daldalin.io.handler.HandlerError;

/**
 * Executes code and handles exception on <pre>HandlerError</pre>.
 *
 */
public abstract class AbstractRunnable implements Runnable {

	private HandlerError error;

	public AbstractRunnable(HandlerError error) {
		this.error = error;
	}

	@Override
	public final void run() {
		try {
			execute();
		} catch (Throwable t) {
			error.error(t);
		}
	}

	public abstract void execute() throws Throwable;

}
