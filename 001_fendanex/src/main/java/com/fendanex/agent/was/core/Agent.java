/*
 * Starts the agent: main loads Config, then runs init on a new thread in its own thread group.
 * init creates the DataManagementBean and AgentManager singletons, connects to the master through
 * the session manager, loads the JMX configuration and starts the LogManager, in that order.
 */
package com.fendanex.agent.was.core;

import com.fendanex.agent.was.log.LogManager;

public class Agent {
	
	/**
	 * 종료 훅을 등록한다.
	 *
	 */
	public Agent() {
		try {
			// The hook closes the master session when the JVM shuts down; a failed registration is
			// ignored.
			Runtime.getRuntime().addShutdownHook(new AgentShutdownHooker());	
		} catch(Throwable e) {}
	}

	public final void init() throws Exception{
		this.init(new String[]{});
	}
	
	public final void init(String args[]) throws Exception {
		DataManagementBean.getInstance();
		// Getting the instance starts the listener thread for Admin's stop command.
		AgentManager.getInstance();
		connectMaster();
		JmxConfiguration.loadJmxConf();
		LogManager logManager = LogManager.getInstance();
		logManager.start();
	}
	
	/**
	 * 세션 매니저를 통해 마스터에 연결한다.
	 */
	public void connectMaster() throws Exception {
		SessionManager manager = SessionManagerImpl.getInstance();
		manager.connect();
	}

	
	public static void main(String[] args) throws Exception {
		
		Config.init();
		
		Runnable worker = new Runnable() {
			public void run() {
				try {
					Agent agent = new Agent();
					agent.init(args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		ThreadGroup tg = new ThreadGroup("nkia_was");
		Thread t = new Thread(tg, worker,"main");
		t.start();
	}
}
