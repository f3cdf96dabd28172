/*
 * Checks event delivery. Two APIs sign in to the same account: the first, with events off, makes
 * changes, and the second, with events on, must hear through its listeners the files created,
 * updated and deleted, along with version, report, statistics and exception values. Listeners add
 * to their lists from other threads, so every list is synchronized, and the test polls with
 * Accounts.await for up to ten seconds instead of asserting at once. Each test resets
 * config.events in finally whether or not the waits succeed. The last test checks that a
 * synchronization is still heard after one repository fetch throws.
 */
package com.daldalin.io;

import com.daldalin.beans.packet.json.CloudDelete;
import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.Report;
import com.daldalin.beans.packet.json.Repository;
import com.daldalin.beans.packet.json.Synchronize;
import com.daldalin.beans.packet.json.User;
import com.daldalin.beans.packet.json.Version;
import com.daldalin.io.connection.ConnectionStatistics;
import com.daldalin.io.listener.ExceptionListener;
import com.daldalin.io.listener.FileCreateListener;
import com.daldalin.io.listener.FileDeleteListener;
import com.daldalin.io.listener.FileUpdateListener;
import com.daldalin.io.listener.ReportListener;
import com.daldalin.io.listener.StatisticsListener;
import com.daldalin.io.listener.SynchronizeListener;
import com.daldalin.io.listener.VersionListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListenerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static <T> List<T> list() {
		// Synchronized because listener threads add to the list while the test thread reads it.
		return Collections.synchronizedList(new ArrayList<T>());
	}

	/** Waits until one of the heard file lists holds the file. */
	private static void await(final List<List<CloudFile>> heard, final CloudFile file) throws Exception {
		Accounts.await(new Callable<Boolean>() {
			public Boolean call() {
				// A synchronizedList does not make iteration atomic. Holding the list's own lock,
				// as Collections.synchronizedList requires, stops a concurrent add from throwing
				// ConcurrentModificationException partway through the loop.
				synchronized (heard) {
					for (List<CloudFile> files : heard) {
						// contains uses CloudFile.equals, which compares fileId, so a heard copy
						// matches the uploaded object even though it is a different instance.
						if (files.contains(file)) {
							return true;
						}
					}
					return false;
				}
			}
		});
	}

	/**
	 * Uses the same locking rule; returns true as soon as any polled value is an instance of kind,
	 * subclasses included.
	 */
	private static boolean heard(List<Object> polled, Class<?> kind) {
		synchronized (polled) {
			for (Object value : polled) {
				if (kind.isInstance(value)) {
					return true;
				}
			}
			return false;
		}
	}

	@Test
	public void listenersHearAnotherClientsChangesAndPolledValues() throws Exception {
		User user = Accounts.user();
		APIInterface first = Accounts.signedIn(user, new Accounts.Config());
		Accounts.Config config = new Accounts.Config();
		config.events = true;
		final APIInterface second = Accounts.signedIn(user, config);
		final List<List<CloudFile>> created = list();
		final List<List<CloudFile>> updated = list();
		final List<List<CloudFile>> deleted = list();
		final List<Object> polled = list();
		second.addListener(new FileCreateListener() {
			public void handle(List<CloudFile> files) {
				created.add(files);
			}
		});
		second.addListener(new FileUpdateListener() {
			public void handle(List<CloudFile> files) {
				updated.add(files);
			}
		});
		second.addListener(new FileDeleteListener() {
			public void handle(List<CloudFile> files) {
				deleted.add(files);
			}
		});
		second.addListener(new VersionListener() {
			public void handle(Version version) {
				polled.add(version);
			}
		});
		second.addListener(new ReportListener() {
			public void handle(Report report) {
				polled.add(report);
			}
		});
		second.addListener(new StatisticsListener() {
			public void handle(ConnectionStatistics statistics) {
				polled.add(statistics);
			}
		});
		second.addListener(new ExceptionListener() {
			public void handle(Throwable t) {
				polled.add(t);
			}
		});
		final List<List<CloudFile>> removed = list();
		FileCreateListener removedListener = new FileCreateListener() {
			public void handle(List<CloudFile> files) {
				removed.add(files);
			}
		};
		// Added and then removed straight away. The removed list must still be empty at the end,
		// which shows removeListener takes effect.
		second.addListener(removedListener);
		second.removeListener(removedListener);
		try {
			File file = StubRunListener.write(new File(folder.getRoot(), "shared.bin").getPath(), 100);
			CloudFile uploaded = first.upload(null, first.mount(null, file));
			await(created, uploaded);
			// Rewrites the file at 200 bytes so that the update carries changed content.
			StubRunListener.write(file.getPath(), 200);
			first.update(null, uploaded);
			await(updated, uploaded);
			CloudDelete delete = new CloudDelete();
			delete.setFiles(Arrays.asList(uploaded));
			first.delete(delete);
			await(deleted, uploaded);
			try {
				// Confirming a user that never signed up is refused, which gives the exception
				// listener an APIException. It is caught here so the test can go on.
				second.signUpConfirm(Accounts.user());
			} catch (APIException e) {
				// Refused, so it reaches the exception listeners.
			}
			Accounts.await(new Callable<Boolean>() {
				public Boolean call() {
					return heard(polled, APIException.class) && heard(polled, Version.class)
							&& heard(polled, Report.class) && heard(polled, ConnectionStatistics.class);
				}
			});
			// Checked only after every other event has arrived, so the removed listener has had
			// the same chance to be called.
			Assert.assertTrue(removed.isEmpty());
		} finally {
			config.events = false;
		}
	}

	@Test
	public void synchronizeListenerHearsAChangeOfTheAccount() throws Exception {
		User user = Accounts.user();
		APIInterface first = Accounts.signedIn(user, new Accounts.Config());
		Accounts.Config config = new Accounts.Config();
		config.events = true;
		APIInterface second = Accounts.signedIn(user, config);
		final List<Synchronize> heard = list();
		second.addListener(new SynchronizeListener() {
			public void handle(Synchronize synchronize) {
				heard.add(synchronize);
			}
		});
		try {
			// The wait below needs a Synchronize strictly after this value. Date.after gives false
			// for an equal time, so an unchanged timestamp never passes.
			final Date before = first.getSynchronize().getLastModification();
			File file = StubRunListener.write(new File(folder.getRoot(), "changed.bin").getPath(), 100);
			first.upload(null, first.mount(null, file));
			Accounts.await(new Callable<Boolean>() {
				public Boolean call() {
					synchronized (heard) {
						for (Synchronize synchronize : heard) {
							if (synchronize.getLastModification().after(before)) {
								return true;
							}
						}
						return false;
					}
				}
			});
		} finally {
			config.events = false;
		}
	}

	@Test
	public void aSynchronizationWhoseRepositoryFetchFailedIsDoneAgain() throws Exception {
		Accounts.Config config = new Accounts.Config();
		final AtomicBoolean failed = new AtomicBoolean();
		APIInterface api = Accounts.signedIn(Accounts.user(), new APIConnection(config) {
			@Override
			public Repository getRepository() throws IOException, APIException {
				// compareAndSet lets only the first call throw; every later call reaches the real
				// fetch.
				if (failed.compareAndSet(false, true)) {
					throw new IOException("connection lost");
				}
				return super.getRepository();
			}
		});
		final List<Synchronize> heard = list();
		api.addListener(new SynchronizeListener() {
			public void handle(Synchronize synchronize) {
				heard.add(synchronize);
			}
		});
		// Events are turned on only after sign-in and after the listener is registered.
		config.events = true;
		try {
			Accounts.await(new Callable<Boolean>() {
				public Boolean call() {
					return !heard.isEmpty();
				}
			});
			// A heard Synchronize together with failed being true shows that delivery went ahead
			// even though one getRepository call threw.
			Assert.assertTrue(failed.get());
		} finally {
			config.events = false;
		}
	}
}
