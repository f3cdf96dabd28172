/*
 * A queue-backed pooling thread that hands each offered list of deleted files to its listeners,
 * one list per pass.
 */
package com.daldalin.io.pooling;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.io.AbstractManager;
import com.daldalin.io.internal.Context;

/**
 * Pooling implementation
 */
public class FileDeletePooling extends QueuePooling<CloudFile> {

	/**
	 * Create and start a new pooling
	 */
	public FileDeletePooling(AbstractManager api) {
		// The pause between passes comes from the delete delay in Context.
		super("acio-pooling-delete-file", api, Context.getPoolDelayDelete().intValue());
	}

}
