/*
 * A daemon thread that reads the connection statistics from the API on each pass and hands them to
 * its listeners.
 */
package com.daldalin.io.pooling;

import com.daldalin.io.APIInterface;
import com.daldalin.io.AbstractManager;
import com.daldalin.io.connection.ConnectionStatistics;
import com.daldalin.io.internal.Context;

/**
 * Pooling implementation
 */
public class StatisticsPooling extends AbstractPooling<ConnectionStatistics> {

	/**
	 * Create and start a new pooling
	 * 
	 * @param api
	 *            API interface
	 */
	public StatisticsPooling(AbstractManager api) {
		// The configured stats delay is narrowed to an int here, then widened to the long sleep
		// delay.
		super(api, "acio-pooling-stats", Context.getPoolDelayStats().intValue());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ConnectionStatistics take(APIInterface api) throws Throwable {
		// This runs only when events are enabled; if it throws, the error goes to api.error and
		// the loop continues.
		return api.getStatistics();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset(APIInterface api) throws Throwable {}

}
