package com.daldalin.io.pooling;

import com.daldalin.io.APIInterface;
import com.daldalin.io.AbstractManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class to manage pooling threads using queues
 * 
 * @param <T>
 *            object class that will be used to notify events
 */
public class QueuePooling<T> extends AbstractPooling<List<T>> {

	private BlockingQueue<List<T>> queue;

	/**
	 * Create and start a new pooling
	 * 
	 * @param name
	 *            poling thread name
	 * @param api
	 *            API interface
	 * @param delay
	 *            delay between connections
	 */
	public QueuePooling(String name, AbstractManager api, long delay) {
		super(api, name, delay);
	}

	/**
	 * The queue is created lazily because the thread started by the superclass may call take
	 * before this class's fields are set.
	 */
	private synchronized BlockingQueue<List<T>> getQueue() {
		if (queue == null) {
			// The queue is unbounded, so offer never blocks.
			queue = new LinkedBlockingQueue<List<T>>();
		}
		return queue;
	}

	/**
	 * Take the next data from the queue, waiting if empty
	 * 
	 * @throws Throwable
	 */
	@Override
	protected List<T> take(APIInterface api) throws Throwable {
		// Blocks until a list is offered, so the delay applies only after each list is delivered.
		return getQueue().take();
	}

	/**
	 * Add the data in queue
	 * 
	 * @param list
	 *            event data
	 */
	public void offer(List<T> list) {
		// A null list is dropped. An empty list is still queued and delivered.
		if (list != null) getQueue().add(list);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset(APIInterface api) throws Throwable {
		getQueue().clear();
	}

}
