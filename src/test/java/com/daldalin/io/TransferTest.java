/*
 * Tests the upload, download, synchronize, update and delete calls of APIInterface end to end, on
 * files written by StubRunListener.write into a TemporaryFolder. Most tests take a signed-in API
 * from Accounts and check both the CloudFile records the calls return and what getRepository
 * reports afterwards. File sizes are multiples and fractions of the library's piece size, so
 * first, normal and last pieces are all exercised. Two tests drive FileStream directly for its
 * name checks.
 */
package com.daldalin.io;

import com.daldalin.beans.enums.SyncType;
import com.daldalin.beans.packet.json.CloudDelete;
import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudUpdate;
import com.daldalin.beans.packet.json.User;
import com.daldalin.beans.protocol.Protocol;
import com.daldalin.io.internal.Context;
import com.daldalin.io.transfer.control.ControllerStatistics;
import com.daldalin.io.transfer.stream.FileStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every expected size and count below is derived from this value, so the tests follow whatever
	 * piece size the library uses.
	 */
	private final int piece = Context.getPieceSize();

	private File write(File dir, String name, int size) throws Exception {
		return StubRunListener.write(new File(dir, name).getPath(), size);
	}

	@Test
	public void mountDescribesFilesAndSkipsHiddenOnes() throws Exception {
		File root = folder.newFolder("root");
		// Two and a half pieces, laid out with the short piece first. With a 1000-byte piece that
		// is 500 + 1000 + 1000: 3 pieces, the last being part 2 starting at byte 1500, as the
		// asserts below expect.
		File file = write(root, "sub/a.bin", 2 * piece + piece / 2);
		write(root, ".hidden.bin", 10);
		write(root, ".folder/b.bin", 10);
		// Both the dot-named file and everything under the dot-named folder must be left out,
		// leaving only sub/a.bin.
		List<CloudFile> files = APIFactory.create(new Accounts.Config()).mountAll(root);
		Assert.assertEquals(1, files.size());
		CloudFile mounted = files.get(0);
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(file.toPath()));
		Assert.assertEquals("a.bin", mounted.getFilename());
		Assert.assertEquals(Long.valueOf(crc.getValue()), mounted.getFileCRC32());
		Assert.assertEquals(Long.valueOf(file.length()), mounted.getFileSize());
		Assert.assertEquals(Long.valueOf(3), mounted.getFilePieces());
		Assert.assertEquals(Integer.valueOf(piece / 2), mounted.getFileFirstPieceSize());
		Assert.assertEquals(Integer.valueOf(piece), mounted.getFileNormalPieceSize());
		Assert.assertEquals(Integer.valueOf(2), mounted.getLastFoundPiecePart());
		Assert.assertEquals(Integer.valueOf(piece / 2 + piece), mounted.getLastFoundPieceStart());
		// The relative path is the folder below root with a separator at both ends; the group is
		// the root folder's own name.
		Assert.assertEquals(File.separator + "sub" + File.separator, mounted.getFilepathRelative());
		Assert.assertEquals("root", mounted.getFilenameGroup());
	}

	@Test
	public void uploadedFilesOfEveryLayoutDownloadTheSameAndSynchronize() throws Exception {
		APIInterface api = Accounts.signedIn();
		File up = folder.newFolder("up");
		File down = folder.newFolder("down");
		long total = 0;
		// One byte short of a piece, exactly one, exactly two, and two and a half: these need 1,
		// 1, 2 and 3 pieces, the sum of 7 checked below.
		for (int size : new int[] { piece - 1, piece, 2 * piece, 2 * piece + piece / 2 }) {
			write(up, size + ".bin", size);
			total += size;
		}
		ControllerStatistics controller = new ControllerStatistics();
		for (CloudFile file : api.mountAll(up)) {
			// Each upload's returned record goes to Accounts.downloadSame together with its source
			// file.
			Accounts.downloadSame(api, api.upload(controller, file), new File(up, file.getFilename()), down);
		}
		Assert.assertEquals(4, controller.getStartCount());
		Assert.assertEquals(4, controller.getStopCount());
		Assert.assertEquals(1 + 1 + 2 + 3, controller.getProgressTotalPieces());
		Assert.assertEquals(total, controller.getProgressTotalTransfer());
		User user = api.getUser();
		Assert.assertEquals(Long.valueOf(total), user.getStorageUsed());
		Assert.assertEquals(Long.valueOf(user.getStorageSize() - total), user.getStorageFree());
		// Remounting gives fresh records for the now-uploaded files, and each of the four must
		// come back SYNCHRONIZED.
		Map<CloudFile, SyncType> states = api.synchronize(api.mountAll(up), true, true);
		Assert.assertEquals(4, states.size());
		for (SyncType state : states.values()) {
			Assert.assertEquals(SyncType.SYNCHRONIZED, state);
		}
	}

	@Test
	public void synchronizeGivesEachFileItsState() throws Exception {
		APIInterface api = Accounts.signedIn();
		File local = folder.newFolder("local");
		// remote.bin is written outside local and only uploaded, so synchronize should report it
		// as SHOULD_DOWNLOAD.
		api.upload(null, api.mount(null, write(folder.getRoot(), "remote.bin", piece + 3)));
		api.upload(null, api.mount(null, write(local, "both.bin", 2 * piece)));
		CloudFile localOnly = api.mount(local, write(local, "local.bin", 5));
		CloudFile gone = api.mount(local, write(local, "gone.bin", 7));
		// A file absent on the server but already marked SYNCHRONIZED is expected to be
		// SHOULD_DELETE. The same absence with a null state gives SHOULD_UPLOAD.
		gone.setSynctype(SyncType.SYNCHRONIZED);
		CloudFile stateless = api.mount(local, write(local, "stateless.bin", 9));
		stateless.setSynctype(null);
		CloudFile both = api.mount(local, new File(local, "both.bin"));
		Map<CloudFile, SyncType> states = api.synchronize(Arrays.asList(localOnly, gone, both, stateless), true, true);
		// There are five states for four inputs; the extra one is remote.bin, found by name
		// because synchronize creates its record.
		Assert.assertEquals(5, states.size());
		Assert.assertEquals(SyncType.SHOULD_UPLOAD, states.get(localOnly));
		Assert.assertEquals(SyncType.SHOULD_UPLOAD, states.get(stateless));
		Assert.assertEquals(SyncType.SHOULD_DELETE, states.get(gone));
		Assert.assertEquals(SyncType.SYNCHRONIZED, states.get(both));
		for (Map.Entry<CloudFile, SyncType> state : states.entrySet()) {
			if ("remote.bin".equals(state.getKey().getFilename())) {
				Assert.assertEquals(SyncType.SHOULD_DOWNLOAD, state.getValue());
			}
		}
	}

	@Test
	public void updateSendsTheChangedFile() throws Exception {
		APIInterface api = Accounts.signedIn();
		File file = write(folder.getRoot(), "changing.bin", piece + 5);
		CloudFile uploaded = api.upload(null, api.mount(null, file));
		// Overwrites the same path with two pieces and seven bytes, so update must resend the
		// grown file under the one stored record.
		write(folder.getRoot(), "changing.bin", 2 * piece + 7);
		CloudFile updated = api.update(null, uploaded);
		Assert.assertEquals(Long.valueOf(2 * piece + 7), api.getRepository().getFiles().get(0).getFileSize());
		Accounts.downloadSame(api, updated, file, folder.newFolder("down"));
	}

	@Test
	public void cancelledUploadResumesWhereItStopped() throws Exception {
		APIInterface api = Accounts.signedIn();
		File file = write(folder.getRoot(), "long.bin", 3 * piece + 1);
		CloudFile mounted = api.mount(null, file);
		ControllerStatistics cancelling = new ControllerStatistics() {
			@Override
			public boolean isToCancel(CloudFile cloudFile) {
				// Asks to cancel as soon as one piece has been counted, so the first upload stops
				// after part 0.
				return getProgressTotalPieces() >= 1;
			}
		};
		api.upload(cancelling, mounted);
		Assert.assertEquals(1, cancelling.getProgressTotalPieces());
		// Part 0 is recorded as the last synced part, which is where the second upload resumes.
		Assert.assertEquals(Integer.valueOf(0), api.getRepository().getFiles().get(0).getLastSyncPiecePart());
		ControllerStatistics rest = new ControllerStatistics();
		CloudFile uploaded = api.upload(rest, mounted);
		// 3 * piece + 1 bytes needs four pieces: one went in the cancelled upload, and the resumed
		// upload sends the other three.
		Assert.assertEquals(3, rest.getProgressTotalPieces());
		Accounts.downloadSame(api, uploaded, file, folder.newFolder("down"));
	}

	@Test
	public void downloadOfAMissingFileFails() throws Exception {
		final APIInterface api = Accounts.signedIn();
		final CloudFile missing = new CloudFile();
		// An id that no stored file has, so the download is refused with FILE_DOESTN_EXIST.
		missing.setFileId(Long.MAX_VALUE);
		missing.setFilename("missing.bin");
		missing.setFilepathAbsolute(folder.getRoot().getPath());
		missing.setFileSize(10L);
		missing.setFilePieces(1L);
		final ControllerStatistics controller = new ControllerStatistics();
		Accounts.refused(Protocol.FILE_DOESTN_EXIST, new Callable<Object>() {
			public Object call() throws Exception {
				return api.download(controller, missing);
			}
		});
		// The refusal must also reach the controller as exactly one error.
		Assert.assertEquals(1, controller.getErrorCount());
	}

	@Test(expected = IOException.class)
	public void fileStreamRefusesANameOutsideItsFolder() throws Exception {
		// A name that climbs out of the folder with .. must make the constructor throw
		// IOException.
		new FileStream(folder.newFolder("inside").getPath(), "../outside.bin", true);
	}

	@Test
	public void fileStreamWritesABareNameWithNoFolder() throws Exception {
		// A null folder with a bare name must be accepted; delete is called at once so the file
		// does not stay in the working directory.
		new FileStream(null, "acio-bare-name.bin", true).delete();
	}

	@Test
	public void getSynchronizeMovesWhenFilesChange() throws Exception {
		APIInterface api = Accounts.signedIn();
		// The modification time of the synchronize query must move forward after an upload changes
		// the files.
		Date before = api.getSynchronize().getLastModification();
		api.upload(null, api.mount(null, write(folder.getRoot(), "new.bin", 10)));
		Assert.assertTrue(api.getSynchronize().getLastModification().after(before));
	}

	@Test
	public void bulkDeleteRemovesTheFiles() throws Exception {
		APIInterface api = Accounts.signedIn();
		CloudFile kept = api.upload(null, api.mount(null, write(folder.getRoot(), "kept.bin", 10)));
		CloudFile deleted = api.upload(null, api.mount(null, write(folder.getRoot(), "deleted.bin", 20)));
		// The repository lists files in upload order, and its records must equal the ones the
		// uploads returned.
		Assert.assertEquals(Arrays.asList(kept, deleted), api.getRepository().getFiles());
		CloudDelete delete = new CloudDelete();
		delete.setFiles(Arrays.asList(deleted));
		api.delete(delete);
		Assert.assertEquals(Arrays.asList(kept), api.getRepository().getFiles());
	}

	@Test
	public void bulkUpdateChangesNamesPathsAndMarks() throws Exception {
		APIInterface api = Accounts.signedIn();
		CloudFile file = api.upload(null, api.mount(null, write(folder.getRoot(), "old.bin", 10)));
		// The record is changed locally and sent as a CloudUpdate, then read back from the
		// repository to prove that the name, relative path and mark were stored.
		file.setFilename("new.bin");
		file.setFilepathRelative("/moved/");
		file.setMarked(true);
		CloudUpdate update = new CloudUpdate();
		update.setFiles(Arrays.asList(file));
		api.update(update);
		CloudFile stored = api.getRepository().getFiles().get(0);
		Assert.assertEquals("new.bin", stored.getFilename());
		Assert.assertEquals("/moved/", stored.getFilepathRelative());
		Assert.assertTrue(stored.getMarked());
	}
}
