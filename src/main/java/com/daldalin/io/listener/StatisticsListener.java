package com.daldalin.io.listener;

import com.daldalin.io.connection.ConnectionStatistics;

/**
 * Listener to receive connections statistics
 */
public interface StatisticsListener extends PollingListener<ConnectionStatistics> {

}
