package com.daldalin.io.listener;

/**
 * Listener to catch all unexpected exceptions.
 */
public interface ExceptionListener extends PollingListener<Throwable> {

}
