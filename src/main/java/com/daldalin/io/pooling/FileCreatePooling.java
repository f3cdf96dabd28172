/*
 * A queue-backed pooling thread that hands each offered list of created files to its listeners,
 * one list per pass.
 */
package com.daldalin.io.pooling;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.io.AbstractManager;
import com.daldalin.io.internal.Context;

/**
 * Pooling implementation
 */
public class FileCreatePooling extends QueuePooling<CloudFile> {

	/**
	 * Create and start a new polling
	 */
	public FileCreatePooling(AbstractManager api) {
		// The pause between passes comes from the create delay in Context.
		super("acio-pooling-create-file", api, Context.getPoolDelayCreate().intValue());
	}

}
