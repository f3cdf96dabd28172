package com.daldalin.io;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.User;
import com.daldalin.beans.protocol.Protocol;
import com.daldalin.io.core.AbstractConfig;
import com.daldalin.io.handler.HandlerProxy;
import com.daldalin.stub.StubService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;

/**
 * Test helpers: configs, fresh accounts on the stand-in service, and waiting for events.
 */
class Accounts {

	private static final AtomicInteger count = new AtomicInteger();

	/** A config whose events, SSL and proxy the test sets. */
	static class Config extends AbstractConfig {
		boolean events;
		boolean ssl;
		HandlerProxy proxy;

		@Override
		public boolean isEventEnabled() {
			return events;
		}

		@Override
		public boolean isSSLEnabled() {
			return ssl;
		}

		@Override
		public HandlerProxy getProxy() {
			return proxy;
		}
	}

	/** A user the service does not know yet. */
	static User user() {
		User user = new User();
		user.setUsermail("user" + count.incrementAndGet() + "@localhost");
		user.setPassword(4321L);
		return user;
	}

	/** A new confirmed account, signed in on a new API. */
	static APIInterface signedIn(User user, Config config) throws Exception {
		return signedIn(user, APIFactory.create(config));
	}

	/** A new confirmed account, signed in on the given API. */
	static APIInterface signedIn(User user, APIInterface api) throws Exception {
		api.signUp(user);
		api.signUpConfirm(user);
		api.signIn(user.getUsermail(), user.getPassword(), "en");
		return api;
	}

	static APIInterface signedIn() throws Exception {
		return signedIn(user(), new Config());
	}

	static StubService service() throws Exception {
		return StubService.start();
	}

	/** Runs the call, which must be refused with the protocol value. */
	static APIException refused(Protocol protocol, Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (APIException e) {
			Assert.assertEquals(protocol, e.getProtocol());
			return e;
		}
		throw new AssertionError("not refused");
	}

	/** Downloads the uploaded file from part 0 into dir and checks it against the original. */
	static void downloadSame(APIInterface api, CloudFile uploaded, File original, File dir) throws Exception {
		uploaded.setFilepathAbsolute(dir.getPath());
		uploaded.setLastSyncPiecePart(null);
		api.download(null, uploaded);
		Assert.assertArrayEquals(Files.readAllBytes(original.toPath()),
				Files.readAllBytes(new File(dir, uploaded.getFilename()).toPath()));
	}

	/** Waits up to ten seconds for the condition. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
