package com.daldalin.io.handler;

/**
 * Basic configurations:
 * 
 * <pre>
 * public boolean isEventEnabled();
 * public boolean isSSLEnabled();
 * public HandlerProxy getProxy();
 * </pre>
 */
public interface HandlerConfig {

	/**
	 * It returns true to enable event notifications.
	 */
	public boolean isEventEnabled();

	/**
	 * It returns true to enable SSL.
	 */
	public boolean isSSLEnabled();

	/**
	 * Gets the proxy to connect through.
	 */
	public HandlerProxy getProxy();

}
