/*
 * Lists every file of the user's repository in one packet. The getter returns the stored list
 * itself, which is null until set.
 */
package com.daldalin.beans.packet.json;

import com.daldalin.beans.packet.ProtocolPacket;

import java.util.List;

/**
 * Every file of the user's repository.
 */
public class Repository extends ProtocolPacket {

	private List<CloudFile> files;

	public List<CloudFile> getFiles() {
		return files;
	}

	public void setFiles(List<CloudFile> files) {
		this.files = files;
	}

}
