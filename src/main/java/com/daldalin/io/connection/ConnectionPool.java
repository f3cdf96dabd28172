/*
 * Keeps a bounded queue of ready-made client sockets to one configured host and hands them out on
 * demand. A daemon thread started by the constructor opens sockets one after another and blocks on
 * the queue when it is full, so the queue stays topped up to the configured pool size. Sockets are
 * plain or TLS depending on the config. They connect directly, through an HTTP proxy (with a
 * CONNECT tunnel for TLS) or through a SOCKS proxy. take() prefers a pooled socket and opens one
 * on the caller's thread when the queue is empty or its head has expired. Every attempt, from
 * either thread, updates the shared online flag.
 */
package com.daldalin.io.connection;

import com.daldalin.io.handler.HandlerConfig;
import com.daldalin.io.handler.HandlerProxy;
import com.daldalin.io.internal.Context;
import com.daldalin.io.internal.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;

public class ConnectionPool {

	/**
	 * Capacity is poolSize, so put() in the filler thread waits while the queue is full.
	 */
	private LinkedBlockingQueue<ConnectionSocket>	socketPool;
	private HandlerConfig config;
	
	/**
	 * Host, ports, pool size and timeouts are read from Context once, when the pool is built, and
	 * do not follow later changes.
	 */
	private final String hostService = Context.getHostService();
	private final String hostAddress = Context.getHostAddress();
	
	private final Integer hostPortRaw = Context.getHostPortRaw();
	private final Integer hostPortSSL = Context.getHostPortSSL();
	
	private final Integer poolSize = Context.getPoolSocketSize();
	private final Integer timeoutStream = Context.getTimeoutStream();
	private final Integer timeoutConnect = Context.getTimeoutConnect();
	
	/**
	 * Set by newConnectionSocket after each attempt, so it reflects whichever thread tried last.
	 */
	private boolean online;

	public ConnectionPool(HandlerConfig config) {
		socketPool = new LinkedBlockingQueue<ConnectionSocket>(poolSize);
		this.config = config;
		
		Thread threadCreate = getThreadCreate();
		// Daemon, so the endless filler loop does not keep the JVM alive.
		threadCreate.setDaemon(true);
		threadCreate.start();
	}
	
	private Thread getThreadCreate() {
		return new Thread("acio-connection-pool") {
			public void run() {
				while (true){
			        try {
						// Times the connect so each new socket can be logged with its setup cost.
						long start = System.currentTimeMillis();
				        
						ConnectionSocket conn = newConnectionSocket();
						
						long stop  = System.currentTimeMillis();
				        // Clamps to 0 if the clock moves backwards between the two readings.
				        long diff = stop > start? stop - start: 0;
				        
						socketPool.put(conn);
						Logger.info(
							"New " + conn.getSchemeName()	+ " connection" +
							" took " + diff 				+ "ms" +
							" and " + socketPool.size() 	+ " cached connections"
						);
					} catch (Throwable t){
						// failed attempts are retried after the pause below
					}
			        // The pause applies after successes and failures alike, so an unreachable host
			        // is retried about ten times a second.
			        try { Thread.sleep(100); } 
			        catch (Throwable sleep) { }
				}
			}
		};
	}

	private ConnectionSocket newConnectionSocket() throws IOException{
		try {
			HttpHost httpHost = getHttpHost();
			Socket socket = getSocket(httpHost);
			ConnectionSocket conn = new ConnectionSocket(httpHost, socket);
			// A failed attempt clears online before rethrowing, so isOnline turns false until a
			// later attempt succeeds.
			this.online = true;
			return conn;
		} catch (IOException e) {
			this.online = false;
			throw e;	
		}
	}
	
	private HttpHost getHttpHost(){
		// The SSL flag chooses both the port and the scheme, and the scheme later chooses the
		// socket factory.
		if (config.isSSLEnabled()){
			return new HttpHost(hostAddress, hostPortSSL, "https");
		} else {
			return new HttpHost(hostAddress, hostPortRaw, "http");
		}
	}
	
	private SocketFactory getSocketFactory(HttpHost host) throws IOException{
		if ("https".equals(host.getSchemeName())){
			return SSLSocketFactory.getDefault();
		} else if ("http".equals(host.getSchemeName())){
			return SocketFactory.getDefault();
		} else {
			throw new IOException("unknown HttpHost scheme");
		}
	}
	
