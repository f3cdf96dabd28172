package com.daldalin.io.pooling;

import com.daldalin.beans.packet.json.Version;
import com.daldalin.io.APIInterface;
import com.daldalin.io.AbstractManager;
import com.daldalin.io.internal.Context;

/**
 * Pooling implementation
 */
public class VersionPooling extends AbstractPooling<Version> {

	/**
	 * Create and start a new polling
	 * 
	 * @param api
	 *            API interface
	 */
	public VersionPooling(AbstractManager api) {
		super(api, "acio-pooling-version", Context.getPoolDelayVersion().intValue());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected synchronized Version take(APIInterface api) throws Throwable {
		// Synchronized on the instance, which is separate from the dispatch lock. Each non-null
		// version is delivered every cycle.
		return api.getVersion();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset(APIInterface api) throws Throwable {}

}
