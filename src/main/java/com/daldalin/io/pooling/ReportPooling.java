/*
 * A daemon thread that asks the API for a report on each pass, passes any non-null result to its
 * listeners, then sleeps.
 */
package com.daldalin.io.pooling;

import com.daldalin.beans.packet.json.Report;
import com.daldalin.io.APIInterface;
import com.daldalin.io.AbstractManager;
import com.daldalin.io.internal.Context;

/**
 * Pooling implementation
 */
public class ReportPooling extends AbstractPooling<Report> {

	/**
	 * Create and start a new pooling
	 */
	public ReportPooling(AbstractManager api) {
		// The report interval comes from the info delay in Context.
		super(api, "acio-pooling-report", Context.getPoolDelayInfo().intValue());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Report take(APIInterface api) throws Throwable {
		// When this returns null, dispatch skips notifying the listeners.
		return api.reportInfo();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset(APIInterface api) throws Throwable {}

}
