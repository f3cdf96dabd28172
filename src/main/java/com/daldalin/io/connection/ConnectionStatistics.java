/*
 * Accumulates transfer timing and byte counts from samples passed to compute, and exposes running
 * totals, averages, extremes and recent rates. Cumulative delay totals split the wall-clock span
 * from the first start to the last stop in the ratio of the reported input and output delays.
 * Rates come from a sliding window of samples whose stop times lie within HISTORY_MILLIS of the
 * newest one. compute is synchronized and records the raw sample in lastMetric. merge replays
 * another instance's last sample into this one, and getClone copies the derived figures.
 */
package com.daldalin.io.connection;

import com.daldalin.io.internal.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionStatistics implements Cloneable {

	/**
	 * Window length in milliseconds for the rate history in getMetrics.
	 */
	public static final int 	HISTORY_MILLIS		= 15000;
		
	public static final long 	SECOND				= 1000;
	public static final long 	MINUTE				= SECOND * 60; 
	public static final long 	HOUR				= MINUTE * 60;
	public static final long 	KBYTE				= 1024;
	public static final long 	MBYTE				= KBYTE * 1024;
	public static final long 	GBYTE				= MBYTE * 1024;
	
	private boolean online;
	
	private long firstStart;
	private long lastStop;
	/**
	 * Raw arguments of the latest compute call; the finally block writes them even when the
	 * computation throws.
	 */
	private Metric lastMetric = new Metric();
	
	private long bps;
	private long bpsTotal;
	private long bpsCount;
	private long bpsMin;
	private long bpsMax;
	private long bpsAvg;
	
	private long outputBps;
	private long outputBpsSum;
	private long outputBpsSamples;
	private long outputBpsMin;
	private long outputBpsMax;
	private long outputBpsAvg;
	
	private long inputBps;
	private long inputBpsSum;
	private long inputBpsSamples;
	private long inputBpsMin;
	private long inputBpsMax;
	private long inputBpsAvg;
	
	/**
	 * The "Linear" sums add up the reported delays as given, while the matching "Total" fields
	 * rescale them to the real elapsed span.
	 */
	private long inputDelayTotalLinear;
	private long inputDelayMin;
	private long inputDelayMax;
	private long inputDelayTotal;
	private long inputDelaySamples;
	private long inputDelayAvg;
	
	private long outputDelayTotalLinear;
	private long outputDelayMin;
	private long outputDelayMax;
	private long outputDelayTotal;
	private long outputDelaySamples;
	private long outputDelayAvg;
	
	private long overallDelayTotalLinear;
	private long overallDelayTotal;
	private long overallDelaySamples;
	private long overallDelayAvg;
	
	private long inputBytesCount;
	private long outputBytesCount;
	private long overallBytesCount;
	
	/**
	 * Samples still inside the history window; only getMetrics adds to it and prunes it.
	 */
	private List<Metric> metrics = new ArrayList<Metric>();
	
	private class Metric {
		long start;
		long stop;
		long inputDelay;
		long inputBytes;
		long outputDelay;
		long outputBytes;
		long overallBytes;
		long overallDelay;
	}
	
	public boolean isOnline() {
		return online;
	}
	
	public long getFirstStart() {
		return firstStart;
	}
	
	public long getLastStart() {
		return lastMetric.start;
	}
	
	public long getLastStop() {
		return lastMetric.stop;
	}
	
	public long getLastInputDelay() {
		return lastMetric.inputDelay;
	}
	
	public long getLastOutputDelay() {
		return lastMetric.outputDelay;
	}
	
	public long getLastInputBytes() {
		return lastMetric.inputBytes;
	}
	
	public long getLastOutputBytes() {
		return lastMetric.outputBytes;
	}
	
	public long getBps() {
		return bps;
	}
	
	public long getBpsMin() {
		return bpsMin;
	}
	
	public long getBpsMax() {
		return bpsMax;
	}
	
	public long getBpsAvg() {
		return bpsAvg;
	}
	
	public long getInputDelayMin() {
		return inputDelayMin;
	}
	
	public long getInputDelayMax() {
		return inputDelayMax;
	}
	
	public long getInputDelayTotal() {
		return inputDelayTotal;
	}
	
	public double getInputDelayAvg() {
		return inputDelayAvg;
	}
	
	public long getOutputDelayMin() {
		return outputDelayMin;
	}
	
	public long getOutputDelayMax() {
		return outputDelayMax;
	}
	
	public long getOutputDelayTotal() {
		return outputDelayTotal;
	}
	
	public double getOutputDelayAvg() {
		return outputDelayAvg;
	}
	
	public long getOverallDelayTotal() {
		return overallDelayTotal;
	}
	
	public double getOverallDelayAvg() {
		return overallDelayAvg;
	}
	
	public long getInputBytesCount() {
		return inputBytesCount;
	}
	
	public long getOutputBytesCount() {
		return outputBytesCount;
	}
	
	public long getOverallBytesCount() {
		return overallBytesCount;
	}
	
	public long getOutputBps() {
		return outputBps;
	}
	
	public long getOutputBpsMin() {
		return outputBpsMin;
	}
	
	public long getOutputBpsMax() {
		return outputBpsMax;
	}
	
	public long getOutputBpsAvg() {
		return outputBpsAvg;
	}
	
	public long getInputBps() {
		return inputBps;
	}
	
	public long getInputBpsMin() {
		return inputBpsMin;
	}
	
	public long getInputBpsMax() {
		return inputBpsMax;
	}
	
	public long getInputBpsAvg() {
		return inputBpsAvg;
	}

	/**
	 * Only the other instance's latest sample is replayed, not its cumulative figures.
	 */
	public final void merge(ConnectionStatistics other){
		compute(
			other.lastMetric.start, 
			other.lastMetric.stop,
			other.lastMetric.inputDelay, 		
			other.lastMetric.inputBytes, 
			other.lastMetric.outputDelay, 	
			other.lastMetric.outputBytes 
		);
	}
			
	protected final synchronized void compute(
		long start, 
		long stop, 	
		long	inputDelay, 		
		long	inputBytes, 
		long 	outputDelay, 	
		long 	outputBytes 
	){
		try {	
			// A zero firstStart marks "no sample yet", so the first sample fixes the start of the
			// overall span.
			if (firstStart == 0){
				firstStart = start;
				lastStop = stop;
			} else {
				lastStop = stop;
			}
			
			inputBytesCount += inputBytes;
			outputBytesCount += outputBytes;					
			overallBytesCount += inputBytes + outputBytes;
			
			overallDelayTotalLinear += inputDelay + outputDelay;
			outputDelayTotalLinear += outputDelay;
			inputDelayTotalLinear += inputDelay;
			
			// Example: a first sample with start 1000, stop 1500, input delay 300 and output delay
			// 100 gives a span of 500 and a linear total of 400, so the input total is 300*500/400
			// = 375 and the output total is 125.
			overallDelayTotal = lastStop - firstStart;
			outputDelayTotal = proportion(outputDelayTotalLinear, overallDelayTotal, overallDelayTotalLinear);
			inputDelayTotal = proportion(inputDelayTotalLinear, overallDelayTotal, overallDelayTotalLinear);
			
			inputDelaySamples += 1;
			outputDelaySamples += 1;
			overallDelaySamples += 1;
			
			// Integer division; the sample counters have just been incremented, so they are at
			// least 1 and never zero here.
			inputDelayAvg = inputDelayTotal / inputDelaySamples;
			outputDelayAvg = outputDelayTotal / outputDelaySamples;
			overallDelayAvg = overallDelayTotal / overallDelaySamples;
					
			// These helpers treat a current value of 0 as unset, so a first sample, or a real 0
			// min, is replaced by the next update.
			inputDelayMax = max(inputDelayMax, inputDelay);
			outputDelayMax = max(outputDelayMax, outputDelay);
			
			inputDelayMin = min(inputDelayMin, inputDelay);
			outputDelayMin = min(outputDelayMin, outputDelay);	
			
			// The windowed aggregate, not the single sample, drives the rates computed next.
			Metric metric = getMetrics(start, stop, inputDelay, inputBytes, outputDelay, outputBytes);
			
			outputBps = bps(metric.outputBytes, metric.outputDelay);
			inputBps = bps(metric.inputBytes, metric.inputDelay);
			bps = bps(metric.overallBytes, metric.overallDelay);
			
			outputBpsSum += outputBps;
			inputBpsSum += inputBps;
			bpsTotal += bps;
			
			outputBpsSamples += 1;
			inputBpsSamples += 1;
			bpsCount += 1;
			
			// A zero rate still counts in the sum and sample count, so it lowers the average the
			// next time the average is recomputed; min, max and avg themselves are only updated
			// for positive rates.
			if (bps > 0){
				bpsAvg = bpsTotal / bpsCount;
				bpsMin = min(bpsMin, bps);
				bpsMax = max(bpsMax, bps);
			}
			
			if (inputBps > 0){
				inputBpsAvg = inputBpsSum / inputBpsSamples;
				inputBpsMin = min(inputBpsMin, inputBps);
				inputBpsMax = max(inputBpsMax, inputBps);
			}
			
			if (outputBps > 0){
				outputBpsAvg = outputBpsSum / outputBpsSamples;
				outputBpsMin = min(outputBpsMin, outputBps);
				outputBpsMax = max(outputBpsMax, outputBps);
			}
					
		} catch (Throwable t){
			// Errors are logged and swallowed, so callers never see a failure from compute.
			Logger.error(t);
		} finally {
			lastMetric.start = start;
			lastMetric.stop = stop;
			lastMetric.inputDelay = inputDelay;
			lastMetric.outputDelay = outputDelay;
			lastMetric.inputBytes = inputBytes;
			lastMetric.outputBytes = outputBytes;
		}
	}
	
	/**
	 * Adds the new sample to the history, drops entries whose stop is more than HISTORY_MILLIS
	 * before the new stop, and sums the rest. The summed delays are then rescaled to the window's
	 * real span. The new sample is always kept, since its own difference is 0.
	 */
	private Metric getMetrics(
			long start, 
			long stop, 	
			long	inputDelay, 		
			long	inputBytes, 
			long 	outputDelay, 	
			long 	outputBytes 
	){
		Metric allMetric = new Metric();
		Metric newMetric = new Metric();
		
		newMetric.inputDelay = inputDelay;
		newMetric.inputBytes = inputBytes;
		
		newMetric.outputDelay = outputDelay;
		newMetric.outputBytes = outputBytes;
		
		newMetric.start = start;
		newMetric.stop = stop;
		
		newMetric.overallBytes = inputBytes + outputBytes;
		newMetric.overallDelay = stop - start;
		
		metrics.add(newMetric);

		Iterator<Metric> iterator = metrics.iterator();
		while (iterator.hasNext()){
			Metric itMetric = iterator.next();
			long diffTimestamp = newMetric.stop - itMetric.stop;
			if (diffTimestamp > HISTORY_MILLIS){
				iterator.remove();
			} else {
				
				allMetric.overallBytes += itMetric.overallBytes;
				allMetric.inputBytes += itMetric.inputBytes;
				allMetric.outputBytes += itMetric.outputBytes;
				
				allMetric.inputDelay += itMetric.inputDelay;
				allMetric.outputDelay += itMetric.outputDelay;
				
				// allMetric.start begins at 0, and min treats 0 as unset, so the first kept sample
				// sets it.
				allMetric.start = min(allMetric.start, itMetric.start);
				allMetric.stop = max(allMetric.stop, itMetric.stop);
				
			}
		}
		
		long taskDelay = allMetric.inputDelay + allMetric.outputDelay;
		long timeDelay = allMetric.stop - allMetric.start;
		
		// Example: window delays of 300 input and 100 output make a task delay of 400, giving 75%
		// and 25%; over a span of 500 these become 375 and 125. Whole percents truncate, so a
		// third becomes 33.
		long inputDelayPercent = proportion(allMetric.inputDelay, 100, taskDelay);
		long outputDelayPercent = proportion(allMetric.outputDelay, 100, taskDelay);
		
		allMetric.inputDelay = proportion(inputDelayPercent, timeDelay, 100);
		allMetric.outputDelay = proportion(outputDelayPercent, timeDelay, 100);
		allMetric.overallDelay = timeDelay;
		
		return allMetric;
	}
	
	protected final long max(long current, long update){
		// Example for both helpers: min(0, 5) = 5, min(5, 3) = 3, min(5, 7) = 5; max works the
		// same way with the comparison reversed.
		return (update <= current && current != 0)?
			current: update;
	}
	
	protected final long min(long current, long update){
		return (update >= current && current != 0)?
			current: update;
	}
	
	protected final double max(double current, double update){
		return (!(update > current) && current != 0)?
			current: update;
	}
	
	protected final double min(double current, double update){
		return (!(update < current) && current != 0)?
			current: update;
	}

	protected final long delay(long start, long stop){
		// Returns 0 rather than a negative value when stop is not after start.
		return stop > start? stop - start: 0;
	}
	
	protected final long bps(double bytes, double delay){
		// Delay is in milliseconds: 2048 bytes over 500 ms gives 2048 / 0.5 = 4096 per second.
		// With no positive delay the byte count itself is returned.
		if (delay > 0.0){
			return (long) (bytes / (delay / SECOND));
		} else {
			return (long) bytes;
		}
	}
	
	protected final long proportion(
		double value, 
		double finalProportion, 
		double initialProportion
	){
		// Computes value * finalProportion / initialProportion, truncated to long, and returns 0
		// when the divisor is not positive.
		return (long) (initialProportion > 0.0? value * finalProportion / initialProportion: 0.0);
	}
	
	/**
	 * Builds the copy field by field with the given online flag. Running sums, sample counts,
	 * firstStart, lastStop and the history list are not copied, so a compute call on the clone
	 * starts those cumulative figures from zero.
	 */
	public ConnectionStatistics getClone(boolean online){

		ConnectionStatistics stats = new ConnectionStatistics();
		
		stats.lastMetric.start = this.lastMetric.start;
		stats.lastMetric.stop = this.lastMetric.stop;
		stats.lastMetric.inputDelay = this.lastMetric.inputDelay;
		stats.lastMetric.inputBytes = this.lastMetric.inputBytes;
		stats.lastMetric.outputDelay = this.lastMetric.outputDelay;
		stats.lastMetric.outputBytes = this.lastMetric.outputBytes;
		
		stats.online = online;
		stats.bps = this.bps;
		stats.bpsMin = this.bpsMin;
		stats.bpsMax = this.bpsMax;
		stats.bpsAvg = this.bpsAvg;
		stats.outputBps = this.outputBps;
		stats.outputBpsMin = this.outputBpsMin;
		stats.outputBpsMax = this.outputBpsMax;
		stats.outputBpsAvg = this.outputBpsAvg;
		stats.inputBps = this.inputBps;
		stats.inputBpsMin = this.inputBpsMin;
		stats.inputBpsMax = this.inputBpsMax;
		stats.inputBpsAvg = this.inputBpsAvg;
				
		stats.inputDelayMin = this.inputDelayMin;
		stats.inputDelayMax = this.inputDelayMax;
		stats.inputDelayTotal = this.inputDelayTotal;
		stats.inputDelayAvg = this.inputDelayAvg;
		stats.outputDelayMin = this.outputDelayMin;
		stats.outputDelayMax = this.outputDelayMax;
		stats.outputDelayTotal = this.outputDelayTotal;
		stats.outputDelayAvg = this.outputDelayAvg;
		stats.overallDelayTotal = this.overallDelayTotal;
		stats.overallDelayAvg = this.overallDelayAvg;
		stats.inputBytesCount = this.inputBytesCount;
		stats.outputBytesCount = this.outputBytesCount;
		stats.overallBytesCount = this.overallBytesCount;
		
		return stats;
	}
}
