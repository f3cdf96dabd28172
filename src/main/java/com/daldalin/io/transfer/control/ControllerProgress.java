/*
 * Mutable holder for one transfer step: the position and size of a piece plus the piece count and
 * size of the whole file, on top of the connection counters it inherits.
 * ControllerStatistics.notifyProgress receives it and adds its piece size to the transferred
 * total.
 */
package com.daldalin.io.transfer.control;

import com.daldalin.io.connection.ConnectionStatistics;

public class ControllerProgress extends ConnectionStatistics {

    private int          piecePart;
    private int          pieceStart;
    /**
     * Byte length of this step's piece, the value summed into the running transferred total.
     */
    private long         pieceSize;

    private long         filePieces;
    private long         fileSize;

    public int getPiecePart() {
        return piecePart;
    }

    public int getPieceStart() {
        return pieceStart;
    }

    public long getPieceSize() {
        return pieceSize;
    }

    public long getFilePieces() {
        return filePieces;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setPiecePart(final int piecePart) {
        this.piecePart = piecePart;
    }

    public void setPieceStart(final int pieceStart) {
        this.pieceStart = pieceStart;
    }

    public void setPieceSize(final long pieceSize) {
        this.pieceSize = pieceSize;
    }

    public void setFilePieces(final long filePieces) {
        this.filePieces = filePieces;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

}
