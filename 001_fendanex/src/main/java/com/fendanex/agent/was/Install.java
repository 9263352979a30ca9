/*
 * Installs the WAS agent interactively. main picks the setup directory (the setup_dir system
 * property, or readSETUP_DIR's prompt) and a JAVA_HOME (agent_java, or the running JVM). It then
 * waits for Enter and unpacks this class's own jar, located by getJarFilename, into
 * setup_dir/WASAgent through unZip and unzipFile. On non-Windows it then runs chmod, agentstop.sh,
 * update_magent_conf.sh and agentstart.sh in that order; on Windows it writes bin/setenv.bat
 * instead. The static fields carry these choices between the methods.
 */
package com.fendanex.agent.was;

import com.fendanex.agent.was.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Install {

	//에이전트를 설치할 디렉토리
	public static String setup_dir = null;
	
	//에이전트가 사용할 JAVA_HOME의 위치를 결정한다.
	public static String agent_java = null;
	/**
	 * Set to true only by readLine, when the input is d or D.
	 */
	public static boolean isDone = false;
	/**
	 * Set to true only by readLine, when the input is s or S.
	 */
	public static boolean isSkip = false;
	public static boolean isCancel = false;
	/**
	 * Derived in main as setup_dir + "/WASAgent"; the unpack target and base of the bin scripts.
	 */
	public static String wasagent_dir = null;
	
	public static void main(String[] args) {
		
		Install.setup_dir = System.getProperty("setup_dir");
		Install.agent_java = System.getProperty("agent_java");
		
		// A missing or non-directory setup_dir property falls back to asking the user.
		if(Install.setup_dir == null) {
			Install.readSETUP_DIR();
		} else {
			File file = new File(Install.setup_dir);
			if(!file.exists() || !file.isDirectory()) {
				System.out.println(Install.setup_dir + " is not exists or not directory");
				Install.readSETUP_DIR();
			}
		}
		
		if(Install.agent_java == null) {
			Install.agent_java = System.getProperty("java.home");
		} else {
			// A given JAVA_HOME is accepted only if it has a jre/lib directory; otherwise the
			// running JVM's java.home is used.
			File file = new File(Install.agent_java+"/jre/lib");
			if(!file.exists() || !file.isDirectory()) {
				System.out.println(Install.agent_java + " is not JAVA HOME");
				Install.agent_java = System.getProperty("java.home");
			}
		}
		
		Install.wasagent_dir = setup_dir+"/WASAgent";
		
		/** 사용자 설치 dir 및 java 정보 출력 **/
		System.out.println("SETUP DIR = "+Install.setup_dir);
		System.out.println("JAVA HOME = "+Install.agent_java);
		
		// Pauses after the chosen paths are printed; any line, or a read error, continues.
		Install.inputEnter();
		
		/** agent jar 파일을 $SETUP_DIR/WASAgent 폴더로 압축해제 **/
		if(!Install.unZip(Install.wasagent_dir, Install.getJarFilename())) {
			System.out.println("Install Fail");
			System.exit(0);
		}
		
		// chmod comes first because files written by unzipFile are not marked executable, and
		// update_magent_conf.sh is run from that tree. Only exceptions stop the install, since the
		// scripts' exit codes are never checked.
		if(!Util.isWin) {
			/** $SETUP_DIR/WASAgent 및 하위 디렉토리를 rwx권한 부여 **/
			try {
				Process proc = Runtime.getRuntime().exec(new String[] {"chmod", "-R", "a+rwx", wasagent_dir});
				proc.waitFor();
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("Install Fail");
				System.exit(0);
			}
			
			/** agent stop shell을 수행 **/
			try {
				// agentstop.sh and agentstart.sh are looked up in setup_dir itself, not in
				// WASAgent/bin.
				Process proc = Runtime.getRuntime().exec(new String[] {setup_dir+"/agentstop.sh"});
				proc.waitFor();
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("Install Fail");
				System.exit(0);
			}
			
			/** update_magent_conf.sh로 사용자가 입력한 $SETUP_DIR 및 JAVA_HOME 경로 반영 **/
			try {
				Process proc = Runtime.getRuntime().exec(new String[] {Install.wasagent_dir+"/bin/update_magent_conf.sh", Install.setup_dir, Install.agent_java});
				proc.waitFor();
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("Install Fail");
				System.exit(0);
			}
		} else {
			//setenv.bat 생성
			StringBuffer buf = new StringBuffer();
			buf.append("@echo off").append(Util.LINE_CHAR);
			buf.append("set JAVA_HOME=").append(Install.agent_java).append(Util.LINE_CHAR);
			buf.append("set WA_HOME=").append(Install.wasagent_dir).append(Util.LINE_CHAR);
			
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(Install.wasagent_dir+"/bin/setenv.bat");
				fileWriter.write(buf.toString());
				fileWriter.flush();
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("Install Fail");
				System.exit(0);
			} finally {
				if(fileWriter != null) {
					try {fileWriter.close();} catch(Exception e) {}
				}
			}
		}
		
		/** agent start shell을 수행 **/
		if(!Util.isWin) {
			// A failure to start the agent is ignored, and success is still reported.
			try {
				Process proc = Runtime.getRuntime().exec(new String[] {setup_dir+"/agentstart.sh"});
				proc.waitFor();
			} catch(Exception e) {
			}
		}
		
		System.out.println("Install Success!!!");
	}
	
	/**
	 * Repeats the prompt until a non-empty path names an existing directory or one mkdirs can
	 * create; blank input is skipped, and the end of input stops the install.
	 */
	public static void readSETUP_DIR() {

		String temp = null;
		BufferedReader br = null;
		while(true) {
			System.out.print("SETUP DIR = ");
			try {
				br = new BufferedReader(new InputStreamReader(System.in));
				temp = br.readLine();
				System.out.println(temp);
			} catch(Throwable t) {
				t.printStackTrace();
				continue;
			}
			
			// End of input: no directory will come, so the install stops.
			if(temp == null) {
				System.out.println("Install Fail");
				System.exit(0);
			}
			
			temp = temp.trim();
			
			if("".equals(temp)) continue;
			
			File file = new File(temp);
			// mkdirs also creates any missing parent directories.
			if(!file.exists()) {
				System.out.println(temp + " not found, create ...");
				try {
					if(!file.mkdirs()) {
						System.out.println(temp + " can not create");
						continue;
					}
				} catch(Exception e) {
					System.out.println(temp + " can not create");
					continue;
				}
			} else if(!file.isDirectory()){
				System.out.println(temp + " is not directory");
				continue;
			}
			
			break;
		}
		
		// Reached only through the break, so setup_dir is always a non-empty path to a directory.
		Install.setup_dir = temp;
	}
	
	/**
	 * Returns "d"/"D" or "s"/"S" after setting isDone or isSkip; otherwise asks again until the
	 * input names an existing file, or returns null at the end of input. The prompt is printed
	 * only once.
	 */
	public static String readLine(String message) {
		BufferedReader br = null;
		String temp = null;
		System.out.print(message+"(d:done, s:skip) = ");
		while(true) {
			try {
				br = new BufferedReader(new InputStreamReader(System.in));
				temp = br.readLine();
			} catch(Throwable t) {
				continue;
			}
			
			if(temp == null) break;
			
			temp = temp.trim();
			
			if("".equals(temp)) continue;
			
			if("d".equals(temp) || "D".equals(temp)) {
				Install.isDone = true;
				return temp;
			}
			
			if("s".equals(temp) || "S".equals(temp)) {
				Install.isSkip = true;
				return temp;
			}
			
			File file = new File(temp);
			if(file.exists()) break;
			System.out.println(temp+" not found");
		}
		
		return temp;
	}
	
	public static void inputEnter() {
		BufferedReader br = null;
		System.out.print("press Enter ");
		try {
			br = new BufferedReader(new InputStreamReader(System.in));
			br.readLine();
		} catch(Throwable t){}
	}
	
	/**
	 * Valid only when this class is loaded from a jar. E.g. file:/opt/x/agent.jar!/com/... gives
	 * "/opt/x/agent.jar", so the jar is found from any working directory.
	 */
	public static String getJarFilename() {
		// Gives the resource path of this class, e.g. "/com/fendanex/agent/was/Install.class".
		String name = new Install().getClass().getName().replace('.', '/');
		name = "/"+name+".class";
		URL url = new Install().getClass().getResource(name);
		String file = url.getFile();
		file = file.substring(0, file.lastIndexOf('!'));
		int lastIndex = file.lastIndexOf('/');
		// Index 5 skips the "file:" prefix of the jar URL; the split at the last slash is joined
		// back, so only that prefix is removed.
		String dir = file.substring(5, lastIndex);
		file = dir+"/"+file.substring(lastIndex+1);
		return file;
	}
	
	public static boolean unZip(String prefix, String fileName) {
		// Records created directories so that each one is checked and made once across all
		// entries.
		SortedSet dirsMade = new TreeSet();
		ZipFile zippy = null;
		// One read buffer is shared by every entry's copy.
		byte[] buf = new byte[8092];
		try {
			zippy = new ZipFile(fileName);
			Enumeration all = zippy.entries();
			while(all.hasMoreElements()) {
				unzipFile(prefix,dirsMade,zippy,(ZipEntry)all.nextElement(),buf);
			}
		} catch(IOException err) {
			System.err.println("IO Error: " + err);
			return false;
		} finally {
			if(zippy != null) {
				try { zippy.close(); } catch(IOException ignore) {}
			}
		}
		// Ends the line of progress dots printed for each directory made.
		System.out.println(".");
		System.out.println("copy ok");
		return true;
	}
	
	public static void unzipFile(
			String prefix,
			SortedSet dirsMade, 
			ZipFile zippy,
			ZipEntry entry,
			byte[] buf) throws IOException {

		String zipName = entry.getName();
		
		/*
		 * 클래스 등 com/, org/, JD, Test로 시작하는 항목은 압축해제하지 않는다.
		 */
		if(zipName.startsWith("com/") || zipName.startsWith("org/") || zipName.startsWith("JD") || zipName.startsWith("Test")) return;
		
		// E.g. entry "bin/a.sh" with prefix "/opt/x/WASAgent" gives "/opt/x/WASAgent/bin/a.sh".
		zipName = prefix+"/"+zipName;
		
		// Directory entries are skipped; directories are made from the parent paths of file
		// entries.
		if(zipName.endsWith("/")) return;
		int ix = zipName.lastIndexOf('/');
		// The parent of "/opt/x/WASAgent/bin/a.sh" is "/opt/x/WASAgent/bin".
		if(ix > 0) {
			String dirName = zipName.substring(0,ix);	
			if(!dirsMade.contains(dirName)) {
				File  d = new File(dirName);
				if(!(d.exists() && d.isDirectory())) {
					System.out.print(".");
					if(!d.mkdirs()) {
						System.err.println("Warning: unable to mkdir " + dirName);
					} 
					// Recorded even if mkdirs failed; the FileOutputStream below then throws and
					// unZip returns false.
					dirsMade.add(dirName);
				}
			}	
		}   
		// Existing files at the target path are overwritten.
		FileOutputStream os = new FileOutputStream(zipName);	
		InputStream is = zippy.getInputStream(entry);
		try { 
			int n=0;	
			while ((n=is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}   
		}	
		catch (IOException e) {
			throw e;        
		}   
		finally {
			if(is != null) { is.close(); }
			if(os != null) { os.close(); }
		}   
	}
	
}
