package com.fendanex.agent.was.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

public class Admin {
	
	public static void main(String[] args) {
		
		int port = 22001;
		int waitTime = 10000;
		try {
			// Port and wait time come from config.properties on the classpath; if it is absent,
			// the defaults stay.
			InputStream istream = Admin.class.getResourceAsStream("/config.properties");
			if(istream != null){
				Properties prop = new Properties();
				prop.load(istream);
				istream.close();
				// WAIT_TIME is parsed before AGENT_MANAGER_PORT, so a bad port value leaves the
				// new wait time and the default port.
				waitTime = Integer.parseInt(prop.getProperty("WAIT_TIME"));
				port = Integer.parseInt(prop.getProperty("AGENT_MANAGER_PORT"));
			} 
		} catch(Exception e) {}
		
		if("stop".equalsIgnoreCase(args[0])) {
			Socket socket = null;
			OutputStream out = null;

			try {
				socket = new Socket("127.0.0.1", port);
				socket.setSoTimeout(waitTime);
				out = socket.getOutputStream();
				// Byte 0 is the shutdown command in AgentManager's switch.
				out.write(0);
				out.flush();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(out != null) try{out.close();}catch(Exception e){}
				if(socket != null) try{socket.close();}catch(Exception e){}
			}
		}
	}
}
