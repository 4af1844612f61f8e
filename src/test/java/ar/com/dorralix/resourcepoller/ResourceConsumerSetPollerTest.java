/*
 * Runs a ResourceConsumerSetPoller over a String resource on its own thread and checks polling,
 * forced commands, removal, cancellation and stopping. startPoller sets the resource and idle
 * time, launches start() on a thread and waits until isRunning; the @After method stops and joins
 * that thread, so no poller outlives a test. Consumer counts its polls and fails the first few.
 * forceUntil pins the poller thread inside a forced action, so tests can line up races between
 * removal, cancellation and stop. The last three tests drive Command and MultipleAction directly,
 * with no poller thread.
 */
package ar.com.dorralix.resourcepoller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class ResourceConsumerSetPollerTest {

	private static final String BUS = "bus";

	// Fails its first polls, then answers; records the resource and thread of the last poll
	private static class Consumer implements ResourceConsumer<String> {
		/**
		 * Incremented on the poller thread and read on the test thread, so it must be atomic.
		 */
		final AtomicInteger polls = new AtomicInteger();
		final int failures;
		/**
		 * Volatile so the test thread sees values written by the poller thread.
		 */
		volatile String resource;
		volatile Thread thread;

		Consumer(int failures) {
			this.failures = failures;
		}

		@Override
		public boolean doPoll(String resource) {
			this.resource = resource;
			this.thread = Thread.currentThread();
			// With failures = 3, polls 1 to 3 return false and poll 4 onward returns true.
			return polls.incrementAndGet() > failures;
		}

		@Override
		public String getName() {
			return "consumer";
		}
	}

	private final ResourceConsumerSetPoller<String> poller = new ResourceConsumerSetPoller<>();
	private Thread pollerThread;
	/**
	 * Passed to setMaxIdleTime inside startPoller, so a test must change it before calling
	 * startPoller.
	 */
	private long maxIdleTime = 10;

	private void startPoller() {
		poller.setResource(BUS);
		poller.setMaxIdleTime(maxIdleTime);
		pollerThread = new Thread(poller::start, "poller");
		pollerThread.start();
		waitFor(poller::isRunning);
	}

	@After
	public void stopPoller() throws InterruptedException {
		// Runs even when no poller thread was started, as in the Command-only tests.
		poller.stop();
		if (pollerThread != null) {
			// The join is bounded, so a poller that never ends fails the assertion instead of
			// hanging the run.
			pollerThread.join(10000);
			assertFalse(pollerThread.isAlive());
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		// Checks every millisecond and fails after 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			LockSupport.parkNanos(1000000);
		}
	}

	private static boolean await(CountDownLatch latch) {
		try {
			return latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// An interrupt counts as a timeout, so the action reports false.
			return false;
		}
	}

	// Forces an action that holds the poller until release counts down; returns once it runs
	private Command<String> forceUntil(Consumer consumer, CountDownLatch release) throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		Command<String> command = poller.force(consumer, (c, resource) -> {
			started.countDown();
			return await(release);
		});
		// Returns only after the action is executing on the poller thread, so the command is
		// running, not queued.
		started.await();
		return command;
	}

	@Test
	public void pollsEveryConsumerWithTheResourceUntilStopped() {
		startPoller();
		Consumer first = new Consumer(0);
		Consumer second = new Consumer(0);
		assertTrue(poller.addConsumer(first));
		assertTrue(poller.addConsumer(second));

		int cycles = poller.getCyclesExecuted();
		// The cycle count is taken first, so at least three new cycles must complete after both
		// consumers were added.
		waitFor(() -> first.polls.get() > 3 && second.polls.get() > 3 && poller.getCyclesExecuted() > cycles + 2);
		assertSame(BUS, first.resource);
		assertSame(pollerThread, second.thread);
	}

	@Test
	public void forceRunsActionsOnThePollerThread() {
		startPoller();
		Consumer consumer = new Consumer(0);
		poller.addConsumer(consumer);

		Command<String> poll = poller.forcePoll(consumer);
		poll.waitFinish();
		assertTrue(poll.getResult());
		assertSame(pollerThread, consumer.thread);

		List<String> ran = new CopyOnWriteArrayList<>();
		Action<String> ok = (c, resource) -> ran.add("ok " + resource);
		// add returns true, so this action records itself and then reports false.
		Action<String> refuse = (c, resource) -> !ran.add("refuse");
		@SuppressWarnings("unchecked")
		Action<String>[] actions = new Action[] { ok, refuse, ok };
		Command<String> command = poller.force(consumer, new MultipleAction<>(actions));
		command.waitFinish();
		assertFalse(command.getResult());
		// The second action's false stops the sequence: the third action never runs and the
		// command result is false.
		assertEquals("[ok bus, refuse]", ran.toString());
	}

	@Test
	public void retriesAFailingConsumerUntilItAnswers() {
		startPoller();
		Consumer consumer = new Consumer(3);
		poller.addConsumer(consumer);
		// Three failed polls and more than six in total show that polling goes on both through
		// failures and after success.
		waitFor(() -> consumer.polls.get() > 6);
	}

	@Test
	public void removedConsumerIsNoLongerPolled() {
		startPoller();
		Consumer removed = new Consumer(0);
		Consumer kept = new Consumer(0);
		poller.addConsumer(removed);
		poller.addConsumer(kept);
		waitFor(() -> removed.polls.get() > 1);

		assertTrue(poller.removeConsumer(removed));
		assertFalse(poller.removeConsumer(removed));
		int polls = removed.polls.get();
		int cycles = poller.getCyclesExecuted();
		waitFor(() -> poller.getCyclesExecuted() > cycles + 2);
		// One extra poll is allowed for a cycle that may already have been under way when removal
		// happened.
		assertTrue(removed.polls.get() <= polls + 1);
		// Forcing a consumer that is no longer in the set returns null.
		assertNull(poller.force(removed, (c, resource) -> true));
	}

	@Test(timeout = 30000)
	public void stopJustBeforeThePollerWouldSleepEndsIt() throws InterruptedException {
		// A one-minute idle means stop must end the poller within the 30-second test timeout
		// rather than wait out the sleep.
		maxIdleTime = 60000;
		startPoller();
		Consumer consumer = new Consumer(0);
		poller.addConsumer(consumer);
		waitFor(() -> poller.getCyclesExecuted() > 0);
		CountDownLatch release = new CountDownLatch(1);
		forceUntil(consumer, release);

		// removeConsumer holds the consumers' lock while it compares this stranger with them
		CountDownLatch holding = new CountDownLatch(1);
		CountDownLatch gate = new CountDownLatch(1);
		// equals parks until the gate opens and then returns false, so the stranger matches no
		// consumer.
		Consumer stranger = new Consumer(0) {
			@Override
			public boolean equals(Object other) {
				holding.countDown();
				return !await(gate);
			}
		};
		new Thread(() -> poller.removeConsumer(stranger)).start();
		holding.await();

		// The poller ends the command and waits for that lock; stop() marks it stopped and waits too
		release.countDown();
		// After the forced action ends, the poller thread blocks on the lock held by the remover
		// thread.
		waitFor(() -> pollerThread.getState() == Thread.State.BLOCKED);
		Thread stopper = new Thread(poller::stop);
		stopper.start();
		waitFor(() -> stopper.getState() == Thread.State.BLOCKED);
		// Opening the gate lets the remover release the lock, and the stopper must then finish
		// within 10 seconds.
		gate.countDown();
		stopper.join(10000);
		assertFalse(stopper.isAlive());
	}

	@Test
	public void addingTwiceAndForcingAStoppedPollerAreRefused() throws InterruptedException {
		startPoller();
		Consumer consumer = new Consumer(0);
		assertTrue(poller.addConsumer(consumer));
		assertFalse(poller.addConsumer(consumer));

		// Calls the @After method directly; it runs again after the test and repeats stop and join
		// on a finished thread.
		stopPoller();
		assertNull(poller.forcePoll(consumer));
	}

	@Test(timeout = 30000)
	public void removalCancelsQueuedCommandsButNotTheRunningOne() throws InterruptedException {
		startPoller();
		Consumer consumer = new Consumer(0);
		poller.addConsumer(consumer);
		CountDownLatch release = new CountDownLatch(1);
		Command<String> running = forceUntil(consumer, release);
		Command<String> queued = poller.forcePoll(consumer);

		running.cancel();
		// Cancelling a command that is already running does not mark it cancelled.
		assertFalse(running.getCancelled());
		// Removing the consumer cancels its queued forcePoll command, which never runs.
		poller.removeConsumer(consumer);
		release.countDown();
		running.waitFinish();
		assertTrue(running.getResult());
		queued.waitFinish();
		assertTrue(queued.getCancelled());
	}

	@Test
	public void cancelledCommandDoesNotRun() {
		AtomicInteger runs = new AtomicInteger();
		Command<String> command = new Command<>(new Consumer(0), (c, resource) -> runs.incrementAndGet() > 0);
		command.cancel();
		command.waitFinish();
		// A cancelled command returns false from execute without calling its action, so runs stays
		// 0.
		assertFalse(command.execute(BUS));
		assertTrue(command.getCancelled());
		assertEquals(0, runs.get());
	}

	@Test(timeout = 30000)
	public void commandWhoseActionThrowsStillFinishes() {
		Command<String> command = new Command<>(new Consumer(0), (c, resource) -> {
			throw new IllegalStateException("broken");
		});
		try {
			command.execute(BUS);
			fail("no exception");
		} catch (IllegalStateException expected) {
		}
		// waitFinish still returns after the action threw, and the result reads false.
		command.waitFinish();
		assertFalse(command.getResult());
	}

	@Test(expected = NullPointerException.class)
	public void multipleActionRefusesNull() {
		// A null action array makes the constructor throw NullPointerException.
		new MultipleAction<String>(null);
	}
}
