/*
 * Carries several CloudFile entries in one update packet. The setter keeps the caller's list
 * reference, so later changes to that list show through.
 */
package com.daldalin.beans.packet.json;

import com.daldalin.beans.packet.ProtocolPacket;

import java.util.List;

/**
 * Files to update at once.
 */
public class CloudUpdate extends ProtocolPacket {

	private List<CloudFile> files;

	public List<CloudFile> getFiles() {
		return files;
	}

	public void setFiles(List<CloudFile> files) {
		this.files = files;
	}

}
