/*
 * Decides for every file known locally or in the remote repository whether it should be uploaded,
 * downloaded, deleted or left alone, and passes single-file transfers to download, upload and
 * update executors. synchronize keys both sides by CRC32 plus file name and counts the pieces each
 * side holds against the remote piece count. It writes the chosen state and resume position into
 * the packet and returns a packet-to-state map. Transfer methods substitute a fresh
 * ControllerStatistics when no controller is given, and bulk update and delete go to inherited
 * doSynchronizedBulk methods.
 */
package com.daldalin.io;

import com.daldalin.beans.enums.SyncType;
import com.daldalin.beans.packet.json.CloudDelete;
import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudUpdate;
import com.daldalin.io.handler.HandlerConfig;
import com.daldalin.io.transfer.ExecutorDownload;
import com.daldalin.io.transfer.ExecutorUpdate;
import com.daldalin.io.transfer.ExecutorUpload;
import com.daldalin.io.transfer.control.ControllerStatistics;
import com.daldalin.io.transfer.control.ControllerTransfer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encarregada de todas as transferencias da API.
 */
public abstract class AbstractTransfer extends AbstractListener {
	/**
	 * Each executor receives this instance as its owner.
	 */
	private ExecutorDownload executorDownload = new ExecutorDownload(this);
	private ExecutorUpdate executorUpdate;
	private ExecutorUpload executorUpload = new ExecutorUpload(this);

	AbstractTransfer(HandlerConfig config) {
		super(config);
		this.executorUpdate = new ExecutorUpdate(this);
	}

	@Override
	public Map<CloudFile, SyncType> synchronize(Collection<CloudFile> localPackets, boolean syncLocal,
			boolean syncRemote) throws IOException, APIException {
		// The remote listing is fetched whatever syncRemote is; with syncRemote false it goes
		// unused, so every local file is judged local-only. Likewise, with syncLocal false every
		// remote file becomes SHOULD_DOWNLOAD.
		List<CloudFile> remotePackets = getRepository().getFiles();
		Map<CloudFile, SyncType> results = new HashMap<>();

		// Union of keys from both sides, so each file is visited once even when present on both.
		Set<String> allKeys = new HashSet<>();
		Map<String, CloudFile> localMap = new HashMap<>();
		Map<String, CloudFile> remoteMap = new HashMap<>();
		if (syncLocal) {
			mapIt(localPackets, localMap, allKeys);
		}
		if (syncRemote) {
			mapIt(remotePackets, remoteMap, allKeys);
		}
		for (String key : allKeys) {
			CloudFile localPacket = localMap.get(key);
			CloudFile remotePacket = remoteMap.get(key);

			if (localPacket != null && remotePacket != null) {// os 2 existem
				// partes enviadas ao servidor
				Integer lastLocalPart = localPacket.getLastFoundPiecePart();
				Integer lastLocalStart = localPacket.getLastFoundPieceStart();
				// partes existentes no servidor
				Integer lastRemotePart = remotePacket.getLastSyncPiecePart();
				Integer lastRemoteStart = remotePacket.getLastSyncPieceStart();

				// quantidade de partes
				int lastLocalParts = safe(lastLocalPart, -1) + 1;
				int lastRemoteParts = safe(lastRemotePart, -1) + 1;
				// Both sides are measured against the server's piece count, so a local file whose
				// piece layout changed is compared against the remote layout.
				long expectedPieces = remotePacket.getFilePieces();

				// se ja aquele arquivo foi envio para o servido
				boolean localCompleted = expectedPieces == lastLocalParts;
				// se o arquivo ja existe no servidor
				boolean remoteCompleted = expectedPieces == lastRemoteParts;

				SyncType localSync = safe(localPacket.getSynctype(), SyncType.DESYNCHRONIZED);
				// A download resumes from the pieces already found locally.
				if (remoteCompleted && !localCompleted) {
					// servidor tem o arquivo completo mas local esta
					// incompleto = baixar arquivo
					localPacket.setLastSyncPiecePart(lastLocalPart);
					localPacket.setLastSyncPieceStart(lastLocalStart);
					localPacket.setSynctype(SyncType.SHOULD_DOWNLOAD);
					results.put(localPacket, SyncType.SHOULD_DOWNLOAD);
				} else if (!remoteCompleted && localCompleted) {
					// O servidor nao tem o arquivo completo mas o local tem;
					// Subir o arquivo para o servidor
					localPacket.setLastSyncPiecePart(lastRemotePart);
					localPacket.setLastSyncPieceStart(lastRemoteStart);
					localPacket.setSynctype(SyncType.SHOULD_UPLOAD);
					results.put(localPacket, SyncType.SHOULD_UPLOAD);
				} else if (remoteCompleted && localCompleted) {
					// esta sincronizado dos 2 lados
					localPacket.setSynctype(SyncType.SYNCHRONIZED);
					results.put(localPacket, SyncType.SYNCHRONIZED);
				} else {

					// Neither side is complete, so the packet's previous direction decides whether
					// an interrupted transfer continues; any other state is inconsistent.
					if (SyncType.DOWNLOADING.equals(localSync) || SyncType.SHOULD_DOWNLOAD.equals(localSync)) {
						localPacket.setLastSyncPiecePart(lastLocalPart);
						localPacket.setLastSyncPieceStart(lastLocalStart);
						localPacket.setSynctype(SyncType.SHOULD_DOWNLOAD);
						results.put(localPacket, SyncType.SHOULD_DOWNLOAD);
					} else if (SyncType.UPLOADING.equals(localSync) || SyncType.SHOULD_UPLOAD.equals(localSync)) {
						localPacket.setLastSyncPiecePart(lastRemotePart);
						localPacket.setLastSyncPieceStart(lastRemoteStart);
						localPacket.setSynctype(SyncType.SHOULD_UPLOAD);
						results.put(localPacket, SyncType.SHOULD_UPLOAD);
					} else {
						// inconsistente
						localPacket.setSynctype(SyncType.DESYNCHRONIZED);
						results.put(localPacket, SyncType.DESYNCHRONIZED);
					}
				}

			} else if (localPacket != null && remotePacket == null) {
				// existe somente local = subir arquivo/deletar local

				switch (safe(localPacket.getSynctype(), SyncType.DESYNCHRONIZED)) {
				// With no remote copy, the sync position is cleared so the upload starts from the
				// first piece. A null state counts as DESYNCHRONIZED.
				case DESYNCHRONIZED:
					localPacket.setLastSyncPiecePart(null);
					localPacket.setLastSyncPieceStart(null);
					localPacket.setSynctype(SyncType.SHOULD_UPLOAD);
					results.put(localPacket, SyncType.SHOULD_UPLOAD);
					break;
				// A file that was due for download or update, was downloading, or was synchronized
				// but is no longer remote is marked for local deletion.
				case SHOULD_DOWNLOAD:
					localPacket.setSynctype(SyncType.SHOULD_DELETE);
					results.put(localPacket, SyncType.SHOULD_DELETE);
					break;
				case SHOULD_UPDATE:
					localPacket.setSynctype(SyncType.SHOULD_DELETE);
					results.put(localPacket, SyncType.SHOULD_DELETE);
					break;
				case DOWNLOADING:
					// Interessante.. porque ele esta baixando um aquivo que
					// nao existe na nuvem
					localPacket.setSynctype(SyncType.SHOULD_DELETE);
					results.put(localPacket, SyncType.SHOULD_DELETE);
					break;
				case SYNCHRONIZED:
					localPacket.setSynctype(SyncType.SHOULD_DELETE);
					results.put(localPacket, SyncType.SHOULD_DELETE);
					break;
				// Remaining states, such as UPLOADING or SHOULD_UPLOAD, restart the upload from
				// the first piece because the server holds nothing.
				default:
					localPacket.setLastSyncPiecePart(null);
					localPacket.setLastSyncPieceStart(null);
					localPacket.setSynctype(SyncType.SHOULD_UPLOAD);
					results.put(localPacket, SyncType.SHOULD_UPLOAD);
					break;
				}

			} else if (localPacket == null && remotePacket != null) {
				// existe somente remoto = baixar
				remotePacket.setLastSyncPiecePart(null);
				remotePacket.setLastSyncPieceStart(null);
				remotePacket.setSynctype(SyncType.SHOULD_DOWNLOAD);
				results.put(remotePacket, SyncType.SHOULD_DOWNLOAD);
			}

		}
		return results;
	}

