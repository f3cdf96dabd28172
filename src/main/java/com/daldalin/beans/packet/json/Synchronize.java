/*
 * A light packet with no request header that pairs a sign-in token with the account's last
 * modification time. ListenerTest spots a change when a later value is after() an earlier one.
 */
package com.daldalin.beans.packet.json;

import com.daldalin.beans.packet.PacketLightweight;

import java.util.Date;

/**
 * Last modification of the account, asked by token.
 */
public class Synchronize extends PacketLightweight {

	private Long token;
	/**
	 * Date is mutable and is kept by reference, so changing the returned Date changes this packet.
	 */
	private Date lastModification;

	public Long getToken() {
		return token;
	}

	public void setToken(Long token) {
		this.token = token;
	}

	public Date getLastModification() {
		return lastModification;
	}

	public void setLastModification(Date lastModification) {
		this.lastModification = lastModification;
	}

}
