package com.daldalin.io.handler;

/**
 * Error configuration:
 * 
 * <pre>
 * public void error(Throwable t);
 * </pre>
 */
public interface HandlerError {

	/**
	 * Handles optional error messages.
	 */
	public void error(Throwable t);

}