	@Override
	public CloudFile download(ControllerTransfer controller, CloudFile packet) throws IOException, APIException {
		// The fallback statistics object is built on every call, even when a controller is passed.
		return this.executorDownload.download(packet, safe(controller, new ControllerStatistics()));
	}

	@Override
	public CloudFile upload(ControllerTransfer controller, CloudFile packet) throws IOException, APIException {
		return this.executorUpload.upload(packet, safe(controller, new ControllerStatistics()));
	}

	@Override
	public CloudFile update(ControllerTransfer controller, CloudFile packet) throws IOException, APIException {
		// Setando os dados do modo preliminar
		String path = packet.getFilepathAbsolute();
		String name = packet.getFilename();

		// The file is located as the absolute directory plus the file name.
		File file = new File(path, name);
		// Only checksum, piece sizes, piece count and size are copied from the freshly mounted
		// description, so the packet keeps its other fields, such as sync state and positions.
		CloudFile update = mount(null, file);

		packet.setFileCRC32(update.getFileCRC32());
		packet.setFileFirstPieceSize(update.getFileFirstPieceSize());
		packet.setFileNormalPieceSize(update.getFileNormalPieceSize());
		packet.setFilePieces(update.getFilePieces());
		packet.setFileSize(update.getFileSize());

		return this.executorUpdate.update(packet, safe(controller, new ControllerStatistics()));
	}

	@Override
	public CloudUpdate update(CloudUpdate packet) throws IOException, APIException {
		return doSynchronizedBulkUpdate(packet);
	}

	@Override
	public CloudDelete delete(CloudDelete packet) throws IOException, APIException {
		return doSynchronizedBulkDelete(packet);
	}

	/**
	 * A later packet with the same key replaces an earlier one in partMap. With CRC 123 and name
	 * a.txt the key is "123_a.txt", so an edited file whose CRC changed appears as one local-only
	 * entry and one remote-only entry.
	 */
	private void mapIt(Collection<CloudFile> packets, Map<String, CloudFile> partMap, Set<String> allKeys) {
		for (CloudFile file : packets) {
			String key = file.getFileCRC32() + "_" + file.getFilename();
			partMap.put(key, file);
			allKeys.add(key);
		}
	}

	/**
	 * Returns value unless it is null, in which case fallback; the fallback is evaluated by the
	 * caller either way.
	 */
	public <T> T safe(T value, T fallback) {
		if (value != null) {
			return value;
		} else {
			return fallback;
		}
	}

}
