package com.daldalin.io.listener;

/**
 * Listener to receive requested data
 * 
 * @param <T>
 *            object class that will be used to notify events
 */
public interface PollingListener<T> {

	/**
	 * notify listener
	 * 
	 * @param data
	 *            event data
	 */
	public void handle(T data);

}
