package com.daldalin.io.pooling;

import com.daldalin.io.APIInterface;
import com.daldalin.io.AbstractManager;
import com.daldalin.io.internal.Context;
import com.daldalin.io.internal.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pooling implementation
 */
public class ExceptionPooling extends AbstractPooling<Throwable> {

	private BlockingQueue<Throwable> queue;

	/**
	 * Create and start a new pooling
	 */
	public ExceptionPooling(AbstractManager api) {
		super(api, "acio-pooling-exception", Context.getPoolDelayError().intValue());
	}

	/**
	 * Get the data queue
	 */
	private synchronized BlockingQueue<Throwable> getQueue() {
		// The queue is created lazily because the thread started by the superclass may call take
		// before this class is initialized.
		if (queue == null) {
			// At most 100 exceptions wait at once.
			queue = new LinkedBlockingQueue<Throwable>(100);
		}
		return queue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Throwable take(APIInterface api) throws Throwable {
		// Blocks until an exception is registered, so the delay applies only after each one is
		// delivered.
		return getQueue().take();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset(APIInterface api) throws Throwable {
		getQueue().clear();
	}

	/**
	 * Register a new exception
	 */
	public void register(Throwable t) {
		// offer never blocks: while 100 exceptions are pending, a new one is only logged. The
		// exception is logged in every case.
		getQueue().offer(t);
		Logger.error(t);
	}

}
