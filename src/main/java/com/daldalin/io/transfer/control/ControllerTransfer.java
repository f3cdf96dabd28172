/*
 * Callbacks for the lifecycle of each file's transfer: start, progress per piece, retry, error and
 * stop, plus a query asking whether that transfer should be cancelled.
 */
package com.daldalin.io.transfer.control;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudPiece;

public interface ControllerTransfer {

    void notifyProgress(CloudFile cloudFile, ControllerProgress step);

    void notifyStart(CloudFile cloudFile);

    void notifyStop(CloudFile cloudFile);

    void notifyError(CloudFile cloudFile, Throwable t);

    void notifyRetry(CloudFile cloudFile, CloudPiece piece);

    boolean isToCancel(CloudFile cloudFile);

}
