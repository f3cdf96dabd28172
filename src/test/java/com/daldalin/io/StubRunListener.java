/*
 * Prepares a JUnit run once, before any test: testRunStarted starts StubService, writes five
 * random-byte files sized around the library's piece size, and then signs up and confirms the
 * account named by the usermail and password system properties. TransferTest reuses write to
 * create its own files.
 */
package com.daldalin.io;

import com.daldalin.beans.packet.json.User;
import com.daldalin.io.core.AbstractConfig;
import com.daldalin.io.internal.Context;
import com.daldalin.stub.StubService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Before any test: starts the stand-in file service, writes TestAPI's test_upload folder and
 * creates the account of the usermail and password system properties through the library.
 */
public class StubRunListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		StubService.start();
		int piece = Context.getPieceSize();
		write("test_upload/small.bin", piece / 2);
		write("test_upload/two.bin", 2 * piece);
		// Sizes straddle piece boundaries. With a 1000-byte piece they are 500, 2000, 3333, 1000
		// and 1001 bytes.
		write("test_upload/large.bin", 3 * piece + piece / 3);
		write("test_upload/.hidden.bin", piece);
		write("test_upload/folder/inner.bin", piece + 1);
		User user = new User();
		user.setUsermail(System.getProperty("usermail"));
		// Long.valueOf throws NumberFormatException when the password property is missing or not a
		// number, which fails the run before any test starts.
		user.setPassword(Long.valueOf(System.getProperty("password")));
		APIInterface api = APIFactory.create(new AbstractConfig() {});
		api.signUp(user);
		api.signUpConfirm(user);
	}

	static File write(String path, int size) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		// Seeding with the size gives every file of a given size the same content on every run.
		new Random(size).nextBytes(data);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}
}
