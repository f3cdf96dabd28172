/*
 * Holds an account's credentials and storage figures: mail, locale, numeric password, token, and
 * storage size, used and free. Example signs up with it and later reads the storage figures from
 * getUser().
 */
package com.daldalin.beans.packet.json;

import com.daldalin.beans.packet.ProtocolPacket;

/**
 * User account and its storage.
 */
public class User extends ProtocolPacket {

	private String usermail;
	private String locale;
	/**
	 * The password is a Long, not text. Example parses it with Long.valueOf, which throws
	 * NumberFormatException on non-numeric input.
	 */
	private Long password;
	private Long token;
	/**
	 * The three storage figures are stored independently; nothing here keeps free equal to size
	 * minus used. AccountTest expects used to be 0 for a new account.
	 */
	private Long storageSize;
	private Long storageUsed;
	private Long storageFree;

	public String getUsermail() {
		return usermail;
	}

	public void setUsermail(String usermail) {
		this.usermail = usermail;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Long getPassword() {
		return password;
	}

	public void setPassword(Long password) {
		this.password = password;
	}

	public Long getToken() {
		return token;
	}

	public void setToken(Long token) {
		this.token = token;
	}

	public Long getStorageSize() {
		return storageSize;
	}

	public void setStorageSize(Long storageSize) {
		this.storageSize = storageSize;
	}

	public Long getStorageUsed() {
		return storageUsed;
	}

	public void setStorageUsed(Long storageUsed) {
		this.storageUsed = storageUsed;
	}

	public Long getStorageFree() {
		return storageFree;
	}

	public void setStorageFree(Long storageFree) {
		this.storageFree = storageFree;
	}

}
