/*
 * Checks both kinds of queue that EventQueue.newInstance makes. Items pushed on one thread must
 * pop in order on another. A BLOCKING pop must wait for a push and must end, returning null, on
 * release. A NON_BLOCKING pop must answer null when the queue is empty.
 */
package com.fendanex.net.omp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventQueueTest {

	/** Pushes 1..100 from another thread and pops them here in order. */
	private static void handsOverInOrder(final IEventQueue queue) throws Exception {
		Thread producer = new Thread() {
			public void run() {
				for (int i = 1; i <= 100; i++) {
					queue.push(Integer.valueOf(i));
				}
			}
		};
		producer.start();
		List<Object> popped = new ArrayList<>();
		// Null pops are skipped, so with a non-blocking queue this loop spins until all 100 items
		// arrive. A lost item makes the test hang.
		while (popped.size() < 100) {
			Object item = queue.pop();
			if (item != null) {
				popped.add(item);
			}
		}
		for (int i = 1; i <= 100; i++) {
			assertEquals(Integer.valueOf(i), popped.get(i - 1));
		}
		// All 100 items were popped, so nothing may be left.
		assertTrue(queue.isEmpty());
	}

	@Test
	public void blockingQueueWaitsForAPushAndEndsOnRelease() throws Exception {
		final IEventQueue queue = EventQueue.newInstance(EventQueue.BLOCKING);
		handsOverInOrder(queue);

		final Object[] got = new Object[1];
		Thread waiting = new Thread() {
			public void run() {
				got[0] = queue.pop();
			}
		};
		waiting.start();
		// join(300) simply times out. A thread that is still alive afterwards shows that pop is
		// waiting.
		waiting.join(300);
		assertTrue("pop waits", waiting.isAlive());
		queue.push("item");
		waiting.join(5000);
		assertEquals("item", got[0]);

		// The "not yet" marker tells a pop that returned null apart from a thread that never
		// assigned a result.
		final Object[] popped = { "not yet" };
		Thread released = new Thread() {
			public void run() {
				popped[0] = queue.pop();
			}
		};
		released.start();
		released.join(300);
		assertTrue(released.isAlive());
		queue.release();
		released.join(5000);
		assertFalse("release ends a waiting pop", released.isAlive());
		assertNull("a released queue pops null", popped[0]);
	}

	@Test
	public void nonBlockingQueueAnswersNullWhenEmpty() throws Exception {
		IEventQueue queue = EventQueue.newInstance(EventQueue.NON_BLOCKING);
		assertNull(queue.pop());
		handsOverInOrder(queue);
		queue.push("a");
		// Releasing a non-blocking queue drops the item just pushed, so the queue reads as empty.
		queue.release();
		assertTrue(queue.isEmpty());
	}
}
