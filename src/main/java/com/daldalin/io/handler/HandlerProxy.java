package com.daldalin.io.handler;

/**
 * Configures a proxy to create client connection.
 * 
 * <pre>
 * public String getHost();
 * public int getPort();
 * public int getType();
 * </pre>
 */
public interface HandlerProxy {

	/* Defines an HTTP type proxy. */
	public static int HTTP_TYPE = 0;

	/* Defines an SOCK type proxy. */
	public static int SOCK_TYPE = 1;

	/**
	 * Gets the host name.
	 */
	public String getHost();

	/**
	 * Gets the port number.
	 */
	public int getPort();

	/**
	 * Gets the type: HTTP_TYPE or SOCK_TYPE.
	 */
	public int getType();

}
