/*
 * Runs the agent's archinfo script for a given JAVA_HOME (through cmd on Windows, directly
 * elsewhere) and reads all of its standard output as one integer bit width, falling back to 32.
 * main prints the running JVM's sun.arch.data.model value.
 */
package com.fendanex.agent.was;

import com.fendanex.agent.was.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ArchInfo {

	/**
	 * archinfo 스크립트를 실행하여 지정한 JAVA_HOME의 아키텍처 비트 수를 반환한다.
	 * 결과를 해석할 수 없으면 32를 반환한다.
	 */
	public static int getArchInfo(String agent_home, String java_home) {
		StringBuffer buf = new StringBuffer();
		try {
			Process proc = null;
			if(Util.isWin) {
				proc = Runtime.getRuntime().exec(new String[] {"cmd", "/c", agent_home+"/bin/archinfo.cmd", java_home, agent_home});
			} else {
				proc = Runtime.getRuntime().exec(new String[] {agent_home+"/bin/archinfo.sh", java_home, agent_home});
			}
			InputStream istream = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(istream);
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			while ((line = br.readLine()) != null) {
				// Lines are joined with no separator, so output "64" on one line parses as 64, but
				// text split over lines is glued together.
				buf.append(line);
			}
			// Any failure to start or read the script is swallowed, leaving an empty buffer that
			// ends as 32.
			proc.waitFor();
		} catch (Exception e) {
		}
		
		String temp = buf.toString();
		
		if(temp == null) return 32;
		
		temp = temp.trim();
		
		try {
			// Surrounding whitespace is trimmed first, so " 64 " gives 64; empty or non-numeric
			// output gives 32.
			return Integer.parseInt(temp);
		} catch(Throwable t) {
			return 32;
		}
	}
	
	public static void main(String[] args) {
		System.out.println(System.getProperty("sun.arch.data.model").trim());
	}

}
