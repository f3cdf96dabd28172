/*
 * Logs file-transfer progress and piece retries. Each notification first goes to the inherited
 * statistics handler, then a line is built from getPercent, getBps and getPendingSeconds and
 * written through Logger.
 */
package com.daldalin.io.listener;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudPiece;
import com.daldalin.io.internal.Logger;
import com.daldalin.io.transfer.control.ControllerProgress;
import com.daldalin.io.transfer.control.ControllerStatistics;

/**
 * test interface
 * 
 */
public class ControllerJUnit extends ControllerStatistics {

	@Override
	public void notifyProgress(CloudFile instruction, ControllerProgress step) {
		super.notifyProgress(instruction, step);

		String message = new String();
		message += getPercent() + "%";
		message += " at ";
		message += (getBps() / KBYTE) + " Kbp/s";
		message += " finish in ";
		message += getPendingSeconds() + " seconds";

		// A logged line has the form "<filename> 42% at 128 Kbp/s finish in 30 seconds".
		Logger.info(instruction.getFilename() + " " + message);
	}

	@Override
	public void notifyRetry(CloudFile instruction, CloudPiece piece) {
		// The parent handler runs before the retried piece number is logged.
		super.notifyRetry(instruction, piece);
		String message = new String();
		message += instruction.getFilename();
		message += " Retry piece: ";
		message += piece.getPiecePart();
		Logger.info(message);
	}

}
