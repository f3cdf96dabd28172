package com.daldalin.beans.packet;

/**
 * A packet that travels with a request header and comes back with a response.
 */
public class ProtocolPacket {

	private PacketRequest request;
	private PacketResponse response;

	public PacketRequest getRequest() {
		return request;
	}

	public void setRequest(PacketRequest request) {
		this.request = request;
	}

	public PacketResponse getResponse() {
		return response;
	}

	public void setResponse(PacketResponse response) {
		this.response = response;
	}

}
