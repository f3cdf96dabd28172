/*
 * Tracks the last known version of each remote file by id and, on each synchronize call, sorts the
 * remote list into new, changed and vanished files. Each is tagged with a SyncType, the cache is
 * updated to match, and non-empty batches go to the create, delete and update queues in that
 * order. The first call after construction or reset seeds the cache with every remote, so those
 * files count as known rather than new.
 */
package com.daldalin.io.internal;

import com.daldalin.beans.enums.SyncType;
import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.io.APIInterface;
import com.daldalin.io.pooling.QueuePooling;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Brings symmetry between remote and local directories.
 *
 * @param <T>
 *            extends CloudFile
 */
public class Synchronizer<T extends CloudFile> {

	private final Map<Long, T> cache = new HashMap<Long, T>();
	private QueuePooling<T> createPooling;
	private QueuePooling<T> updatePooling;
	private QueuePooling<T> deletePooling;

	private boolean initialized;

	public Synchronizer(QueuePooling<T> createPooling,
			QueuePooling<T> updatePooling, QueuePooling<T> deletePooling) {
		this.createPooling = createPooling;
		this.updatePooling = updatePooling;
		this.deletePooling = deletePooling;
	}

	public void synchronize(List<T> remotes) {
		if (remotes != null) {
			List<T> updates = new ArrayList<T>();
			List<T> creates = new ArrayList<T>();
			List<T> deletes = new ArrayList<T>();
			if (!initialized) {
				initialized = true;
				for (T file : remotes) {
					long fileId = file.getFileId();
					if (!cache.containsKey(fileId)) {
						cache.put(fileId, file);
					}
				}
			}
			for (T remote : remotes) {
				long fileId = remote.getFileId();
				T local = cache.get(fileId);
				if (local != null) {
					Date localDate = local.getLastModificationServerTime();
					Date remoteDate = remote.getLastModificationServerTime();
					// Only a strictly newer server time counts as a change; a cached time of 100
					// and a remote time of 105 queue an update, equal times queue nothing.
					if (remoteDate.after(localDate)) {
						remote.setSynctype(SyncType.SHOULD_UPDATE);
						cache.put(fileId, remote);
						updates.add(remote);
					}
				} else {
					remote.setSynctype(SyncType.SHOULD_DOWNLOAD);
					cache.put(fileId, remote);
					creates.add(remote);
				}
			}
			Iterator<Long> localsIt = cache.keySet().iterator();
			while (localsIt.hasNext()) {
				T local = cache.get(localsIt.next());
				// Membership uses the list's contains, so it depends on how CloudFile defines
				// equals; removal goes through the iterator to avoid a
				// ConcurrentModificationException.
				if (!remotes.contains(local)) {
					local.setSynctype(SyncType.SHOULD_DELETE);
					localsIt.remove();
					deletes.add(local);
				}
			}
			if (!creates.isEmpty()) {
				createPooling.offer(creates);
			}
			if (!deletes.isEmpty()) {
				deletePooling.offer(deletes);
			}
			if (!updates.isEmpty()) {
				updatePooling.offer(updates);
			}
		}
	}

	/**
	 * Clears and resets synchronizer.
	 *
	 * @param api
	 * @throws Throwable
	 */
	public void reset(APIInterface api) throws Throwable {
		cache.clear();
		initialized = false;
	}

	/**
	 * Preloaded ids are treated as known by the next synchronize, so they are updated or deleted
	 * rather than created.
	 */
	public void putAll(List<T> packets) {
		for (T packet : packets) {
			cache.put(packet.getFileId(), packet);
		}
	}

	public void put(T packet) {
		cache.put(packet.getFileId(), packet);
	}

	public void removeAll(List<T> packets) {
		for (T packet : packets) {
			cache.remove(packet.getFileId());
		}
	}

	public void remove(T packet) {
		cache.remove(packet.getFileId());
	}

}
