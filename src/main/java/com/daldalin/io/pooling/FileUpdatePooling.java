package com.daldalin.io.pooling;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.io.AbstractManager;
import com.daldalin.io.internal.Context;

/**
 * Pooling implementation
 */
public class FileUpdatePooling extends QueuePooling<CloudFile> {

	/**
	 * Create and start a new pooling
	 */
	public FileUpdatePooling(AbstractManager api) {
		// The pause between deliveries comes from the update delay in Context.
		super("acio-pooling-update-file", api, Context.getPoolDelayUpdate().intValue());
	}

}
