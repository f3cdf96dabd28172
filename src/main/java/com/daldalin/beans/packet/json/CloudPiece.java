/*
 * Carries one piece of a file: the owning fileId, the piece's checksum, its start, part number and
 * size, and its bytes as Base64 text in data.
 */
package com.daldalin.beans.packet.json;

import com.daldalin.beans.packet.ProtocolPacket;

/**
 * One piece of a file; data is Base64 text.
 */
public class CloudPiece extends ProtocolPacket {

	private Long fileId;
	private Long pieceCRC32;
	private Integer pieceStart;
	private Integer piecePart;
	private Integer pieceSize;
	/**
	 * In standard Base64 without line breaks, the text is 4 × ceil(pieceSize / 3) characters long;
	 * for example, a 3000-byte piece gives 4000 characters.
	 */
	private String data;

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public Long getPieceCRC32() {
		return pieceCRC32;
	}

	public void setPieceCRC32(Long pieceCRC32) {
		this.pieceCRC32 = pieceCRC32;
	}

	public Integer getPieceStart() {
		return pieceStart;
	}

	public void setPieceStart(Integer pieceStart) {
		this.pieceStart = pieceStart;
	}

	public Integer getPiecePart() {
		return piecePart;
	}

	public void setPiecePart(Integer piecePart) {
		this.piecePart = piecePart;
	}

	public Integer getPieceSize() {
		return pieceSize;
	}

	public void setPieceSize(Integer pieceSize) {
		this.pieceSize = pieceSize;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
