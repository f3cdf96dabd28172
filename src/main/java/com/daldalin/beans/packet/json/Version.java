/*
 * Reports a version string and one download list each for Windows, macOS and Linux. ServiceTest
 * expects the first entry of each list to end in .exe, .dmg and .tar.gz respectively.
 */
package com.daldalin.beans.packet.json;

import com.daldalin.beans.packet.ProtocolPacket;

import java.util.List;

/**
 * Version of the API and where to download it.
 */
public class Version extends ProtocolPacket {

	private String version;
	/**
	 * These lists are kept by reference and are null until set. Calling get(0) on an empty list
	 * throws IndexOutOfBoundsException.
	 */
	private List<String> winDownloadList;
	private List<String> macDownloadList;
	private List<String> linDownloadList;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getWinDownloadList() {
		return winDownloadList;
	}

	public void setWinDownloadList(List<String> winDownloadList) {
		this.winDownloadList = winDownloadList;
	}

	public List<String> getMacDownloadList() {
		return macDownloadList;
	}

	public void setMacDownloadList(List<String> macDownloadList) {
		this.macDownloadList = macDownloadList;
	}

	public List<String> getLinDownloadList() {
		return linDownloadList;
	}

	public void setLinDownloadList(List<String> linDownloadList) {
		this.linDownloadList = linDownloadList;
	}

}
