/*
 * Gives tests one signed-in API shared through a static field, plus a one-line summary of transfer
 * statistics.
 */
package com.daldalin.io.core;

import com.daldalin.io.APIException;
import com.daldalin.io.APIFactory;
import com.daldalin.io.APIInterface;
import com.daldalin.io.connection.ConnectionStatistics;
import com.daldalin.io.internal.Logger;
import com.daldalin.io.transfer.control.ControllerStatistics;

import java.io.IOException;
import java.util.Locale;

/**
 * Initializes API for test.
 *
 */
public abstract class AbstractTest extends AbstractConfig {

	private static APIInterface api;

	public APIInterface api() throws IOException, APIException {
		// Only the first call creates and signs in, using this config and the usermail and
		// password system properties; the password must parse as a long.
		if (api == null) {
			api = APIFactory.create(this);
			api
					.signIn(String.valueOf(System.getProperty("usermail")), Long
							.valueOf(System.getProperty("password")), Locale.ENGLISH
							.toString());
		}
		return api;
	}

	public void report(ControllerStatistics ts) {
		// Integer division truncates each figure to whole units.
		long kbTotal = ts.getOverallBytesCount() / ConnectionStatistics.KBYTE;
		long secs = ts.getTotalTime() / ConnectionStatistics.SECOND;
		long kbps = ts.getBpsAvg() / ConnectionStatistics.KBYTE;
		Logger.info(String.format("Took %s seconds at ~%s Kbp/s of %s KBytes",
				secs, kbps, kbTotal));
	}

}
