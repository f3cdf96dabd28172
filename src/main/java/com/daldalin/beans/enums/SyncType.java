package com.daldalin.beans.enums;

/**
 * Synchronization state of a file.
 */
public enum SyncType {

	DESYNCHRONIZED, SYNCHRONIZED, SHOULD_DOWNLOAD, SHOULD_UPLOAD, SHOULD_UPDATE, SHOULD_DELETE, DOWNLOADING,
	UPLOADING

}
