/*
 * Exercises the account life cycle against StubService: sign-up, confirmation, re-email, recovery,
 * sign-in, sign-out and invites. Each test builds its own API and gets a user the service has not
 * seen, so no test depends on another test's account. Refusals are checked with Accounts.refused,
 * which asserts the Protocol value of the APIException thrown. Several tests take a byte-counter
 * snapshot before a refused call and compare it afterwards, to show that the call sent nothing.
 */
package com.daldalin.io;

import com.daldalin.beans.packet.json.Invite;
import com.daldalin.beans.packet.json.User;
import com.daldalin.beans.protocol.Protocol;

import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;

public class AccountTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets a fresh API and a fresh
	 * mail from the shared counter.
	 */
	private final APIInterface api = APIFactory.create(new Accounts.Config());
	private final User user = Accounts.user();

	/**
	 * Wraps sign-in as a Callable so that Accounts.refused can run it and catch the APIException.
	 * The password is a parameter so a wrong one, such as 1L, can be tried.
	 */
	private Callable<Object> signIn(final APIInterface api, final Long password) {
		return new Callable<Object>() {
			public Object call() throws Exception {
				api.signIn(user.getUsermail(), password, "en");
				return null;
			}
		};
	}

	@Test
	public void signUpLeavesTheAccountUnconfirmed() throws Exception {
		api.signUp(user);
		Assert.assertNotNull(Accounts.service().account(user.getUsermail()));
		// Sign-up alone leaves the account unconfirmed, so signing in with the correct password is
		// refused with NOT_SIGNED_IN.
		Accounts.refused(Protocol.NOT_SIGNED_IN, signIn(api, user.getPassword()));
	}

	@Test
	public void signUpConfirmLetsTheAccountSignIn() throws Exception {
		api.signUp(user);
		api.signUpConfirm(user);
		api.signIn(user.getUsermail(), user.getPassword(), "en");
		Assert.assertTrue(api.isSignedIn());
	}

	@Test
	public void signUpReemailAnswersAnUnconfirmedAccount() throws Exception {
		api.signUp(user);
		api.signUpReemail(user);
	}

	@Test
	public void signUpRecoverAnswersAKnownAccount() throws Exception {
		Accounts.signedIn(user, new Accounts.Config());
		api.signUpRecover(user);
	}

	@Test
	public void signInKeepsTheTokenAndRefusesASecondOrAWrongPassword() throws Exception {
		APIInterface signed = Accounts.signedIn(user, new Accounts.Config());
		Assert.assertTrue(signed.isSignedIn());
		Assert.assertEquals(Long.valueOf(0), signed.getUser().getStorageUsed());
		// Snapshot of the byte counter. A second sign-in on an API that is already signed in must
		// be refused with NOT_SIGNED_OUT, and the count must not change.
		long bytes = signed.getStatistics().getOverallBytesCount();
		Accounts.refused(Protocol.NOT_SIGNED_OUT, signIn(signed, user.getPassword()));
		Assert.assertEquals(bytes, signed.getStatistics().getOverallBytesCount());
		// Uses the separate, never-signed-in api and password 1L, which differs from the 4321L set
		// by Accounts.user().
		Accounts.refused(Protocol.NOT_SIGNED_IN, signIn(api, 1L));
		Assert.assertFalse(api.isSignedIn());
	}

	/**
	 * 105 refusals in a row with events off, which goes past a hundred; the 30-second timeout
	 * turns a hang into a failure.
	 */
	@Test(timeout = 30000)
	public void moreThanAHundredRefusalsWithEventsOffEachComeBack() throws Exception {
		api.signUp(user);
		api.signUpConfirm(user);
		for (int i = 0; i < 105; i++) {
			Accounts.refused(Protocol.NOT_SIGNED_IN, signIn(api, 1L));
		}
	}

	@Test
	public void signOutDropsTheTokenAndSignedOutCallsSendNothing() throws Exception {
		final APIInterface signed = Accounts.signedIn(user, new Accounts.Config());
		signed.signOut();
		Assert.assertFalse(signed.isSignedIn());
		// After sign-out, getUser, getRepository and a second signOut must each be refused with
		// NOT_SIGNED_IN, and together they must leave this count unchanged.
		long bytes = signed.getStatistics().getOverallBytesCount();
		Accounts.refused(Protocol.NOT_SIGNED_IN, new Callable<Object>() {
			public Object call() throws Exception {
				return signed.getUser();
			}
		});
		Accounts.refused(Protocol.NOT_SIGNED_IN, new Callable<Object>() {
			public Object call() throws Exception {
				return signed.getRepository();
			}
		});
		Accounts.refused(Protocol.NOT_SIGNED_IN, new Callable<Object>() {
			public Object call() throws Exception {
				signed.signOut();
				return null;
			}
		});
		Assert.assertEquals(bytes, signed.getStatistics().getOverallBytesCount());
	}

	@Test
	public void inviteIsRecordedForTheAccount() throws Exception {
		Accounts.signedIn(user, new Accounts.Config()).invite(new Invite());
		// Reads the invites counter from the service's account record; one invite must give
		// exactly 1.
		Assert.assertEquals(1, Accounts.service().account(user.getUsermail()).invites);
	}
}
