/*
 * Command-line client that opens a session to an agent and sends one kind of request. main reads
 * host, port, a mode (all, get or walk) and a starting OID, and derives the process id from the
 * OID's first component. It opens the session, then start hands the work to a separate thread
 * running Runner. Runner reads the static mode field set by main. A full walk repeats GET_NEXT
 * calls through request, advancing the OID until the reply echoes it. Failures trigger reconnect,
 * which reuses the connection parameters that open saved.
 */
package com.fendanex.agent.was.util;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.OMPAdaptor;
import com.fendanex.net.omp.PolicyViolationException;
import com.fendanex.net.omp.Result;
import com.fendanex.net.omp.Session;
import com.fendanex.net.omp.SessionException;
import com.fendanex.net.omp.SessionOverlapException;
import com.fendanex.net.omp.StructureException;
import com.fendanex.net.omp.codec.OMPPDU;
import com.fendanex.net.omp.codec.tag.IHeader;
import com.fendanex.net.omp.codec.tag.INNPTag;
import com.fendanex.was.share.BeansUtil;

import org.apache.log4j.Logger;

public class ClientTest {

	private static final Logger logger = Logger.getLogger(ClientTest.class);
	/**
	 * Mode shared with Runner: 0 is a full walk, 1 a GET and 2 a WALK. An unrecognized mode
	 * argument leaves it at 0.
	 */
	public static int request = 0;
	private Session session;
	String host;
	int port;
	int processid;
	int wait_time;

