package com.daldalin.io.pooling;

import com.daldalin.beans.packet.json.CloudDelete;
import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudUpdate;
import com.daldalin.beans.packet.json.Repository;
import com.daldalin.beans.packet.json.Synchronize;
import com.daldalin.io.APIException;
import com.daldalin.io.APIInterface;
import com.daldalin.io.AbstractManager;
import com.daldalin.io.internal.Context;
import com.daldalin.io.internal.Synchronizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Pooling implementation
 */
public class SynchronizePooling extends AbstractPooling<Synchronize> {

	/**
	 * The lock is static, so file operations and synchronizations are serialized across all
	 * instances, not just within one.
	 */
	private static final Object lock = new Object();

	private Synchronizer<CloudFile> synchronizerFile;

	private FileCreatePooling createFilePooling;
	private FileDeletePooling deleteFilePooling;
	private FileUpdatePooling updateFilePooling;

	private Date modified;

	/**
	 * Create and start a new polling
	 */
	public SynchronizePooling(AbstractManager api) {
		// The synchronizer and the three file poolings are created only after this call returns.
		super(api, "acio-pooling-sync", Context.getPoolDelaySync().intValue());

		// Instantiate synchronizers
		synchronizerFile = new Synchronizer<CloudFile>(
				createFilePooling = new FileCreatePooling(api),
				updateFilePooling = new FileUpdatePooling(api),
				deleteFilePooling = new FileDeletePooling(api));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected synchronized Synchronize take(APIInterface api) throws Throwable {
		// Without a signed-in session nothing is fetched.
		if (api.isSignedIn()) {
			Synchronize synchronize = api.getSynchronize();
			if (isToSynchronize(api, synchronize)) return synchronize(api, synchronize);
		}
		// Null when the account did not change, so this pooling's listeners hear only changes;
		// the files themselves reach listeners through the create, update and delete poolings.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset(APIInterface api) throws Throwable {
		synchronized (lock) {
			// Clearing modified makes the next take synchronize whatever timestamp the server
			// reports.
			modified = null;
			synchronizerFile.reset(api);
		}
	}

	/**
	 * Check whether the account changed since the last synchronization
	 */
	protected boolean isToSynchronize(APIInterface api, Synchronize sync) {
		// Only a strictly newer timestamp triggers a synchronization. For example, if the last
		// value is 10:00 and the server reports 10:00, nothing is done.
		if (modified == null || modified.before(sync.getLastModification())) {
			return true;
		}
		return false;
	}

	/**
	 * Execute all synchronization
	 * 
	 * @param api
	 *            API interface
	 * @param sync
	 *            Synchronize model instance
	 * @return the given synchronize instance
	 * @throws Throwable
	 */
	protected Synchronize synchronize(APIInterface api, Synchronize sync) throws Throwable {
		synchronized (lock) {
			// The timestamp is recorded once the files are synchronized, so a failed fetch is
			// repeated on the next take.
			Repository repository = api.getRepository();
			synchronizerFile.synchronize(repository.getFiles());
			modified = sync.getLastModification();
		}
		return sync;
	}

	/**
	 * Do cloud file put operation
	 * 
	 * @param api
	 *            API interface
	 * @param request
	 *            entity to persist in cloud
	 * @return response from server
	 * @throws IOException
	 * @throws APIException
	 */
	public CloudFile doSynchronizedFilePut(AbstractManager api, CloudFile request) throws IOException, APIException {
		CloudFile response;
		synchronized (lock) {
			// The server call and the local record happen under one lock, so a synchronization
			// cannot run between them.
			response = api.doAuthenticated(request, APIInterface.FILE_PUT);
			synchronizerFile.put(response);
		}
		return response;
	}

	/**
	 * Do cloud file update operation
	 * 
	 * @param api
	 *            API interface
	 * @param request
	 *            entity to update in cloud
	 * @return response from server
	 * @throws IOException
	 * @throws APIException
	 */
	public CloudFile doSynchronizedFileUpdate(AbstractManager api, CloudFile request) throws IOException, APIException {
		CloudFile response;
		synchronized (lock) {
			response = api.doAuthenticated(request, APIInterface.FILE_UPDATE);
			synchronizerFile.put(response);
		}
		return response;
	}

	/**
	 * Do cloud file bulk update operation
	 * 
	 * @param api
	 *            API interface
	 * @param update
	 *            entities to update in cloud
	 * @return response from server
	 * @throws IOException
	 * @throws APIException
	 */
	public CloudUpdate doSynchronizedBulkUpdate(AbstractManager api, CloudUpdate update) throws IOException,
			APIException {
		CloudUpdate response;
		synchronized (lock) {
			response = api.doAuthenticated(update, APIInterface.BULK_UPDATE);
			// The files returned by the server are recorded locally, not the ones that were sent.
			synchronizerFile.putAll(response.getFiles());
		}
		return response;
	}

	/**
	 * Do cloud file remove all operation
	 * 
	 * @param api
	 *            API interface
	 * @param request
	 *            entities to remove in cloud
	 * @return response from server
	 * @throws IOException
	 * @throws APIException
	 */
	public CloudDelete doSynchronizedBulkDelete(AbstractManager api, CloudDelete request) throws IOException,
			APIException {
		synchronized (lock) {

			// Only file ids are sent to the server, and the full local entries are kept for the
			// local removal.
			List<CloudFile> remoteFiles = new ArrayList<CloudFile>();
			List<CloudFile> localFiles = request.getFiles();

			if (localFiles != null) {
				for (CloudFile local : localFiles) {
					CloudFile remote = new CloudFile();
					remote.setFileId(local.getFileId());
					remoteFiles.add(remote);
				}
			}

			// Override message for remote
			request.setFiles(remoteFiles);

			api.doAuthenticated(request, APIInterface.BULK_DELETE);

			// Override message to local
			request.setFiles(localFiles);

			// This runs only if the server call did not throw. It uses the original entries, which
			// may be null if the request had none.
			synchronizerFile.removeAll(localFiles);
		}
		// Returns the request with its original file list, not the server response.
		return request;
	}

	/**
	 * File create pooling instance
	 * 
	 * @return the file create pooling
	 */
	public FileCreatePooling getCreateFilePooling() {
		return createFilePooling;
	}

	/**
	 * File delete pooling instance
	 * 
	 * @return the file delete pooling
	 */
	public FileDeletePooling getDeleteFilePooling() {
		return deleteFilePooling;
	}

	/**
	 * File update pooling instance
	 * 
	 * @return the file update pooling
	 */
	public FileUpdatePooling getUpdateFilePooling() {
		return updateFilePooling;
	}

}
