/*
 * Drives an OMP client session against OmpPeer. The class setup starts the peer, waits for its
 * "listening" line, sets this JVM's key, registers two event handlers, and opens the one session
 * that both tests share. One test tries each request style in turn (blocking, with a Result, with
 * a response handler, and PUSH_GET) and then closes the session. The other test reads the events
 * that the peer writes when it receives a session, which the static events queue collects from
 * connect onward.
 */
package com.fendanex.net.omp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendanex.agent.was.AgentHome;
import com.fendanex.net.omp.codec.OMPPDU;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** This JVM is the client (key "Client", process id 1); OmpPeer listens in a child JVM. */
public class OMPClientTest {
	private static AgentHome home;
	private static int port;
	private static Session session;
	/**
	 * Shared by every Handler. With a capacity of 10, add throws IllegalStateException once the
	 * queue is full.
	 */
	private static final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);

	/**
	 * Serves as both response handler and event receiver. The name tags which registration
	 * delivered an event or response.
	 */
	static class Handler implements IResponseHandler, IEventReceiveHandler {
		final BlockingQueue<IPDU> responses = new ArrayBlockingQueue<>(10);
		final String name;

		Handler(String name) {
			this.name = name;
		}

		public void receiveResponse(IPDU response) {
			responses.add(response);
		}

		/**
		 * Records "name agentID oid value" so the test can tell the "all" receiver from the "Peer"
		 * receiver.
		 */
		public void receiveEvent(String agentID, IPDU pdu, int index) {
			events.add(name + " " + agentID + " " + pdu.getOID(index) + " " + pdu.getValue(index));
		}

		/**
		 * Accepts every OID, so no event is filtered out.
		 */
		public boolean isNotificationEnabled(String oid) {
			return true;
		}

		public int getRequestID() {
			return 0;
		}

		public boolean isAvailable() {
			return true;
		}

		public void isAvailable(boolean available) {
		}
	}

	@BeforeClass
	public static void connect() throws Exception {
		home = new AgentHome();
		port = AgentHome.freePort();
		// The peer runs with the master's conf directory and writes its output under home.root,
		// which is where the next line waits for it.
		home.start("OmpPeer", home.root, new File(home.master, "conf"), "com.fendanex.net.omp.OmpPeer",
				String.valueOf(port));
		assertTrue(home.waitFor(home.root, "OmpPeer", "listening", 30));
		OMPAdaptor adaptor = OMPAdaptor.getInstance();
		adaptor.setIdentificationKey("Client");
		// One receiver is registered for all agents and one only for agent "Peer", so a single
		// event from the peer yields two queue entries.
		adaptor.registEventReceiver(new Handler("all"));
		adaptor.registReceive("Peer", new Handler("Peer"));
		session = adaptor.newSession("127.0.0.1", port, 3).open(10000);
	}

	@AfterClass
	public static void stop() throws Exception {
		home.stopAll();
	}

	private static OMPPDU pdu(String oid, int type, Object value) {
		OMPPDU pdu = new OMPPDU();
		pdu.addVarBind(oid, type, value);
		return pdu;
	}

	/**
	 * The reply must be decoded before it is read. Bindings are numbered from 1.
	 */
	private static Object value(Object reply) throws Exception {
		IPDU pdu = (IPDU) reply;
		pdu.decode();
		return pdu.getValue(1);
	}

	@Test
	public void sessionRequestsPushesAndCloses() throws Exception {
		assertTrue(session.isConnected());
		assertEquals("Peer", session.getAgentID());
		assertEquals("127.0.0.1", session.getRemoteHostAddress());
		assertEquals(port, session.getRemoteHostPort());
		int local = session.getLocalHostPort();
		// The session info lists the local end first and then the remote end, separated by an
		// underscore.
		assertTrue(OMPAdaptor.getInstance().getCurrentSessionInfo()
				.contains("127.0.0.1:" + local + "_127.0.0.1:" + port));

		assertEquals("pong", value(session.request(Session.GET, pdu("1.3.0", INNPTag.NULL, null)).getValue()));
		Result given = new Result(10000);
		// Here the caller supplies the Result, and its getValue yields the reply.
		session.request(Session.GET_NEXT, pdu("1.4.0", INNPTag.NULL, null), given);
		assertEquals("pong", value(given.getValue()));
		Handler handler = new Handler("response");
		session.request(Session.SET, pdu("1.8.0", INNPTag.OCTET_STRING, "x"), handler);
		assertEquals("pong", value(handler.responses.poll(10, TimeUnit.SECONDS)));

		Handler pushed = new Handler("push");
		// For a PUSH_GET the peer answers three times with the same request id, and all three
		// answers reach this one handler.
		session.request(Session.PUSH_GET, pdu("1.6.0", INNPTag.INTEGER, Integer.valueOf(1)), pushed);
		for (int n = 0; n < 3; n++) {
			assertEquals("pong", value(pushed.responses.poll(10, TimeUnit.SECONDS)));
		}

		session.connectMode(Session.CONNECT_ALL);
		session.close();
		assertFalse(session.isConnected());
	}

	@Test
	public void eventsReachBothRegisteredReceivers() throws Exception {
		String first = events.poll(10, TimeUnit.SECONDS);
		String second = events.poll(10, TimeUnit.SECONDS);
		// The TreeSet sorts the two strings, so their arrival order does not matter. "Peer ..."
		// sorts before "all ..." because uppercase letters come before lowercase.
		assertEquals("[Peer Peer 1.9.1 event, all Peer 1.9.1 event]",
				new java.util.TreeSet<>(java.util.Arrays.asList(first, second)).toString());
	}
}
