/*
 * Holds the outcome of a request: a Protocol result and a free-text message, both null until set.
 */
package com.daldalin.beans.packet;

import com.daldalin.beans.protocol.Protocol;

/**
 * Result of a request.
 */
public class PacketResponse {

	/**
	 * Compare this with Protocol constants such as SUCCESS, and check for null first.
	 */
	private Protocol result;
	private String message;

	public Protocol getResult() {
		return result;
	}

	public void setResult(Protocol result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
