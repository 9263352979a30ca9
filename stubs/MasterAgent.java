/*
 * STAND-IN for the master agent, the separate program that holds sessions from agents and
 * managers and relays each manager request to the agent it names. It is not rebuilt here: this
 * plain relay, written with the project's OMP library, only lets the agent's code run. It reads
 * MAgent/conf (MASTER_AGENT_KEY, MASTER_AGENT_LISTEN_PORT, MASTER_AGENT_ID; ManagerInfo.conf),
 * listens on that port, and relays every request to the connected agent whose process id is the
 * request's header 9. The reply goes back under the manager's request id (header 11) to the
 * manager whose process id Config.getManagerPID gives for header 17, as the agent routes it. A
 * request for an agent that is not connected, or that times out, is answered with error status 2.
 *
 * Run from the repository root after the build (Java 11 or later runs this source file):
 *   java -cp "001_fendanex/target/classes:001_fendanex/target/lib/*:stubs/MAgent/conf" stubs/MasterAgent.java [MAgent home]
 */
import com.fendanex.agent.was.core.Config;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.IRequestHandler;
import com.fendanex.net.omp.ISessionReceiveHandler;
import com.fendanex.net.omp.OMPAdaptor;
import com.fendanex.net.omp.Session;
import com.fendanex.net.omp.codec.OMPPDU;

import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class MasterAgent implements ISessionReceiveHandler, IRequestHandler {
	/** Error status of a request that no connected agent answered. */
	static final int NO_ANSWER = 2;

	private static final Logger logger = Logger.getLogger(MasterAgent.class);
	/** Connected sessions by the peer's process id. */
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	/** Requests are relayed off the read thread, which must stay free to read the replies. */
	private final ExecutorService relays = Executors.newCachedThreadPool();
	private boolean handlerRegistered = false;

	public static void main(String[] args) throws Exception {
		String home = args.length > 0 ? args[0] : "stubs/MAgent";
		Properties conf = new Properties();
		try (FileInputStream in = new FileInputStream(home + "/conf/MAgent.conf")) {
			conf.load(in);
		}
		Config.MASTER_AGENT_HOME_PATH = home;
		int port = Integer.parseInt(conf.getProperty("MASTER_AGENT_LISTEN_PORT").trim());
		OMPAdaptor adaptor = OMPAdaptor.getInstance();
		adaptor.setIdentificationKey(conf.getProperty("MASTER_AGENT_KEY").trim(),
				Integer.parseInt(conf.getProperty("MASTER_AGENT_ID").trim()));
		adaptor.registSessionReceiver(new MasterAgent());
		adaptor.createListener(port, 50);
		logger.info("master agent stand-in listening on " + port);
		Thread.currentThread().join();
	}

	public synchronized void receiveSession(Session session) {
		if (!session.isConnected()) {
			sessions.values().removeIf(s -> !s.isConnected());
			return;
		}
		sessions.put(session.getProcessID(), session);
		logger.info("session of process " + session.getProcessID() + ": " + session.getAgentID());
		if (!handlerRegistered) {
			session.registRequest(this);
			handlerRegistered = true;
		}
	}

	public void receiveRequest(IPDU request) {
		relays.execute(() -> relay(request));
	}

	private void relay(IPDU request) {
		int requestID = request.getHeader(11);
		int managerID = request.getHeader(17);
		int managerPID = Config.getManagerPID(managerID);
		IPDU reply = null;
		try {
			request.decode();
			Session agent = sessions.get(request.getHeader(9));
			if (agent != null && agent.isConnected()) {
				reply = (IPDU) agent.request(request.getHeader(10), request).getValue();
			}
		} catch (Exception e) {
			logger.warn("relay failed: " + e);
		}
		if (reply == null) {
			reply = new OMPPDU();
			reply.setHeader(15, NO_ANSWER);
		}
		reply.setHeader(11, requestID);
		reply.setHeader(17, managerID);
		Session manager = sessions.get(managerPID);
		try {
			if (manager != null) {
				manager.response(managerPID, reply);
			}
		} catch (Exception e) {
			logger.warn("reply to manager " + managerPID + " failed: " + e);
		}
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
