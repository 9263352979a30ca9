/*
 * Runs on JmxConfiguration's scheduler every ten seconds and walks all cached JMX connections,
 * calling connect on each dead one. connect reports a failure by returning the exception, which is
 * logged at debug level, so one failed reconnect does not stop the loop.
 */
package com.fendanex.agent.was.core;

import com.fendanex.agent.was.util.Util;
import com.fendanex.was.jmx.JmxConnection;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

class JmxConnectionChecker implements Runnable
{
	// same logger instance as JmxConfiguration's
	private static final Logger logger = Logger.getLogger(JmxConfiguration.class);

	public void run()
	{
		Set entries = JmxConnection.getProxyClients();
        Map.Entry entry = null;
    	JmxConnection conn = null;
    	Exception e = null;
        Iterator iterer = entries.iterator();
        while(iterer.hasNext()) {
            entry = (Map.Entry)iterer.next();
            conn = (JmxConnection)entry.getValue();
			if(conn.isDead()) {
				e = conn.connect();
				if(e != null) {
		            logger.debug(Util.getStackTrace(e));
				}
			}
			else {
	            logger.debug("conn is not dead " + conn + " conn=" + conn.getMBeanServerConnection());
			}
		}
	}
}
