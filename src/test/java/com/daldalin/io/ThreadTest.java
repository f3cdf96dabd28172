/*
 * Checks ThreadManager. The first test runs ten AbstractRunnable tasks, one of which throws, and
 * checks that all ten ran, that the one failure reached the HandlerError, and that a killed
 * manager refuses new work with InterruptedException. The second test checks that kill, with and
 * without awaiting, lets a caller that is blocked in execute on two tasks return.
 */
package com.daldalin.io;

import com.daldalin.io.core.AbstractRunnable;
import com.daldalin.io.handler.HandlerError;
import com.daldalin.io.thread.ThreadCommand;
import com.daldalin.io.thread.ThreadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

public class ThreadTest {

	@Test
	public void everyTaskRunsFailuresReachTheHandlerAndKillStops() throws Exception {
		final List<Throwable> errors = new ArrayList<Throwable>();
		HandlerError handler = new HandlerError() {
			// Synchronized because ArrayList has no locking of its own and the handler may be
			// called concurrently.
			public synchronized void error(Throwable t) {
				errors.add(t);
			}
		};
		final AtomicInteger ran = new AtomicInteger();
		// One shared instance, so assertSame can prove that the handler got the thrown object
		// itself and not a wrapper.
		final IllegalStateException failure = new IllegalStateException("task failed");
		List<Runnable> tasks = new ArrayList<Runnable>();
		for (int i = 0; i < 10; i++) {
			final boolean fails = i == 3;
			tasks.add(new AbstractRunnable(handler) {
				@Override
				public void execute() throws Throwable {
					ran.incrementAndGet();
					if (fails) {
						throw failure;
					}
				}
			});
		}
		ThreadManager manager = new ThreadManager(handler, "test", 4, 3);
		manager.execute(tasks);
		// These asserts rely on execute returning only after all ten tasks have finished.
		Assert.assertEquals(10, ran.get());
		Assert.assertEquals(1, errors.size());
		Assert.assertSame(failure, errors.get(0));
		manager.kill(true);
		Assert.assertTrue(manager.isDead());
		try {
			manager.execute(tasks.get(0));
			Assert.fail("a killed manager ran a task");
		} catch (InterruptedException e) {
			// The count staying at 10 proves the refused task never ran.
			Assert.assertEquals(10, ran.get());
		}
	}

	@Test
	public void killLetsAnExecuteWaitingOnQueuedTasksReturn() throws Exception {
		for (boolean await : new boolean[] { true, false }) {
			final ThreadManager manager = new ThreadManager(null, "kill", 4, 1);
			final AtomicInteger ran = new AtomicInteger();
			final Runnable slow = new Runnable() {
				public void run() {
					ran.incrementAndGet();
					try {
						// The sleep keeps the first task busy, so the second is still pending when
						// kill arrives.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			};
			final Runnable queued = new Runnable() {
				public void run() {
					ran.incrementAndGet();
				}
			};
			Thread caller = new Thread() {
				public void run() {
					try {
						manager.execute(Arrays.asList(slow, queued));
					} catch (InterruptedException e) {
					}
				}
			};
			caller.setDaemon(true);
			caller.start();
			// Polls until the slow task has started and the caller has parked inside execute, so
			// kill lands while the call is still blocked.
			while (ran.get() == 0 || caller.getState() != Thread.State.WAITING) {
				Thread.sleep(10);
			}
			List<ThreadCommand> drained = manager.kill(await);
			// The timeout makes a caller that is never released fail the assert below instead of
			// hanging the run.
			caller.join(5000);
			Assert.assertFalse("execute still waits", caller.isAlive());
			Assert.assertEquals(1, drained.size());
			// With await the pending task still runs, giving 2. Without await only the slow task
			// ran, giving 1.
			Assert.assertEquals(await ? 2 : 1, ran.get());
		}
	}
}
