/*
 * Describes one file as it is sent and received: its id, checksum, size and piece layout, its
 * absolute and relative paths, and its synchronization bookkeeping. Equality and hashing rest on
 * fileId once it is set and fall back to object identity before that. Because of this, a copy that
 * came back from elsewhere is found by id in lists and sets, as ListenerTest relies on.
 */
package com.daldalin.beans.packet.json;

import com.daldalin.beans.enums.SyncType;
import com.daldalin.beans.packet.ProtocolPacket;

import java.util.Date;

/**
 * A file, its piece layout and its synchronization state.
 */
public class CloudFile extends ProtocolPacket {

	private Long fileId;
	private Long fileCRC32;
	private Long fileSize;
	private Long filePieces;
	private String filename;
	private String filepathAbsolute;
	private String filepathRelative;
	private String filenameGroup;
	private Date lastModificationServerTime;
	private Boolean marked;
	private Integer fileNormalPieceSize;
	private Integer fileFirstPieceSize;
	private Integer lastFoundPieceStart;
	private Integer lastFoundPiecePart;
	/**
	 * Callers reset this to null before a download so that it starts from the first piece, as
	 * Example and Accounts.downloadSame do.
	 */
	private Integer lastSyncPiecePart;
	private Integer lastSyncPieceStart;
	/**
	 * Every new instance starts DESYNCHRONIZED, so the state is not null unless a caller sets it
	 * to null.
	 */
	private SyncType synctype = SyncType.DESYNCHRONIZED;

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public Long getFileCRC32() {
		return fileCRC32;
	}

	public void setFileCRC32(Long fileCRC32) {
		this.fileCRC32 = fileCRC32;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public Long getFilePieces() {
		return filePieces;
	}

	public void setFilePieces(Long filePieces) {
		this.filePieces = filePieces;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilepathAbsolute() {
		return filepathAbsolute;
	}

	public void setFilepathAbsolute(String filepathAbsolute) {
		this.filepathAbsolute = filepathAbsolute;
	}

	public String getFilepathRelative() {
		return filepathRelative;
	}

	public void setFilepathRelative(String filepathRelative) {
		this.filepathRelative = filepathRelative;
	}

	public String getFilenameGroup() {
		return filenameGroup;
	}

	public void setFilenameGroup(String filenameGroup) {
		this.filenameGroup = filenameGroup;
	}

	public Date getLastModificationServerTime() {
		return lastModificationServerTime;
	}

	public void setLastModificationServerTime(Date lastModificationServerTime) {
		this.lastModificationServerTime = lastModificationServerTime;
	}

	public Boolean getMarked() {
		return marked;
	}

	public void setMarked(Boolean marked) {
		this.marked = marked;
	}

	public Integer getFileNormalPieceSize() {
		return fileNormalPieceSize;
	}

	public void setFileNormalPieceSize(Integer fileNormalPieceSize) {
		this.fileNormalPieceSize = fileNormalPieceSize;
	}

	public Integer getFileFirstPieceSize() {
		return fileFirstPieceSize;
	}

	public void setFileFirstPieceSize(Integer fileFirstPieceSize) {
		this.fileFirstPieceSize = fileFirstPieceSize;
	}

	public Integer getLastFoundPieceStart() {
		return lastFoundPieceStart;
	}

	public void setLastFoundPieceStart(Integer lastFoundPieceStart) {
		this.lastFoundPieceStart = lastFoundPieceStart;
	}

	public Integer getLastFoundPiecePart() {
		return lastFoundPiecePart;
	}

	public void setLastFoundPiecePart(Integer lastFoundPiecePart) {
		this.lastFoundPiecePart = lastFoundPiecePart;
	}

	public Integer getLastSyncPiecePart() {
		return lastSyncPiecePart;
	}

	public void setLastSyncPiecePart(Integer lastSyncPiecePart) {
		this.lastSyncPiecePart = lastSyncPiecePart;
	}

	public Integer getLastSyncPieceStart() {
		return lastSyncPieceStart;
	}

	public void setLastSyncPieceStart(Integer lastSyncPieceStart) {
		this.lastSyncPieceStart = lastSyncPieceStart;
	}

	public SyncType getSynctype() {
		return synctype;
	}

	public void setSynctype(SyncType synctype) {
		this.synctype = synctype;
	}

	/**
	 * Equal by fileId. A file with no fileId yet equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		// Without a fileId, or when o is not a CloudFile (including null), this falls back to
		// reference equality. For example, two new CloudFile objects with null ids are unequal
		// even if every other field matches.
		if (fileId == null || !(o instanceof CloudFile)) {
			return this == o;
		}
		// Only ids are compared, so two instances with fileId 7 are equal even if their names or
		// sizes differ. If this side has an id and the other side has none, Long.equals(null)
		// gives false.
		return fileId.equals(((CloudFile) o).fileId);
	}

	/**
	 * Agrees with equals: the id's hash when fileId is set, otherwise the identity hash. Setting
	 * fileId while the object sits in a HashSet or is a HashMap key moves its bucket, so remove it
	 * before setting fileId and add it again afterwards.
	 */
	@Override
	public int hashCode() {
		return fileId != null ? fileId.hashCode() : System.identityHashCode(this);
	}

}
