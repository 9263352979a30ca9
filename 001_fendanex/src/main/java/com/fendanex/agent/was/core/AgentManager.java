package com.fendanex.agent.was.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * 에이전트 매니저 스레드.
 * Admin으로부터의 명령을 처리한다.
 *     shutdown  등...
 *   
 */
public class AgentManager extends Thread {

	/**
	 * Set once the port is bound; the accept loop runs while it is true.
	 */
	private boolean isRunnable = false;
	private static final Logger logger = Logger.getLogger(AgentManager.class);
	
	/**
	 * The constructor starts the thread, so the first getInstance call opens the listener.
	 */
	private AgentManager() {
		super("WASAgentManager");
		start();
	}

	private static class SingletonHolder {
		static final AgentManager SINGLETON = new AgentManager();
	}

	public static AgentManager getInstance() {
		return SingletonHolder.SINGLETON;
	}

	/**
	 * AgentManager의 명령인 종료명령을 받아서 처리한다(shutdown)
	 */
	public void run() {

		ServerSocket server = null;
		
		try {
			for (int i = 0; i < 5; i++) {
				try {

					// Listens on loopback only, so stop commands must come from this host.
					server = new ServerSocket(Config.AGENT_MANAGER_PORT, 0, InetAddress.getByName("127.0.0.1"));
					isRunnable = true;

					if(logger.isInfoEnabled()){
						logger.info("WAS Agent Manager started.");
						logger.info("WAS Agent Manager listening port = " + Config.AGENT_MANAGER_PORT);
					}

					break;

				} catch (Exception e) {
					logger.error("WAS Agent Manager TCP Socket binding(port=" + Config.AGENT_MANAGER_PORT + ") : "
										+ e.getMessage());
					// A bind failure, e.g. the port already held by another agent, exits the JVM.
					System.exit(0);
				}
			}

			if (isRunnable) {
				InputStream in 		= null;
				int cmd = -1;
				
				while (isRunnable) {
					Socket client = server.accept();
					// Only the first byte is read, waiting at most WAIT_TIME ms. A timeout or read
					// error drops that client only.
					client.setSoTimeout(Config.WAIT_TIME);
					// cmd command(num 값으로)
					in = client.getInputStream();
					try {
						cmd = in.read();
					} catch (IOException e) {
						// A client that sends nothing in time is dropped; the listener goes on.
						cmd = -1;
					}
					in.close();

					switch (cmd) {
						// 종료 명령
						case 0: {
							try {
								client.close();
								server.close();
							} catch(Exception e) {}
							System.exit(0);
							break;
						}
						default:
							break;
					}
				}

			} else {
				logger.error("WAS Agent Manager listening port failed port=" + Config.AGENT_MANAGER_PORT);
			}
			
		} catch (Exception e) {
			logger.error("WAS Agent Manager Error : " + e.getMessage());
		} finally {
			if (server != null) try { server.close();} catch(Exception e) {}
		}
	}
}
