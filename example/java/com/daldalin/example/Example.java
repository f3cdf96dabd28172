package com.daldalin.example;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.User;
import com.daldalin.io.APIFactory;
import com.daldalin.io.APIInterface;
import com.daldalin.io.core.AbstractConfig;
import com.daldalin.io.transfer.control.ControllerStatistics;

import java.io.File;

/**
 * Example of the library in use: signs up and in, uploads every file of a folder, downloads the
 * repository into another folder and prints the figures.
 * 
 * <pre>
 * Example usermail password folder download-folder
 * </pre>
 */
public class Example {

	public static void main(String[] args) throws Exception {
		APIInterface api = APIFactory.create(new AbstractConfig() {});

		User user = new User();
		user.setUsermail(args[0]);
		user.setPassword(Long.valueOf(args[1]));
		api.signUp(user);
		api.signUpConfirm(user);
		api.signIn(user.getUsermail(), user.getPassword(), "en");

		ControllerStatistics uploads = new ControllerStatistics();
		for (CloudFile file : api.mountAll(new File(args[2]))) {
			api.upload(uploads, file);
			System.out.println("uploaded " + file.getFilepathRelative() + file.getFilename() + " ("
					+ file.getFileSize() + " bytes)");
		}

		ControllerStatistics downloads = new ControllerStatistics();
		for (CloudFile file : api.getRepository().getFiles()) {
			// Into the second folder, from the first piece on.
			file.setFilepathAbsolute(new File(args[3], file.getFilepathRelative()).getPath());
			file.setLastSyncPiecePart(null);
			api.download(downloads, file);
			System.out.println("downloaded " + file.getFilepathRelative() + file.getFilename());
		}

		User details = api.getUser();
		System.out.println("storage: " + details.getStorageUsed() + " of " + details.getStorageSize()
				+ " bytes used, " + details.getStorageFree() + " free");
		System.out.println("sent " + uploads.getProgressTotalTransfer() + " bytes in " + uploads.getTotalTime()
				+ " ms, received " + downloads.getProgressTotalTransfer() + " bytes in " + downloads.getTotalTime()
				+ " ms");
		api.signOut();
	}
}
