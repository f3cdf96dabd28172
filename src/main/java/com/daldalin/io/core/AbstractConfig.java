/*
 * Supplies default settings for the handler interfaces: events and SSL off, no proxy, and errors
 * printed as stack traces; subclasses override only what they need.
 */
package com.daldalin.io.core;

import com.daldalin.io.handler.HandlerConfig;
import com.daldalin.io.handler.HandlerError;
import com.daldalin.io.handler.HandlerProxy;

/**
 * Sets default configuration for all APIs.
 *
 */
public abstract class AbstractConfig implements HandlerConfig, HandlerError {

	@Override
	public boolean isEventEnabled() {
		return false;
	}

	@Override
	public boolean isSSLEnabled() {
		return false;
	}

	@Override
	public HandlerProxy getProxy() {
		return null;
	}

	@Override
	public void error(Throwable t) {
		t.printStackTrace();
	}

	/**
	 * Gets the acio version.
	 */
	public String getVersion() {
		return "12.11.12";
	}

}
