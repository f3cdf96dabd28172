package com.daldalin.io.internal;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Configuration for the whole environment.
 * 
 */
public final class Context {

	/**
	 * Static-only holder; never instantiated.
	 */
	private Context() {
		// Private.
	}

	private static Properties properties;
	private static ObjectMapper mapper;

	/**
	 * Gets the local host address.
	 * 
	 * @return String ip.
	 */
	public static String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Throwable t) {
			// Returns the literal "error" instead of throwing when the local host cannot be
			// resolved.
			return "error";
		}
	}

	/**
	 * Gets the local host name.
	 * 
	 * @return String name.
	 */
	public static String getLocalName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Throwable t) {
			return "error";
		}
	}

	/**
	 * Gets the release version.
	 * 
	 * @return String version.
	 */
	public static String getVersion() {
		return getProperty("version");
	}

	/**
	 * Gets the current user name.
	 * 
	 * @return String user.
	 */
	public static String getUsername() {
		return getProperty("username");
	}

	/**
	 * Gets if PRINT_WRITE is enabled.
	 * 
	 * @return Boolean status.
	 */
	public static Boolean isPrintWrite() {
		// Boolean.valueOf is true only for "true" in any case. A missing key or
		// "print.write.error" yields false.
		return Boolean.valueOf(getProperty("print.write"));
	}

	/**
	 * Gets if PRINT_READ is enabled.
	 * 
	 * @return Boolean status.
	 */
	public static Boolean isPrintRead() {
		return Boolean.valueOf(getProperty("print.read"));
	}

	/**
	 * Gets if PRINT_ERROR is enabled.
	 * 
	 * @return Boolean status.
	 */
	public static Boolean isPrintError() {
		return Boolean.valueOf(getProperty("print.error"));
	}

	/**
	 * Gets if PRINT_URL is enabled.
	 * 
	 * @return Boolean status.
	 */
	public static Boolean isPrintURL() {
		return Boolean.valueOf(getProperty("print.url"));
	}

	/**
	 * Gets if PRINT_DEBUG is enabled.
	 * 
	 * @return Boolean status.
	 */
	public static Boolean isPrintDebug() {
		return Boolean.valueOf(getProperty("print.debug"));
	}

	/**
	 * Gets if PRINT_INFO is enabled.
	 * 
	 * @return Boolean status.
	 */
	public static Boolean isPrintInfo() {
		return Boolean.valueOf(getProperty("print.info"));
	}

	/**
	 * Gets the piece size used on file managing.
	 * 
	 * @return Integer size.
	 */
	public static Integer getPieceSize() {
		// Integer getters throw NumberFormatException when the key is missing, not numeric, or
		// replaced by the "<name>.error" fallback.
		return Integer.valueOf(getProperty("piece.size"));
	}

	/**
	 * Gets the default timeout to create new connections.
	 * 
	 * @return Integer timeout.
	 */
	public static Integer getTimeoutConnect() {
		return Integer.valueOf(getProperty("timeout.connect"));
	}

	/**
	 * Gets the default timeout to consume stream over connections.
	 * 
	 * @return Integer timeout.
	 */
	public static Integer getTimeoutStream() {
		return Integer.valueOf(getProperty("timeout.stream"));
	}

	/**
	 * Gets the main host address including service interface.
	 * 
	 * @return String address.
	 */
	public static String getHostService() {
		// A missing key becomes the string "null" rather than null.
		return String.valueOf(getProperty("host.service"));
	}

	/**
	 * Gets the main host address excluding service interface.
	 * 
	 * @return String address.
	 */
	public static String getHostAddress() {
		return String.valueOf(getProperty("host.address"));
	}

	/**
	 * Gets the main host port to raw connections.
	 * 
	 * @return Integer port.
	 */
	public static Integer getHostPortRaw() {
		return Integer.valueOf(getProperty("host.port.raw"));
	}

	/**
	 * Gets the main host port to SSL connections.
	 * 
	 * @return Integer port.
	 */
	public static Integer getHostPortSSL() {
		return Integer.valueOf(getProperty("host.port.ssl"));
	}

	/**
	 * Gets the initial workers for pool reader.
	 * 
	 * @return Integer count.
	 */
	public static Integer getPieceReaderWorkers() {
		return Integer.valueOf(getProperty("piece.reader.workers"));
	}

	/**
	 * Gets the initial workers for pool writer.
	 * 
	 * @return Integer count.
	 */
	public static Integer getPieceWriterWorkers() {
		return Integer.valueOf(getProperty("piece.writer.workers"));
	}

	/**
	 * Gets the pool socket max size.
	 * 
	 * @return Integer size.
	 */
	public static Integer getPoolSocketSize() {
		return Integer.valueOf(getProperty("pool.socket.size"));
	}

	/**
	 * Gets the delay to start create queue.
	 * 
	 * @return Integer delay.
	 */
	public static Integer getPoolDelayCreate() {
		return Integer.valueOf(getProperty("pool.delay.create"));
	}

	/**
	 * Gets the delay to start delete queue.
	 * 
	 * @return Integer delay.
	 */
	public static Integer getPoolDelayDelete() {
		return Integer.valueOf(getProperty("pool.delay.delete"));
	}

	/**
	 * Gets the delay to start update queue.
	 * 
	 * @return Integer delay.
	 */
	public static Integer getPoolDelayUpdate() {
		return Integer.valueOf(getProperty("pool.delay.update"));
	}

	/**
	 * Gets the delay to start error queue.
	 * 
	 * @return Integer delay.
	 */
	public static Integer getPoolDelayError() {
		return Integer.valueOf(getProperty("pool.delay.error"));
	}

	/**
	 * Gets the delay to start sync queue.
	 * 
	 * @return Integer delay.
	 */
	public static Integer getPoolDelaySync() {
		return Integer.valueOf(getProperty("pool.delay.sync"));
	}

	/**
	 * Gets the delay to start info queue.
	 * 
	 * @return Integer delay.
	 */
	public static Integer getPoolDelayInfo() {
		return Integer.valueOf(getProperty("pool.delay.info"));
	}

	/**
	 * Gets the delay to start version queue.
	 * 
	 * @return Integer delay.
	 */
	public static Integer getPoolDelayVersion() {
		return Integer.valueOf(getProperty("pool.delay.version"));
	}

	/**
	 * Gets the delay to start stats queue.
	 * 
	 * @return Integer delay.
	 */
	public static Integer getPoolDelayStats() {
		return Integer.valueOf(getProperty("pool.delay.stats"));
	}

	/**
	 * Never throws. If the properties cannot be reached, the result is the name plus ".error", so
	 * "version" yields "version.error".
	 */
	private static String getProperty(String name) {
		try {
			return getProperties().getProperty(name);
		} catch (Throwable t) {
			return name + ".error";
		}
	}

	/**
	 * Loaded once under the class lock. The first lookup of any property also installs the
	 * JVM-wide default SSLContext as a side effect. Failures are only printed. Because properties
	 * is assigned before load, a failed load leaves an empty or partial set that is never retried.
	 */
	private static synchronized Properties getProperties() {
		if (properties == null) {
			try {
				String path = "resource/acio.build.properties";
				InputStream is = ClassLoader.getSystemResourceAsStream(path);
				properties = new Properties();
				properties.load(is);
				is.close();
				// Set after loading, so it overrides any username in the file.
				properties.put("username", System.getProperty("user.name"));
				// Config default SSL context
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(getKeyManager(), getTrustManager(), getSecureRandom());
				SSLContext.setDefault(ctx);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return properties;
	}

	/**
	 * Gets a local shared mapper.
	 */
	public static ObjectMapper getMapper() {
		// Created on first use and shared by every caller.
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		return mapper;
	}

	private static TrustManager[] getTrustManager()
			throws GeneralSecurityException {
		// Uses the platform's default trust store
		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		return factory.getTrustManagers();
	}

	private static KeyManager[] getKeyManager() {
		// An empty array means no client certificate is offered during TLS handshakes.
		return new KeyManager[0];
	}

	private static SecureRandom getSecureRandom() {
		return new SecureRandom();
	}

}
