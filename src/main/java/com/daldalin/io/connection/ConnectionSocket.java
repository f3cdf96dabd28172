/*
 * Pairs a socket with its target host and two timestamps: when the wrapper was built and when it
 * was last handed out. The two dead checks compare these with the connect and stream timeouts from
 * Context. Once a deadline has passed they close the socket and report it dead.
 */
package com.daldalin.io.connection;

import com.daldalin.io.internal.Context;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpHost;

public class ConnectionSocket {

	private Long connectTime = System.currentTimeMillis();
	/**
	 * Null until take() is called, which makes the stream deadline Long.MAX_VALUE.
	 */
	private Long streamTime;
	
	private HttpHost httpHost;
	private Socket socket;

	public ConnectionSocket(
		HttpHost 	httpHost, 
		Socket 		socket
	) throws IOException {
		super();
		this.httpHost = httpHost;
		this.socket = socket;
	}

	public boolean isDeadConnect(){
		// Before the deadline the socket is dead only if already closed; after it, the socket is
		// closed here and reported dead. For example, with a 5000 ms connect timeout, a socket
		// built at 1000 counts as expired from 6001 on.
		if (System.currentTimeMillis() <= getConnectTimeoff()){
			return socket.isClosed();
		} else {
			this.close(); return true;
		}
	}

	public boolean isDeadStream(){
		if (System.currentTimeMillis() <= getStreamTimeoff()){
			return socket.isClosed();
		} else {
			this.close(); return true; 
		}
	}
	
	private long getConnectTimeoff(){
		// The timeout is read from Context on each call, so a changed setting affects sockets that
		// already exist.
		return connectTime != null? 
			connectTime + Context.getTimeoutConnect() : Long.MAX_VALUE;
	}
	
	private long getStreamTimeoff(){
		return streamTime != null? 
			streamTime + Context.getTimeoutStream() : Long.MAX_VALUE;
	}
	
	public HttpHost getHttpHost() {
		return httpHost;
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	/**
	 * Each step has its own try so that a failed shutdown still leads to close().
	 */
	public void close(){
		try { socket.shutdownOutput(); } 
		catch (Throwable t) { /*ignore*/ }
		try { socket.shutdownInput(); } 
		catch (Throwable t) { /*ignore*/ }
		try { socket.close(); } 
		catch (Throwable t) { /*ignore*/ }
	}

	public ConnectionSocket take(){
		streamTime = System.currentTimeMillis();
		return this;
	}
	
	public String getSchemeName(){
		return httpHost.getSchemeName();
	}
	
}
