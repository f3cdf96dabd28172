/*
 * Counters of command runs, faults and run times.
 */
package com.daldalin.io.thread;

public interface ThreadMetrics {
	
	public long getCommandFaults();

	public long getCommandRequests();
	
	public long getRunningTotal();

	public long getRunningAvg();

	public long getRunningMax();

	public long getRunningMin();
	
}
