/*
 * Sets up the HTTP plumbing for one handler configuration and hands out streams that use it. The
 * constructor builds a socket pool, an HttpCore request executor, a fixed chain of standard
 * request interceptors, and protocol parameters of HTTP/1.0 with expect-continue turned on. The
 * three stream factories give a ConnectionStream bound to this manager and its pool, and differ
 * only in direction. The manager inherits the statistics fields, but its online state comes from
 * the pool.
 */
package com.daldalin.io.connection;

import com.daldalin.io.handler.HandlerConfig;

import java.io.IOException;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

public class ConnectionManager extends ConnectionStatistics {
	
	private HttpRequestExecutor executor;
	private HttpProcessor processor;
	private HttpParams params;
	
	private HandlerConfig config;
	private ConnectionPool pool;
	
	public ConnectionManager(HandlerConfig config) {

		this.config = config;
        // Building the pool starts that pool's background filler thread, so each manager opens and
        // keeps its own set of sockets.
        this.pool = new ConnectionPool(config);
        this.executor = new HttpRequestExecutor();
        // ImmutableHttpProcessor runs these interceptors in the given order on each outgoing
        // request, adding the content, host, connection, user-agent and expect headers.
        this.processor = new ImmutableHttpProcessor(new HttpRequestInterceptor[]{
        		new RequestContent(),
        		new RequestTargetHost(),
        		new RequestConnControl(),
        		new RequestUserAgent(),
        		new RequestExpectContinue()
			});
        
		// A single params instance is shared by every stream from this manager, so changes made
		// through getParams affect all of them.
		this.params = new BasicHttpParams();
		HttpProtocolParams.setUseExpectContinue(params, true);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
	}
	
	public final HandlerConfig getConfig(){
		return config;
	}

    public HttpRequestExecutor getExecutor() {
		return executor;
	}
    
    public HttpProcessor getProcessor() {
		return processor;
	}
    
    public HttpParams getParams() {
		return params;
	}
		
	@Override
	public boolean isOnline() {
		return pool.isOnline();
	}
	
	/**
	 * Each call opens a new stream over the shared pool; the ConnectionMethod value chooses
	 * whether it writes, reads or does both.
	 */
	public final ConnectionStream newStreamOut() throws IOException{
		return new ConnectionStream(this, pool, ConnectionMethod.OUTPUT);
	}
	
	public final ConnectionStream newStreamIn() throws IOException{
		return new ConnectionStream(this, pool, ConnectionMethod.INPUT);
	}
	
	public final ConnectionStream newStream() throws IOException{
		return new ConnectionStream(this, pool, ConnectionMethod.BOTH);
	}

}
