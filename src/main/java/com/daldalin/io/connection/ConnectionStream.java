/*
 * Sends a packet to a web service as JSON over HTTP and returns the decoded reply. doService
 * serializes the request with the shared mapper; doRequest takes a socket from the pool, binds a
 * fresh HTTP connection to it, posts the body, and records timing and byte counts in both the
 * manager and this object's inherited statistics. The connection and socket are closed in a
 * finally block after each call.
 */
package com.daldalin.io.connection;

import com.daldalin.beans.packet.PacketLightweight;
import com.daldalin.beans.packet.ProtocolPacket;
import com.daldalin.io.internal.Context;
import com.daldalin.io.internal.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Handles middle layer to consume web services (upper layer) and delegate
 * operation to connection handler (lower layer).
 *
 */
public class ConnectionStream extends ConnectionStatistics {

	private ConnectionManager manager;
	private ConnectionMethod method;
	private ConnectionPool pool;

	public ConnectionStream(ConnectionManager manager, ConnectionPool pool,
			ConnectionMethod method) {
		this.manager = manager;
		this.method = method;
		this.pool = pool;
	}

	/**
	 * ProtocolPacket requests are gzipped in both directions; the reply is read into the request's
	 * runtime class, so the unchecked cast to P holds.
	 */
	@SuppressWarnings("unchecked")
	public <P extends ProtocolPacket> P doService(P request, String service)
			throws IOException {
		try {
			ObjectMapper mapper = Context.getMapper();
			byte[] dataRequest = mapper.writeValueAsBytes(Logger
					.logWrite(request));
			byte[] dataResponse = doRequest(method, service, dataRequest, true,
					true);
			P bean = (P) mapper.readValue(dataResponse, request.getClass());
			return Logger.logRead(bean);
		} catch (IOException e) {
			// IOException passes through unchanged and every other Throwable is wrapped, so
			// callers only see IOException.
			throw e;
		} catch (HttpException e) {
			throw new IOException("HttpException", e);
		} catch (URISyntaxException e) {
			throw new IOException("URISyntaxException", e);
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * Same flow as the ProtocolPacket overload, but the body goes out and comes back as plain JSON
	 * with no compression.
	 */
	@SuppressWarnings("unchecked")
	public <P extends PacketLightweight> P doService(P request, String service)
			throws IOException {
		try {
			ObjectMapper mapper = Context.getMapper();
			byte[] dataRequest = mapper.writeValueAsBytes(Logger
					.logWrite(request));
			byte[] dataResponse = doRequest(method, service, dataRequest,
					false, false);
			P bean = (P) mapper.readValue(dataResponse, request.getClass());
			return Logger.logRead(bean);
		} catch (IOException e) {
			throw e;
		} catch (HttpException e) {
			throw new IOException("HttpException", e);
		} catch (URISyntaxException e) {
			throw new IOException("URISyntaxException", e);
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * write gzips the outgoing bytes and read gunzips the reply; method only decides how the
	 * elapsed time is split in the statistics.
	 */
	private byte[] doRequest(ConnectionMethod method, String service,
			byte[] rawRequestBuffer, boolean write, boolean read)
			throws IOException, HttpException, URISyntaxException {
		DefaultHttpClientConnection conn = new DefaultHttpClientConnection();
		ConnectionSocket sock = pool.take();
		HttpHost host = sock.getHttpHost();
		HttpContext context = new BasicHttpContext();
		// The processor's interceptors look up the connection and the target host from this
		// context.
		context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
		context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);
		try {
			long start = System.currentTimeMillis();
			byte[] outputBuffer = getOutput(write, rawRequestBuffer);
			conn.bind(sock.getSocket(), manager.getParams());
			HttpRequest req = getDataRequest(service, outputBuffer);
			// Pre-process, execute and post-process must run in this order so interceptors add
			// request headers before sending and see the response afterwards.
			manager.getExecutor().preProcess(req, manager.getProcessor(),
					context);
			HttpResponse response = manager.getExecutor().execute(req, conn,
					context);
			manager.getExecutor().postProcess(response, manager.getProcessor(),
					context);
			HttpEntity e = response.getEntity();
			byte[] inputBuffer = getInput(read, EntityUtils.toByteArray(e));
			long stop = System.currentTimeMillis();
			HttpConnectionMetrics metrics = conn.getMetrics();
			long delay = delay(start, stop);
			// Each direction the method counts gets half the delay and the other gets zero; a
			// delay of 300 gives 150 and 150 when both count.
			long outputDelay = ConnectionMethod.output(method) ? (delay / 2)
					: 0;
			long inputDelay = ConnectionMethod.input(method) ? (delay / 2) : 0;
			// Connection metrics count the raw bytes on the wire; without them the body buffer
			// lengths are used, the reply's after decompression.
			long outputBytes = (metrics != null ? metrics
					.getSentBytesCount() : outputBuffer.length);
			long inputBytes = (metrics != null ? metrics
					.getReceivedBytesCount() : inputBuffer.length);
			manager.compute(start, stop, inputDelay, inputBytes, outputDelay,
					outputBytes);
			compute(start, stop, inputDelay, inputBytes, outputDelay,
					outputBytes);
			return inputBuffer;
		} finally {
			conn.close();
			sock.close();
		}
	}

	private byte[] getOutput(boolean write, byte[] data) throws IOException {
		// Null data or a false flag returns the array unchanged, so a missing body stays null.
		if ((data != null) && (write)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream dos = new GZIPOutputStream(baos);
			dos.write(data, 0, data.length);
			dos.flush();
			// close writes the gzip trailer, so it must run before the bytes are taken.
			dos.close();
			return baos.toByteArray();
		}
		return data;
	}

	private byte[] getInput(boolean read, byte[] data) throws IOException {
		if ((data != null) && (read)) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			// The constructor reads the gzip header, so a reply that is not gzip data fails here
			// with an IOException.
			GZIPInputStream iis = new GZIPInputStream(bais);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[8 * 1024];
			int l = 0;
			while ((l = iis.read(b)) != -1) {
				baos.write(b, 0, l);
			}
			baos.flush();
			baos.close();
			return baos.toByteArray();
		}
		return data;
	}

	private HttpRequest getDataRequest(String service, byte[] data)
			throws UnsupportedEncodingException, URISyntaxException {
		// The service name is appended with no separator, so a base of "api/" and a service
		// "login" give "api/login".
		URIBuilder builder = new URIBuilder(pool
				.getHostService()
				+ service);
		BasicHttpEntityEnclosingRequest req = new BasicHttpEntityEnclosingRequest(
				"POST", Logger.logURL(builder.build().toASCIIString()));
		// A null body sends a POST without an entity.
		if (data != null) {
			req.setEntity(new ByteArrayEntity(data));
		}
		return req;
	}

}
