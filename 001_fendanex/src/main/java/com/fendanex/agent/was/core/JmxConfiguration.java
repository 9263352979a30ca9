/*
 * Keeps the agent's JMX connections in line with conf/jmx.properties. A static initializer starts
 * a one-thread scheduler that runs two tasks, the first time one second after the class loads and
 * then ten seconds after each run ends. One task rereads the file and the other lets
 * JmxConnectionChecker reconnect dead connections; with a single thread, these two tasks never
 * overlap. Settings from the file, or pushed from elsewhere, go through loadJmxConf(ArrayList),
 * which opens connections through JClient only where a host and port pair has no cached connection
 * or a dead one.
 */
package com.fendanex.agent.was.core;

import com.fendanex.was.jmx.JClient;
import com.fendanex.was.jmx.JmxConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class JmxConfiguration
{
	public static final String JMX_PORT = "JMX_PORT=";
	public static final String JMX_ID = "JMX_ID=";
	public static final String JMX_PW = "JMX_PW=";
	
	public static final ScheduledExecutorService schedulepool = Executors.newScheduledThreadPool(1);
	private static final Logger logger = Logger.getLogger(JmxConfiguration.class);
	static boolean debug;

	
	static {
		schedulepool.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				JmxConfiguration.loadJmxConf();
			}
		}, 1L, 10L, TimeUnit.SECONDS);
		schedulepool.scheduleWithFixedDelay(new JmxConnectionChecker(), 1L, 10L, TimeUnit.SECONDS);
	}
	
	private JmxConfiguration()
	{
	}

	public static void loadJmxConf()
    {
		ArrayList list = new ArrayList();
		BufferedReader reader = null;
        FileReader fileReader = null;
        HashMap map = null;
        String line = "";
        Integer port = null;
        String file = Config.WAS_AGENT_HOME_PATH + File.separator + "conf" + File.separator + "jmx.properties";
        try {
    		fileReader = new FileReader(file);
    	    reader = new BufferedReader(fileReader);
    	    // Lines are grouped into one host entry in any order: once a map holds port, id and
    	    // pw, it is added and a fresh map begins. JMX_PORT=9001, JMX_ID=u1 and JMX_PW=p1 give
    	    // host localhost, port 9001, id u1 and pw p1. A key repeated before the entry is
    	    // complete overwrites the earlier value, and an incomplete last entry is dropped.
    	    while((line = reader.readLine()) != null) {
    	        if(line.startsWith(JMX_PORT)) {
    	            line = line.substring(JMX_PORT.length());
    	            line = line.trim();
    	            port = null;
    	            try {
    	            	// A port that is not an integer skips the line and leaves the pending map
    	            	// unchanged.
    	            	port = new Integer(line);
    	            }
    	            catch(Exception e) {
    	            	continue;
    	            }
    	            
    	            if(map == null) {
    	                map = new HashMap();
    	            }
    	            // Every entry read from the file targets localhost.
    	            map.put("host", "localhost");
                    map.put("port", port);
                    if(map.containsKey("id") && map.containsKey("pw")) {
                        list.add(map);
        	            map = null;
                    }
    	        }
    	        else if(line.startsWith(JMX_ID)) {
			        line = line.substring(JMX_ID.length());
			        line = line.trim();
                    if(map == null) {
                        map = new HashMap();
                    }
                    map.put("id", line);
                    if(map.containsKey("port") && map.containsKey("pw")) {
                        list.add(map);
                        map = null;
                    }
                }
                else if(line.startsWith(JMX_PW)) {
                    line = line.substring(JMX_PW.length());
                    line = line.trim();
                    if(map == null) {
                        map = new HashMap();
                    }
                    map.put("pw", line);
                    if(map.containsKey("port") && map.containsKey("id")) {
                        list.add(map);
                        map = null;
                    }
                }
            }
        }
        catch(Exception e) {
        }
        finally {
            if(fileReader != null) {
                try {
                	fileReader.close();
                }
                catch (Exception e) {
                }
            }
            if(reader != null) {
                try {
                	reader.close();
                }
                catch(Exception e) {
                }
            }
        }
		// A missing or unreadable file leaves the list empty or partly filled; the overload
		// returns at once when the list is empty.
		loadJmxConf(list);
		if(logger.isDebugEnabled()) {
			// Turns on JClient's debug flag whenever this logger is at debug level; nothing here
			// turns it back off.
			JClient.debug = true;
		}
	}

    public static void loadJmxConf(ArrayList list)
    {
    	// Connections already cached are never closed here, even when their host and port are no
    	// longer listed.
    	if(list.size() <= 0) {
    		return;
    	}
    	
    	String host = "";
    	int port = 0;
        String id = "";
        String pw = "";
        String key = "";
    	JmxConnection conn = null;
    	Iterator iterer = list.iterator();
    	while(iterer.hasNext()) {
    		HashMap info = (HashMap)iterer.next();
    		host = (String)info.get("host");
            id = (String)info.get("id");
            pw = (String)info.get("pw");
    		try {
    			// A missing port fails to unbox and a non-Integer fails to cast; either way the
    			// entry is skipped.
    			port = (Integer)info.get("port");
    		}
    		catch (Exception e) {
    			continue;
    		}
    		
    		// A live cached connection for the same host and port is kept even if id or pw has
    		// changed. Only absent or dead connections are created again.
    		key = JmxConnection.getCacheKey(host, port);
    		conn = JmxConnection.getProxyClient(key);
    		if(conn == null) {
    			JClient.add(host, port, id, pw);
    		}
    		else {
    			if(conn.isDead()) {
    				JmxConnection.remove(key);
    				JClient.add(host, port, id, pw);
    			}
    		}
    	}
    }
    
    public static void main(String[] vars)
    {
    	loadJmxConf();
    }
}