	private Socket getSocket(HttpHost host) throws IOException{		
	
		// Creating the InetSocketAddress resolves the host name here; with an HTTP proxy this
		// address is not used and the proxy sees the name in the CONNECT line instead.
		InetSocketAddress targetAddress = new InetSocketAddress(host.getHostName(), host.getPort());	
		HandlerProxy proxy = config.getProxy();
		
		if (proxy != null){
		
			InetSocketAddress targetProxy = new InetSocketAddress(proxy.getHost(), proxy.getPort());
			switch (proxy.getType()){
				
				// HTTP proxy
				case HandlerProxy.HTTP_TYPE: {
					// HTTP proxy: a plain socket is connected to the proxy address, not to the target.
					// For https the proxy opens a CONNECT tunnel to the target, and TLS runs inside it.
					Socket httpProxySocket = SocketFactory.getDefault().createSocket(); 		
					// The read timeout is set before connect so that every later read, including
					// the CONNECT reply below, is bounded by timeoutStream.
					httpProxySocket.setSoTimeout(timeoutStream);							
					httpProxySocket.connect(targetProxy, timeoutConnect);
					if ("https".equals(host.getSchemeName())) {
						String target = host.getHostName() + ":" + host.getPort();
						// For example host example.org on port 443 sends "CONNECT example.org:443
						// HTTP/1.1" followed by a matching Host header and a blank line.
						httpProxySocket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes("US-ASCII"));
						// The proxy's reply ends with an empty line.
						String reply = "";
						// Reads one byte at a time so that nothing past the header block is
						// consumed from the tunnel before TLS starts.
						while (!reply.endsWith("\r\n\r\n")) {
							int c = httpProxySocket.getInputStream().read();
							if (c < 0) throw new IOException("proxy closed the tunnel");
							reply += (char) c;
						}
						// Any HTTP/1.x status of 200 counts as success; the whole reply is put in
						// the exception message otherwise.
						if (!reply.matches("HTTP/1\\.\\d 200[\\s\\S]*")) throw new IOException("proxy refused the tunnel: " + reply);
						// autoClose is true, so closing the TLS socket also closes the tunnel
						// socket beneath it.
						return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(httpProxySocket, host.getHostName(), host.getPort(), true);
					}
					return httpProxySocket;
				}
				
				// SOCKS proxy
				case HandlerProxy.SOCK_TYPE: {
					// SOCKS: a plain socket reaching the target through the proxy. For https TLS runs
					// over it.
					Socket socksProxySocket = new Socket(new Proxy(Proxy.Type.SOCKS, targetProxy));
					socksProxySocket.setSoTimeout(timeoutStream);
					// The SOCKS proxy is told the target address, and connect waits at most
					// timeoutConnect.
					socksProxySocket.connect(targetAddress, timeoutConnect);
					if ("https".equals(host.getSchemeName())) {
						return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socksProxySocket, host.getHostName(), host.getPort(), true);
					}
					return socksProxySocket;
				}
				
				// A proxy type other than the two handled constants makes this attempt fail, which
				// also clears online.
				default: throw new IOException("invalid proxy configuration");				
			}
		}
		
		// Direct connection: the factory comes from the scheme, and the timeouts are applied as in
		// the proxy paths.
		Socket socket = getSocketFactory(host).createSocket(); 		
		socket.setSoTimeout(timeoutStream);							
		socket.connect(targetAddress, timeoutConnect);
		return socket;
	}
	
	public ConnectionSocket take() throws IOException{
		try {
			// poll() does not wait, so an empty queue leads straight to a synchronous connect on
			// the caller's thread.
			ConnectionSocket socket = socketPool.poll();
			// The dead checks close an expired socket before it is dropped, and the queue is not
			// refilled here; the filler thread replaces it.
			if (socket == null || socket.isDeadConnect() || socket.isDeadStream()){
				// A socket opened here skips take(), so its stream time stays unset.
				return newConnectionSocket();
			} else return socket.take();
		} catch (IOException e) {	
			throw new IOException("connect ConnectionSocket", e);
		} catch (Throwable t) { 
			// Any non-IO failure, such as a runtime exception, is also wrapped as an IOException.
			throw new IOException("timeout ConnectionSocket", t);
		}
	}

	public final String getHostService() {
		return hostService;
	}

	public final String getHostAddress() {
		return hostAddress;
	}

	public final Integer getHostPortRaw() {
		return hostPortRaw;
	}

	public final Integer getHostPortSSL() {
		return hostPortSSL;
	}

	public final boolean isOnline(){
		return this.online;
	}
	
}
