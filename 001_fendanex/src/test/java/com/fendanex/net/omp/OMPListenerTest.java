/*
 * Makes this JVM an OMP listener and starts ClientTest in child JVMs as the peer. The first client
 * runs with no request handler on the session and must report error status 2. The second runs
 * after this test registers itself and must print "Value=pong". Finally the listener is released
 * and the port must refuse connections. The test object is both session receiver and request
 * handler: received sessions pass through the queue, and current holds the last connected one for
 * answering.
 */
package com.fendanex.net.omp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fendanex.agent.was.AgentHome;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** This JVM listens (key "Listener", process id 2); the project's ClientTest is the peer. */
public class OMPListenerTest implements ISessionReceiveHandler, IRequestHandler {
	private final BlockingQueue<Session> received = new ArrayBlockingQueue<>(10);
	/**
	 * Written on the thread that delivers sessions and read on the thread that delivers requests.
	 */
	private volatile Session current;
	private AgentHome home;

	/**
	 * Only connected sessions are kept. A notification for a session that is no longer connected
	 * is ignored.
	 */
	public void receiveSession(Session session) {
		if (session.isConnected()) {
			current = session;
			received.add(session);
		}
	}

	public void receiveRequest(IPDU request) {
		// Answers on a new thread with "pong" under each of the request's OIDs.
		OmpPeer.answer(request, current);
	}

	public void receiveResponse(IPDU response) {
	}

	public int getRequestID() {
		return 0;
	}

	public boolean isAvailable() {
		return true;
	}

	public void isAvailable(boolean available) {
	}

	@After
	public void stop() throws Exception {
		home.stopAll();
	}

	private Process clientTest(String name, int port) throws IOException {
		// Each client runs in its own JVM under the given name and sends a get for 3.1.0 to the
		// port. Its output lands under home.root, where waitFor reads it by that name.
		return home.start(name, home.root, new File(home.master, "conf"), "com.fendanex.agent.was.util.ClientTest",
				"127.0.0.1", String.valueOf(port), "get", "3.1.0");
	}

	@Test
	public void listenerReceivesSessionsAndAnswersRequests() throws Exception {
		home = new AgentHome();
		int port = AgentHome.freePort();
		OMPAdaptor adaptor = OMPAdaptor.getInstance();
		adaptor.setIdentificationKey("Listener", 2);
		adaptor.registSessionReceiver(this);
		adaptor.createListener(port, 10);

		Process first = clientTest("first", port);
		Session session = received.poll(20, TimeUnit.SECONDS);
		// The client identifies itself with a key that starts with "TestManager_0_" and with
		// process id 1.
		assertTrue(session.getAgentID().startsWith("TestManager_0_"));
		assertEquals(1, session.getProcessID());
		assertEquals(session.getAgentID(), adaptor.getSessions("127.0.0.1")[0].getAgentID());
		assertEquals(session.getAgentID(), adaptor.getSessions(1)[0].getAgentID());
		assertTrue(adaptor.getCurrentSessionInfo().contains("127.0.0.1:" + port + "_127.0.0.1:"));
		// No request handler is registered on the session yet, so the client must report error
		// status 2.
		assertTrue("no handler: error status 2", home.waitFor(home.root, "first", "error status=2", 20));
		// The first client is stopped before the second one starts.
		first.destroyForcibly().waitFor();

		session.registRequest(this);
		clientTest("second", port);
		// With this test registered, the request is answered through OmpPeer.answer, so the client
		// must print the "pong" value.
		assertTrue(home.waitFor(home.root, "second", "Value=pong", 20));

		// After the release, a connect to the port must fail with IOException. A successful
		// connect fails the test.
		adaptor.releaseListener(port);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			fail("listener still open");
		} catch (IOException expected) {
		}
	}
}
