/*
 * Downloads a file piece by piece into a local FileStream, starting at the last synced part. For
 * each part it requests the piece over an authenticated connection, writes the data at the piece's
 * start offset and reports progress. A failed part is retried after a pause until it succeeds or
 * the controller asks to cancel. Each controller callback is wrapped so a throwing listener does
 * not end the transfer. On every exit the stream is closed and notifyStop is sent.
 */
package com.daldalin.io.transfer;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudPiece;
import com.daldalin.io.APIException;
import com.daldalin.io.APIInterface;
import com.daldalin.io.AbstractTransfer;
import com.daldalin.io.connection.ConnectionStream;
import com.daldalin.io.internal.Context;
import com.daldalin.io.transfer.control.ControllerProgress;
import com.daldalin.io.transfer.control.ControllerTransfer;
import com.daldalin.io.transfer.stream.FileStream;

import java.io.IOException;

/**
 * Base unit that executes download process.
 */
public class ExecutorDownload
		extends AbstractExecutor {

	private AbstractTransfer api;

	public ExecutorDownload(AbstractTransfer api) {
		this.api = api;
	}

	/**
	 * Downloads the file piece by piece, retrying failed pieces
	 * @param filePacket the file to start download
	 * @param controller the call back object
	 * @return the file up to date of download
	 * @throws IOException connection problems
	 * @throws APIException problems reported by the API
	 */
	public CloudFile download(CloudFile filePacket, ControllerTransfer controller)
			throws IOException, APIException {
		// These checks run before the stream is opened, so a missing field throws without any
		// controller callback.
		if (filePacket.getFilepathAbsolute() == null) {
			throw new NullPointerException("filepath cannot be null");
		}
		if (filePacket.getFilename() == null) {
			throw new NullPointerException("filename cannot be null");
		}
		if (filePacket.getFileId() == null) {
			throw new NullPointerException("fileId cannot be null");
		}
		if (filePacket.getFileSize() == null) {
			throw new NullPointerException("fileSize cannot be null");
		}

		final FileStream stream = new FileStream(filePacket, true);
		stream.setSize(filePacket.getFileSize());
		try {
			try {				
				try {
					controller.notifyStart(filePacket);
				} catch (Throwable t) {

				}

				// Resumes at the recorded part itself, e.g. a recorded part 4 restarts at 4, or at
				// part 0 when none is recorded.
				int piecePart = safe(filePacket.getLastSyncPiecePart(), 0 /* first */);
				while (piecePart < filePacket.getFilePieces()
						&& controller.isToCancel(filePacket) == false) {
					CloudPiece piecePacket = new CloudPiece();
					piecePacket.setFileId(filePacket.getFileId());
					piecePacket.setPiecePart(piecePart);

					boolean completed = false;
					// Each pass retries the same part. The part number advances only after this
					// loop ends, even when it ends by cancel.
					while (completed == false && controller.isToCancel(filePacket) == false) {
						try {
							ConnectionStream conn = api.newStreamIn();
							piecePacket = api.doAuthenticated(conn, piecePacket, APIInterface.PIECE_GET);
							Integer pos = piecePacket.getPieceStart();
							String data = piecePacket.getData();
						
							/* Prevent writing to file */
							if (controller.isToCancel(filePacket) == true) {
								return filePacket;
							}

							stream.writeString(pos, data);
							
							ControllerProgress progress = new ControllerProgress();
							progress.setPieceSize(piecePacket.getPieceSize());
							progress.setPiecePart(piecePacket.getPiecePart());
							progress.setPieceStart(piecePacket.getPieceStart());
							progress.setFilePieces(filePacket.getFilePieces());
							progress.setFileSize(filePacket.getFileSize());
							progress.merge(conn);
							
							try {
								controller.notifyProgress(filePacket, progress);
							} catch (Throwable t) {

							}

							completed = true;

						} catch (APIException e) {
							// Only a missing file ends the download. A missing piece or any other
							// protocol code waits the connect timeout and retries the same part.
							switch (e.getProtocol()) {
								case FILE_DOESTN_EXIST:
									throw e;
								case PIECE_DOESTN_EXIST:
									try {
										Thread.sleep(Context.getTimeoutConnect());
									} catch (Throwable t) {

									}

									try {
										controller.notifyRetry(filePacket, piecePacket);
									} catch (Throwable t) {

									}

									break;
								default:
									try {
										Thread.sleep(Context.getTimeoutConnect());
									} catch (Throwable t) {

									}

									try {
										controller.notifyRetry(filePacket, piecePacket);
									} catch (Throwable t) {

									}

									break;
							}
						} catch (Throwable t) {
							try {
								Thread.sleep(Context.getTimeoutConnect());
							} catch (Throwable r) {

							}

							try {
								controller.notifyRetry(filePacket, piecePacket);
							} catch (Throwable r) {

							}
						}
					}

					++piecePart;
				}

			} catch (APIException e) {
				try {
					controller.notifyError(filePacket, e);
				} catch (Throwable t) {

				}
				throw e;
			} catch (Throwable t) {
				try {
					controller.notifyError(filePacket, t);
				} catch (Throwable r) {

				}
				throw new IOException("unknown error: " + t.getMessage());
			}
		} finally {
			// The stream is closed before notifyStop, whether the download succeeded, was
			// cancelled or failed.
			try {
				stream.close();
			} catch (Throwable t) {

			}

			try {
				controller.notifyStop(filePacket);
			} catch (Throwable t) {

			}
		}

		return filePacket;
	}
}
