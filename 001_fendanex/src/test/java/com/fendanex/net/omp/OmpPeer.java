package com.fendanex.net.omp;

import com.fendanex.net.omp.codec.OMPPDU;
import com.fendanex.net.omp.codec.tag.IHeader;
import com.fendanex.net.omp.codec.tag.INNPTag;

/**
 * Test peer in its own JVM: an OMP listener (key "Peer", process id 3) on the port given. It
 * prints "request TYPE OID" for each request and answers it with "pong" under each OID (a PUSH_GET,
 * type 6, three times), and writes one event to each session it receives.
 */
public class OmpPeer implements ISessionReceiveHandler, IRequestHandler {
	private Session session;

	public static void main(String[] args) throws Exception {
		OMPAdaptor adaptor = OMPAdaptor.getInstance();
		adaptor.setIdentificationKey("Peer", 3);
		adaptor.registSessionReceiver(new OmpPeer());
		adaptor.createListener(Integer.parseInt(args[0]), 10);
		System.out.println("listening");
		Thread.currentThread().join();
	}

	public synchronized void receiveSession(Session received) {
		if (!received.isConnected()) {
			return;
		}
		if (session == null) {
			received.registRequest(this);
		}
		session = received;
		try {
			OMPPDU event = new OMPPDU();
			event.addVarBind("1.9.1", INNPTag.OCTET_STRING, "event");
			received.eventWrite(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void receiveRequest(IPDU request) {
		answer(request, session);
	}

	/** Answers request on session, off the read thread, with "pong" under each of its OIDs. */
	static void answer(final IPDU request, final Session session) {
		new Thread() {
			public void run() {
				try {
					request.decode();
					System.out.println("request " + request.getHeader(IHeader.PDU_TYPE) + " " + request.getOID(1));
					for (int n = request.getHeader(IHeader.PDU_TYPE) == Session.PUSH_GET ? 3 : 1; n > 0; n--) {
						OMPPDU reply = new OMPPDU();
						for (int i = 1; i <= request.getVarBindSize(); i++) {
							reply.addVarBind(request.getOID(i), INNPTag.OCTET_STRING, "pong");
						}
						reply.setHeader(IHeader.REQUEST_ID, request.getHeader(IHeader.REQUEST_ID));
						session.response(1, reply);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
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
}
