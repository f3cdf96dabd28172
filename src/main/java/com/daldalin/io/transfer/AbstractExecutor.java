/*
 * A base for transfer executors. It builds the descriptor of one file piece and, when a stream is
 * given, fills it with that piece's data and checksum.
 */
package com.daldalin.io.transfer;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudPiece;
import com.daldalin.io.transfer.stream.FileStream;

import java.io.IOException;

public abstract class AbstractExecutor {

	public final CloudPiece getCloudPiece(CloudFile file, FileStream stream, int start, int part)
			throws IOException {
		CloudPiece piece = new CloudPiece();

		piece.setFileId(file.getFileId());
		piece.setPieceStart(start);
		piece.setPiecePart(part);

		int firstSize = file.getFileFirstPieceSize().intValue();
		int normalSize = file.getFileNormalPieceSize().intValue();
		// Part 0 takes the file's first-piece size and every other part the normal size, e.g. part
		// 3 gets the normal size.
		piece.setPieceSize((part == 0 ? firstSize : normalSize));

		if (stream != null) {
			int size = piece.getPieceSize();
			int pos = piece.getPieceStart().intValue();
			String string = stream.readString(pos, size);
			Long crc32 = stream.getPieceCRC32(string);
			piece.setPieceCRC32(crc32);
			piece.setData(string);
		}

		return piece;
	}
	
	public <T> T safe(T value, T safe) {
		return (value != null ? value : safe);
	}
}