	public static void main(String[] args) {
		System.out.println("main()::start!!!");
		String ip = "localhost";
		int port = 21003;
		String oid = "5";
		int pid = 5;
		if (args.length > 0) {
			ip = args[0];
		}
		if (args.length > 1) {
			port = Integer.parseInt(args[1]);
		}
		if (args.length > 2) {
			if ("all".equalsIgnoreCase(args[2])) {
				request = 0;
			} else if ("get".equalsIgnoreCase(args[2])) {
				request = 1;
			} else if ("walk".equalsIgnoreCase(args[2])) {
				request = 2;
			}
		}
		if (args.length > 3) {
			oid = args[3];
			// The process id is the integer before the first dot. "5.1.2" gives 5, and "5" gives
			// 5.
			pid = Integer.parseInt(oid.substring(0, ((oid.indexOf(".") > 0) ? oid.indexOf(".") : oid.length())));
		}

		try {
			ClientTest test = new ClientTest();
			// The timestamp makes the identification key differ on each launch.
			String ukey = "TestManager_0_" + System.currentTimeMillis();

			OMPAdaptor.getInstance().setIdentificationKey(ukey);
			// 5*60*1000 = 300,000 ms is the wait passed to session.open.
			test.open(ip, port, pid, 5 * 60 * 1000);

			// Returns right after launching the thread, so "main()::end!!!" can print before the
			// request finishes.
			test.start(test, oid);

			System.out.println("main()::end!!!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves its arguments so reconnect can call it again. Exceptions from creating or opening are
	 * only printed, and the connection check at the end reports failure as SessionException.
	 */
	void open(String host, int port, int processid, int wait_time) throws SessionException {
		this.host = host;
		this.port = port;
		this.processid = processid;
		this.wait_time = wait_time;

		OMPAdaptor adaptor = OMPAdaptor.getInstance();
		try {
			// 1. session 생성 (간단하게 new session만 이용하여 생성 가능, 기본적인 property를 포함한후
			// session객체를 생성함)
			session = adaptor.newSession(host, port, processid);

			// session을 연결한다.
			session = session.open(wait_time);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (PolicyViolationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// session이 연결되어 있는 지를 확안
		if (null == session || !session.isConnected()) {
			throw new SessionException();
		}
	}

	void close() {
		if (null != session && session.isConnected()) {
			try {
				session.close();
			} catch (ChannelException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a PDU with one NULL-valued var-bind per OID, encodes it, sends it and decodes the
	 * reply if needed. A decode failure is printed and the undecoded PDU is still returned. It
	 * throws SessionException when oids is null or no session is connected.
	 */
	IPDU request(int command, String[] oids)
			throws EncodeException, StructureException, IllegalArgumentException, SessionOverlapException,
					PolicyViolationException, ChannelException, NullPointerException {
		IPDU result = null;

		if (null != oids && session != null && session.isConnected()) {
			// 2. 요청 패킷을 작성
			OMPPDU pdu = new OMPPDU();
			for (int i = 0; i < oids.length; i++) {
				pdu.addVarBind(oids[i], INNPTag.NULL, null);
			}
			pdu.encode();

			// 3. request 시도
			Result tmp = session.request(command, pdu);

			// 4. 응답에 대한 처리
			result = (IPDU) tmp.getValue();

			if (!result.isDecode()) {
				try {
					result.decode();
				} catch (DecodeException e1) {
					e1.printStackTrace();
				}
			}

			// Replies of GET and WALK requests surface only through this debug log.
			logger.debug(toString(result));

		} else {
			throw new SessionException();
		}

		return result;
	}

	int requestCnt = 0;

	/**
	 * Loops until the reply OID equals the requested one. Each reply's OID becomes the next
	 * request, so the oid argument tracks the walk position.
	 */
	void requestAll(String oid) throws StructureException, IllegalArgumentException, SessionOverlapException,
			EncodeException, PolicyViolationException, ChannelException {
		IPDU pdu = null;
		while (true) {
			try {
				pdu = request(Session.GET_NEXT, new String[] { oid });
				if (!pdu.isDecode()) {
					pdu.decode();
				}

				// 응답 OID가 요청 OID와 같으면 마지막까지 조회한 것
				if (oid.equals(pdu.getOID(1))) {
					break;
				} else {
					oid = pdu.getOID(1);
				}
			} catch (NullPointerException nullE) {
				nullE.printStackTrace();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				reconnect();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Blocks until open succeeds, retrying every 5 s with no limit.
	 */
	void reconnect() {
		while (true) {
			try {
				open(host, port, processid, wait_time);
				break;
			} catch (SessionException e) {
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * When ERROR_STATUS is positive, only the status is shown. Otherwise each binding adds OID,
	 * TYPE and Value lines, each preceded by the platform line separator.
	 */
	static String toString(IPDU pdu) {
		if (null == pdu) {
			return "null";

		}

		StringBuffer sb = new StringBuffer();
		if (0 < pdu.getHeader(IHeader.ERROR_STATUS)) {
			sb.append("error status=").append(pdu.getHeader(IHeader.ERROR_STATUS));
		} else {
			int end = pdu.getVarBindSize();

			for (int i = 1; i <= end; i++) {
				sb.append(System.getProperty("line.separator"));
				sb.append("OID=").append(pdu.getOID(i));
				sb.append(System.getProperty("line.separator"));

				Object value = pdu.getValue(i);
				if (value == null)
					sb.append("TYPE=null");
				else if (value instanceof byte[]) {
					// Byte-array values are converted through BeansUtil.getObject, so TYPE and
					// Value show the converted object.
					value = BeansUtil.getObject((byte[]) value);
					sb.append("TYPE=").append(value.getClass().getName());
				} else {
					sb.append("TYPE=").append(value.getClass().getName());
				}

				sb.append(System.getProperty("line.separator"));
				sb.append("Value=").append(value);
			}
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}

	/**
	 * The thread is not a daemon, so the JVM stays up until Runner finishes even after main
	 * returns.
	 */
	void start(ClientTest client, String oid) {
		Runnable runnable = new Runner(client, oid);
		Thread t = new Thread(runnable);
		t.start();
	}

	private static int runner_id = 0;

	class Runner implements Runnable {
		private ClientTest rclient;
		private String oid;

		Runner(ClientTest client, String oid) {
			rclient = client;
			this.oid = oid;
		}

		public void run() {
			System.out.println();

			try {
				long sTime = System.currentTimeMillis();

				String[] oids = null;
				// Mode 0 and any value outside 0 to 2 both run the full walk.
				switch (request) {
				case 0:
					rclient.requestAll(oid);
					break;
				case 1:
					oids = new String[] { oid };
					rclient.request(Session.GET, oids);
					break;
				case 2:
					oids = new String[] { oid };
					rclient.request(Session.WALK, oids);
					break;
				default:
					rclient.requestAll(oid);
					break;
				}

				long lTime = System.currentTimeMillis();

				// The elapsed time covers the whole request, including any reconnect waits in a
				// walk.
				System.out.println("[Runner]id=" + (runner_id++) + ",time=" + (lTime - sTime));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
