/*
 * Aggregates transfer events from any number of files into one set of counters and timestamps,
 * each update made under the object's own monitor so concurrent callbacks don't lose increments.
 * Start events add file sizes to the expected total and progress events add piece sizes to the
 * transferred total; both totals feed the percent and remaining-time estimates. Errors go to an
 * injected handler, or to the logger when the object is built without one.
 */
package com.daldalin.io.transfer.control;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudPiece;
import com.daldalin.io.connection.ConnectionStatistics;
import com.daldalin.io.handler.HandlerError;
import com.daldalin.io.internal.Logger;

public class ControllerStatistics extends ConnectionStatistics implements ControllerTransfer, HandlerError {

    private long         startTimestamp;
    private long         stopTimestamp;
    private long         startCount;
    private long         stopCount;
    private long         retryCount;
    private long         waitCount;
    private long         errorCount;

    private long         progressTotalPieces;
    private long         progressTotalTransfer;
    private long         progressTotalFileSize;

    /**
     * Receives errors from notifyError and from logging failures; points at this object when the
     * no-argument constructor is used.
     */
    private HandlerError errorHandler;

    public ControllerStatistics(final HandlerError errorHandler) {
        this.errorHandler = errorHandler;
    }

    public ControllerStatistics() {
        errorHandler = this;
    }

    // Unboxes the value, falling back to the default when it is null
    private long safe(final Long value, final long safe) {
        try {
            // A null value surfaces as a NullPointerException during unboxing, which the catch
            // turns into the fallback.
            return value;
        } catch (final Throwable t) {
            return safe;
        }
    }

    @Override
    public void notifyStart(final CloudFile cloudFile) {
        synchronized (this) {

            // Only the first start sets the timestamp, so with several files the running time
            // spans from the earliest start.
            if (startTimestamp == 0) {
                startTimestamp = System.currentTimeMillis();
            }

            // A null file size counts as zero.
            progressTotalFileSize += safe(cloudFile.getFileSize(), 0L);

            startCount++;
        }
    }

    @Override
    public void notifyStop(final CloudFile cloudFile) {
        synchronized (this) {
            stopTimestamp = System.currentTimeMillis();
            stopCount++;
        }
    }

    @Override
    public void notifyProgress(final CloudFile cloudFile, final ControllerProgress step) {
        synchronized (this) {
            merge(step);

            // Progress moves the stop timestamp too, so getTotalTime grows while pieces arrive,
            // not only when a file finishes.
            stopTimestamp = System.currentTimeMillis();

            progressTotalTransfer += safe(step.getPieceSize(), 0L);
            progressTotalPieces++;
        }
    }

    @Override
    public void notifyError(final CloudFile cloudFile, final Throwable t) {
        synchronized (this) {
            try {
                // The count still goes up if the handler throws, because the increment sits in
                // finally.
                errorHandler.error(t);
            } finally {
                errorCount++;
            }
        }
    }

    @Override
    public void notifyRetry(final CloudFile cloudFile, final CloudPiece piece) {
        synchronized (this) {
            try {
                // A logging failure goes to the error handler instead of escaping the callback;
                // the retry is counted either way.
                Logger.logObject(piece);
            } catch (final Throwable t) {
                errorHandler.error(t);
            } finally {
                retryCount++;
            }
        }
    }

    /**
     * Not part of ControllerTransfer; counts waits the same way notifyRetry counts retries.
     */
    public void notifyWaiting(final CloudFile cloudFile, final CloudPiece piece) {
        synchronized (this) {
            try {
                Logger.logObject(piece);
            } catch (final Throwable t) {
                errorHandler.error(t);
            } finally {
                waitCount++;
            }
        }
    }

    @Override
    public boolean isToCancel(final CloudFile cloudFile) {
        // Never requests cancellation; a subclass can override this.
        return false;
    }

    public long getPercent() {
        try {
            // Example: 250 of 1000 bytes gives 250 * 100 / 1000 = 25. Before any file has started
            // the total is zero, the division throws ArithmeticException and the method returns 0.
            return getProgressTotalTransfer() * 100 / getProgressTotalFileSize();
        } catch (final Throwable t) {
            return 0;
        }
    }

    public long getRunningSeconds() {
        try {
            return getTotalTime() / SECOND;
        } catch (final Throwable t) {
            return 0;
        }
    }

    public long getPendingSeconds() {
        try {
            final long totalBytes = getProgressTotalFileSize();
            final long transferredBytes = getProgressTotalTransfer();
            final long pendingBytes = totalBytes - transferredBytes;
            // Example: 6000 bytes left with getBps at 1500 gives 4. A zero rate throws
            // ArithmeticException and the method returns Long.MAX_VALUE.
            return pendingBytes / getBps();
        } catch (final Throwable t) {
            return Long.MAX_VALUE;
        }
    }

    public long getTotalTime() {
        // Milliseconds, since both ends come from System.currentTimeMillis: from the first start
        // to the latest progress or stop event.
        return stopTimestamp - startTimestamp;
    }

    @Override
    public void error(final Throwable t) {
        Logger.error(t);
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    public long getStartCount() {
        return startCount;
    }

    public long getStopCount() {
        return stopCount;
    }

    public long getRetryCount() {
        return retryCount;
    }

    public long getWaitCount() {
        return waitCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getProgressTotalPieces() {
        return progressTotalPieces;
    }

    public long getProgressTotalTransfer() {
        return progressTotalTransfer;
    }

    public long getProgressTotalFileSize() {
        return progressTotalFileSize;
    }

}
