/*
 * Checks the identification-key rule of the OMPAdaptor singleton: each session, listener and
 * receiver call throws PolicyViolationException until a key is set. Once a key is set, it may be
 * set again only with an equal string. Because the singleton is shared, no key may be set in this
 * JVM before the test runs.
 */
package com.fendanex.net.omp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class OMPAdaptorTest {

	/**
	 * A lambda for this interface may throw checked exceptions, which Runnable does not allow.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when call throws PolicyViolationException. Any other exception propagates and
	 * fails the test.
	 */
	private static void refused(Call call) throws Exception {
		try {
			call.run();
			fail("no PolicyViolationException");
		} catch (PolicyViolationException expected) {
		}
	}

	@Test
	public void firstIdentificationKeyHoldsAndCallsBeforeOneAreRefused() throws Exception {
		final OMPAdaptor adaptor = OMPAdaptor.getInstance();
		refused(() -> adaptor.newSession("127.0.0.1", 1, 1));
		refused(() -> adaptor.createListener(1, 1));
		refused(() -> adaptor.releaseListener(1));
		refused(() -> adaptor.getSessions("127.0.0.1"));
		refused(() -> adaptor.getSessions(1));
		refused(() -> adaptor.getSession("key", 1, 1000));
		refused(() -> adaptor.registSessionReceiver(null));
		refused(() -> adaptor.registEventReceiver(null));

		adaptor.setIdentificationKey("first", 7);
		// A distinct but equal String object is accepted, so the key is compared by value and not
		// by identity.
		adaptor.setIdentificationKey(new String("first"));
		refused(() -> adaptor.setIdentificationKey("second", 9));
		assertEquals("first", adaptor.getIdentificationKey());
		// The process id is the 7 given with the first key. The refused call with 9 left it
		// unchanged.
		assertEquals(7, OMPAdaptor.PROCESS_ID);
		// With no sessions open, getSessions returns an empty array and not null.
		assertEquals(0, adaptor.getSessions("127.0.0.1").length);
	}
}
