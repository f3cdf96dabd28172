/*
 * Runs JUnit tests against the live API obtained from api(): error and info reporting, user and
 * version queries, deleting every repository file, parallel upload of test_upload, parallel
 * download into test_download, and measuring the bytes a synchronization exchanges. Upload and
 * download tests each build one runnable per file. All of a test's runnables share one statistics
 * controller, which is reported once the ThreadManager has run them.
 */
package com.daldalin.io;

import com.daldalin.beans.packet.json.CloudDelete;
import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.Repository;
import com.daldalin.beans.packet.json.User;
import com.daldalin.beans.packet.json.Version;
import com.daldalin.io.connection.ConnectionStatistics;
import com.daldalin.io.core.AbstractRunnable;
import com.daldalin.io.core.AbstractTest;
import com.daldalin.io.listener.ControllerJUnit;
import com.daldalin.io.thread.ThreadManager;
import com.daldalin.io.transfer.control.ControllerStatistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

public class TestAPI extends AbstractTest {

	@Test
	public void testReportError() throws Throwable {
		String message = "junit message error";
		// Passes as long as reporting throws nothing; no result is checked.
		api().reportError(new Throwable(message));
	}

	@Test
	public void testReportInfo() throws Throwable {
		api().reportInfo();
	}

	@Test
	public void testGetUser() throws Throwable {
		User user = api().getUser();
		Assert.assertNotNull(user.getStorageSize());
		Assert.assertNotNull(user.getStorageUsed());
		Assert.assertNotNull(user.getStorageFree());
	}

	@Test
	public void versionTest() throws Throwable {
		Version version = api().getVersion();
		Assert.assertNotNull(version.getWinDownloadList());
		Assert.assertNotNull(version.getMacDownloadList());
		Assert.assertNotNull(version.getLinDownloadList());
		Assert.assertNotNull(version.getVersion());
	}

	@Test
	public void testDeleteAll() throws Throwable {
		Repository repository = api().getRepository();
		CloudDelete packet = new CloudDelete();
		// Every file listed in the repository is sent in a single bulk delete.
		packet.setFiles(repository.getFiles());
		api().delete(packet);
	}

	@Test
	public void testUploadAll() throws Throwable {
		List<CloudFile> files = api().mountAll(new File("test_upload"));
		// When mountAll returns null the test does nothing and passes.
		if (files != null) {
			ThreadManager tm = new ThreadManager(this, "upload", 9, 3);
			// One controller is shared by all upload tasks so the final report covers the whole
			// batch.
			final ControllerStatistics stat = new ControllerJUnit();
			List<Runnable> runnables = new ArrayList<Runnable>();
			for (final CloudFile cloudFile : files) {
				runnables.add(new AbstractRunnable(this) {
					@Override
					public void execute() throws Throwable {
						TestAPI.this.api().upload(stat, cloudFile);
					}
				});
			}
			tm.execute(runnables);
			report(stat);
		}
	}

	@Test
	public void testDownloadAll() throws Throwable {
		// When the repository lists no files the download test does nothing and passes.
		List<CloudFile> files = api().getRepository().getFiles();
		if (files != null) {
			ThreadManager tm = new ThreadManager(this, "download", 16, 8);
			final ControllerStatistics stat = new ControllerJUnit();
			List<Runnable> runnables = new ArrayList<Runnable>();
			for (final CloudFile cloudFile : files) {
				runnables.add(new AbstractRunnable(this) {
					@Override
					public void execute() throws Throwable {
						String filepath = cloudFile.getFilepathAbsolute();
						// Prefixing the path with test_download/ writes the copies under that
						// directory instead of the file's recorded location.
						cloudFile.setFilepathAbsolute(new StringBuilder("test_download/").append(filepath).toString());
						// Clearing the found and sync positions makes every download start from
						// the first piece rather than resume.
						cloudFile.setLastFoundPiecePart(null);
						cloudFile.setLastFoundPieceStart(null);
						cloudFile.setLastSyncPiecePart(null);
						cloudFile.setLastSyncPieceStart(null);
						TestAPI.this.api().download(stat, cloudFile);
					}
				});
			}
			tm.execute(runnables);
			report(stat);
		}
	}

	@Test
	public void testSynchronize() throws Throwable {
		// Bytes are read before and after getSynchronize and only printed; the test asserts
		// nothing about the difference.
		ConnectionStatistics beforeStats = api().getStatistics();
		api().getSynchronize();
		ConnectionStatistics afterStats = api().getStatistics();
		
		long before = beforeStats.getOverallBytesCount();
		long after = afterStats.getOverallBytesCount();
		
		System.out.println(new StringBuilder("Before Bytes: ").append(before).toString());
		System.out.println(new StringBuilder("After Bytes: ").append(after).toString());
		System.out.println(new StringBuilder("Diff Bytes: ").append(after-before).toString());
	}

}
