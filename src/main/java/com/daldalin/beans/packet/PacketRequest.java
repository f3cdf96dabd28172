/*
 * Holds the header that rides on every ProtocolPacket: the sender's address, hostname, username
 * and version, plus the sign-in token. Each field is nullable and set through plain accessors with
 * no checks.
 */
package com.daldalin.beans.packet;

/**
 * Header of a request: who sends it and the sign-in token.
 */
public class PacketRequest {

	private String address;
	private String hostname;
	private String username;
	private String version;
	/**
	 * Boxed Long, so it stays null until a token is set, and unboxing a null value throws
	 * NullPointerException.
	 */
	private Long token;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Long getToken() {
		return token;
	}

	public void setToken(Long token) {
		this.token = token;
	}

}
