package com.fendanex.agent.was.core;

/**
 * Re-applies the log4j.* keys of conf/config.properties while the agent runs: every
 * Config.LOG_PROPERTY_WATCH_DELAY ms it reloads them if the file changed since the last look.
 */
class ConfigMonitor extends Thread {

	ConfigMonitor() {
		super("ConfigMonitor");
		setDaemon(true);
	}

	public void run() {
		long lastTime = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(Config.LOG_PROPERTY_WATCH_DELAY);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			Config.load(lastTime);
			lastTime = now;
		}
	}
}
