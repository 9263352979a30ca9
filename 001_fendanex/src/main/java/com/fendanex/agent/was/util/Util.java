/*
 * Provides static helpers for an agent. They detect the host OS and name once at class load, split
 * and tag OID and variable-bind data for PDUs, and look up and call getters and setters by name
 * through reflection. They also unpack zip archives under a path prefix. Unpacking flows from
 * unZip through unzipFile once per entry, and each entry is checked against the prefix by
 * isWithinPrefix before anything is written.
 */
package com.fendanex.agent.was.util;

import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.codec.tag.INNPTag;
import com.fendanex.was.share.BeansUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {

	public final static String LINE_CHAR = System.getProperty("line.separator");
	
	public static boolean isWin = false;
	
	public static String osName = "";
	public static String osVersion = "";
	
	public static String arch = System.getProperty("os.arch");
	
	public static String hostname = "";
	
	static {
		osName = System.getProperty("os.name");
		// Any name starting with "Win" is collapsed to "Windows". The check below still matches
		// after that, so the version mapping runs only on Windows.
		if(osName.startsWith("Win")) {
			osName = "Windows";			
			isWin = true;
		}		
		osVersion = System.getProperty("os.version");
		if(osName.startsWith("Win")) {
			// Only the raw versions 5.0, 5.1 and 5.2 are renamed. Any other version string is kept
			// as reported.
			if("5.0".equals(osVersion)) {
				osVersion = "2000";
			} else if("5.1".equals(osVersion)) {
				osVersion = "XP";
			} else if("5.2".equals(osVersion)) {
				osVersion = "Server 2003";
			}			
		}

		// Runs after the OS fields are set. It leaves hostname empty if the local host cannot be
		// resolved.
		hostname = getHostname();
	}
	
	/**
	 * Variable binds are read from index 1 through getVarBindSize() inclusive, which matches the
	 * 1-based indexing of IPDU. A PDU with no binds yields an empty list.
	 */
	public static ArrayList getVarBindList(IPDU pdu) {
		int size = pdu.getVarBindSize();
		ArrayList returnValue = new ArrayList(size);
		for (int i = 1; i <= size; i++) {
			returnValue.add(pdu.getVarBind(i));
		}
		return returnValue;
	}
	
	/**
	 * Returns the empty string on failure and prints the stack trace. The caller cannot tell a
	 * failed lookup from an empty name.
	 */
	public static String getHostname() {
		String hostname = "";
		
        try {
        	hostname = InetAddress.getLocalHost().getHostName();
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }

		return hostname;
	}
	
	public static String getIp() {
		String ip = "127.0.0.1";
		
		try {
			// Keeps the loopback default when the lookup throws.
			ip = InetAddress.getLocalHost().getHostAddress();
			
		} catch (Exception e) {
			
		}
		
		return ip;
	}
	
	/**
	 *  IDX 제거
	 * @param oid
	 * @return 
	 */	
	public static String removeIndexOID(String oid) {
		if (oid.lastIndexOf(".") < 0) {
			return oid;			
		}				
		return oid.substring(0, oid.lastIndexOf("."));
	}
	
	/**
	 *  IDX 관찰
	 * @param oid
	 * @return 
	 */	
	public static int getIndexOID(String oid) {
		// Parses the text after the last dot, so "1.3.6.1.5" gives 5. With no dot, lastIndexOf
		// gives -1 and the whole string is parsed. A non-numeric tail throws
		// NumberFormatException.
		int index = Integer.parseInt(oid.substring(oid.lastIndexOf(".") + 1));
		return index;
	}
	
	/**
	 *  type 체크해준다.
	 * @param data
	 * @return 
	 */		
	public static MIBData validate(MIBData data) {
		// Builds a new MIBData whose type follows the runtime class of the value, overriding
		// data.type. Scalars keep their value. Collections and other objects are turned into bytes
		// by BeansUtil and tagged N_PACKET.
		MIBData returnValue = new MIBData();
		returnValue.oid = data.oid;
		returnValue.type = data.type;
		returnValue.value = data.value;
		if (data.value == null) {
			returnValue.type = INNPTag.NULL;
		} else if (data.value instanceof String) {
			 returnValue.type = INNPTag.OCTET_STRING;
		} else if (data.value instanceof Boolean) {
			returnValue.type = INNPTag.BOOLEAN;
		} else if (data.value instanceof Integer) {
			returnValue.type = INNPTag.INTEGER;
		} else if (data.value instanceof Long) {
			returnValue.type = INNPTag.UNSIGNED32;
		} else if (data.value instanceof Float) {
			returnValue.type = INNPTag.REAL;
		} else if (data.value instanceof Date) {
			returnValue.type = INNPTag.TIMETICK;
		} else if (data.value instanceof byte[]) {
			returnValue.type = INNPTag.N_PACKET;
		} else if (data.value instanceof Map) {
			returnValue.value = BeansUtil.getBytes(data.value);
			returnValue.type = INNPTag.N_PACKET;
		} else if (data.value instanceof Set) {
			returnValue.value = BeansUtil.getBytes(data.value);
			returnValue.type = INNPTag.N_PACKET;
		} else if (data.value instanceof ArrayList) {
			returnValue.value = BeansUtil.getBytes(data.value);
			returnValue.type = INNPTag.N_PACKET;
		} else if (data.value instanceof Vector) {
			// In the Vector case the input data.value is replaced before serialization. An empty
			// Vector, or one whose first element is null, becomes a new empty Vector. If the first
			// element's class lies outside the java.* packages, every element is converted with
			// getProperties.
			Vector temp = (Vector)data.value;
			Object obj = temp.isEmpty() ? null : temp.get(0);
			if (obj == null) {
				data.value = new Vector();
			} else if(!obj.getClass().getName().startsWith("java.")) {
				Vector values = new Vector();
				Enumeration enumer = temp.elements();
				while (enumer.hasMoreElements()) {
					values.add(BeansUtil.getProperties(enumer.nextElement()));
				}
				data.value = values;
			}
			returnValue.value = BeansUtil.getBytes(data.value);
			returnValue.type = INNPTag.N_PACKET;
		} else {
			// Any other object is reduced to its properties and then serialized.
			returnValue.value = BeansUtil.getBytes(BeansUtil.getProperties(data.value));
			returnValue.type = INNPTag.N_PACKET;
		}
		return returnValue;
	}	
	
	/**
	 * tokenize
	 * 
	 * @param str 스트링
	 * @param delim 구분자
	 * @return
	 */
	public static Vector tokenize(String str, String delim) {
		Vector tokens = new Vector();
		// The tokenizer starts with whitespace delimiters, but nextToken(delim) switches it to
		// delim for this and later calls. As a result, only the first hasMoreTokens check uses
		// whitespace. Each token gets its first letter upper-cased, so "name.id" with "." gives
		// ["Name", "Id"].
		StringTokenizer tokenizer = new StringTokenizer(str);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken(delim);
			token = token.substring(0,1).toUpperCase() + token.substring(1);
			tokens.add(token);
		}
		return tokens;
	}	
	
	
	/**
	 * reflection getAttribute (재귀)
	 * 
	 * @param callObject
	 * @param attributeNameVector
	 * @param methodArgs
	 * @param depth
	 * @return
	 * @throws Exception
	 */
	public static Object recursiveInvoke(Object callObject, Vector attributeNameVector, Object[] methodArgs, int depth) throws Exception {
		Object returnObject = null;
		Class callClass = callObject.getClass();
		// Only no-argument getters are looked up: a null parameter-type array means an empty
		// parameter list. A missing method throws NoSuchMethodException before the try.
		String methodName = "get"+(String)attributeNameVector.get(depth);
		Class[]	methodClass = null;
		Method method = callClass.getMethod(methodName,methodClass);
		try {
			// Any failure inside the getter makes the whole call return null. A getter that
			// returns null yields "" below.
			returnObject = method.invoke(callObject,methodArgs);
		} catch(Exception e) {
			return null;
		}
		if(returnObject == null) {
			return "";
		}
		Class returnClass = returnObject.getClass();
		// Example: names ["Server", "Ports"] first call getServer() at depth 0, then getPorts() on
		// its result at depth 1, which is the last level and is returned as is.
		int endOfDepth = attributeNameVector.size()-1;
		if(depth == endOfDepth) {   //마지막 레벨까지 왔을경우 return
			return returnObject;
		} else {                    //마지막 레벨이 아닌경우 몇번 더 invoke를 한다.
			// When an intermediate result is an Object array, the remaining path is followed for
			// each element. The per-element results are collected into an ArrayList in array
			// order.
			if(returnClass.isArray()) {   //return의 클래스가 Array타입일경우 for문을 돌면서 각각 invoke를 해준다.
				Object[] returnObjectArray = null;
				returnObjectArray = (Object[])returnObject;
				ArrayList returnValueVector = new ArrayList();
				for(int j=0; j<returnObjectArray.length; j++) { 
					returnObject = recursiveInvoke(returnObjectArray[j], attributeNameVector, methodArgs, depth+1);
					if(depth < endOfDepth) {   //depth가 마지막이 아닐경우
						returnValueVector.add(returnObject);
					}
				}
				return returnValueVector;
			} else {                      //return의 클래스가 Array타입이 아닐경우 계속 invoke를 한다.
				returnObject = recursiveInvoke(returnObject, attributeNameVector, methodArgs, depth+1);
			}
			return returnObject;
		}
	}	

	/**
	 * reflection getAttribute
	 * 
	 * @param callObject
	 * @param attributeName
	 * @param methodArgs
	 * @return
	 * @throws Exception
	 */		
	public static Object getMethodInvoke(Object callObject, String attributeName, Object[] methodArgs) throws Exception {
		// The name is used exactly as given, so "name" looks up "getname". Only setMethodInvoke
		// capitalizes.
		return methodInvoke("get", callObject, attributeName, methodArgs);
	}	
	
	/**
	 * reflection setAttribute
	 * 
	 * @param callObject
	 * @param attributeName
	 * @param methodArgs
	 * @return
	 * @throws Exception
	 */		
	public static Object setMethodInvoke(Object callObject, String attributeName, Object[] methodArgs) throws Exception {
		// Upper-cases the first letter, so "name" calls "setName". An empty name throws.
		attributeName = attributeName.substring(0,1).toUpperCase() + attributeName.substring(1);
		return methodInvoke("set", callObject, attributeName, methodArgs);
	}	

	/**
	 * reflection method invoke (prefix + attributeName)
	 * 
	 * @param prefix
	 * @param callObject
	 * @param attributeName
	 * @param methodArgs
	 * @return
	 * @throws Exception
	 */		
	public static Object methodInvoke(String prefix,Object callObject, String attributeName, Object[] methodArgs) throws Exception {
		Object returnObject = null;
		Class callClass = callObject.getClass();
		String methodName = prefix + attributeName;
		Class[] parameterClass = null;
		// Parameter types come from the runtime classes of the arguments. getMethod needs an exact
		// match, so an Integer argument will not find a method declared with int.
		if(methodArgs != null) {
			parameterClass = new Class[methodArgs.length];
			for(int i=0; i<methodArgs.length; i++) {
				// If any argument is null, the lookup and the call both fall back to a no-argument
				// method, and every argument is dropped.
				if(methodArgs[i] == null) {
					parameterClass = null;
					methodArgs = null;
					break;
				}
				parameterClass[i] = methodArgs[i].getClass();
			}
		}
		Method method = callClass.getMethod(methodName,parameterClass);
		returnObject = method.invoke(callObject,(methodArgs == null ? null : methodArgs));
		// A null result, which includes any void method, is returned as "".
		if(returnObject == null) {
			return "";
		}
		return returnObject;
	}	

	/**
	 * reflection method invoke
	 * 
	 * @param callObject
	 * @param methodName
	 * @param methodArgs
	 * @return
	 * @throws Exception
	 */		
	public static Object methodInvoke(Object callObject, String methodName, Object[] methodArgs) throws Exception {
		// Same lookup rules as the prefixed overload, but methodName is used verbatim.
		Object returnObject = null;
		Class callClass = callObject.getClass();
		Class[] parameterClass = null;
		if(methodArgs != null) {
			parameterClass = new Class[methodArgs.length];
			for(int i=0; i<methodArgs.length; i++) {
				if(methodArgs[i] == null) {
					parameterClass = null;
					methodArgs = null;
					break;
				}
				parameterClass[i] = methodArgs[i].getClass();
			}
		}
		Method method = callClass.getMethod(methodName,parameterClass);
		returnObject = method.invoke(callObject,(methodArgs == null ? null : methodArgs));
		if(returnObject == null) {
			return "";
		}
		return returnObject;
	}
	
	/**
	 * 에러로그 추출
	 * 
	 * @param e
	 */
	public static String getStackTrace(Exception e) {
		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
		// The trace is written through a PrintStream into memory and decoded with the platform
		// default charset.
		e.printStackTrace(new PrintStream(ostr));  
		return ostr.toString();
	}
	   
	/**
	 * 압축파일 풀기(directory로)
	 * 
	 * @param prefix 압축을 풀 경로 접두어
	 * @param fileName 압축파일명
	 * @return 성공 여부
	 */
	public static boolean unZip(String prefix, String fileName) {
		// Shared across all entries, dirsMade records the directories created so far, and buf is
		// one copy buffer reused for every entry.
		final SortedSet dirsMade = new TreeSet();
		ZipFile zippy = null;
	    /** Buffer for moving data from one stream to another */
	    byte[] buf = new byte[8092];
	    
	    try {
	    	zippy = new ZipFile(fileName);
			Enumeration all = zippy.entries();			
			while (all.hasMoreElements()) {
				// Entries are extracted in archive order. If one entry fails, the files already
				// written stay, the loop stops, and the method returns false.
				unzipFile(prefix, dirsMade, zippy, ((ZipEntry)all.nextElement()), buf);
			}
	    } catch(IOException err) {
	      	System.err.println("IO Error: " + err);
	      	return false;
	    } finally {
	    	if (zippy != null) {
	    		try { zippy.close(); } catch(IOException ignore) {}
	    	}
	    }

        System.out.println( "." );
        return true;
	}
	
   
	/**
	 * 압축파일명과 실제 풀 directory를 인자로 받아서 압축을 풀고 directory를 만들어준다.
	 * 
	 * @param dirsMade
	 * @param zippy
	 * @param e
	 * @param buf
	 * @throws IOException
	 */
	public static void unzipFile(String prefix, final SortedSet dirsMade, final ZipFile zippy, final ZipEntry e, byte buf[])
	    throws IOException 
	{
	    int n = 0;
	    // The prefix is concatenated as plain text, so it must end with a separator to act as a
	    // directory, for example "out/" plus "a/b.txt".
	    final String zipName = prefix+e.getName();
	    // Directory entries are skipped, because parent directories are made from the file paths
	    // below.
	    if ( zipName.endsWith( "/" ) ) {
	      return;
	    }
	    // Runs before any directory or file is created, so a rejected entry leaves nothing on
	    // disk.
	    if (!isWithinPrefix(prefix, zipName)) {
	      throw new IOException("Entry is outside of the target dir: " + e.getName());
	    }
	    int ix = zipName.lastIndexOf('/');
	    if (ix > 0) {
	      final String dirName = zipName.substring(0, ix);
	      // A directory is added to dirsMade only when this call tried to create it. A failed
	      // mkdirs just warns, and the FileOutputStream below then throws.
	      if (!dirsMade.contains(dirName)) {
	        final File d = new File(dirName);
	        // If it already exists as a dir, don't do anything
	        if (!(d.exists() && d.isDirectory())) {

	          // Try to create the directory, warn if it fails
	          System.out.print( "." );
	          if (!d.mkdirs()) {
	            System.err.println("Warning: unable to mkdir " + dirName);
	          }
	          dirsMade.add(dirName);
	        }
	      }
	    }
	    System.out.print( "." );

	    // An existing file at this path is overwritten.
	    // The entry is opened first, so a failure there leaves no output file open.
	    final InputStream is = zippy.getInputStream(e);
	    final FileOutputStream os = new FileOutputStream(zipName);
	    try {
	      while ((n = is.read(buf)) > 0) {
	        os.write(buf, 0, n);
	      }
	    } catch (IOException ie) {
	      throw ie;
	    } finally {
	      if (is != null)
	        is.close();
	      if (os != null)
	        os.close();
	    }
	 }

	private static boolean isWithinPrefix(String prefix, String path) throws IOException {
		File base;
		// Picks the base directory. An empty prefix means the current directory. A prefix ending
		// in a separator is that directory. Otherwise the prefix counts as a file-name prefix, so
		// "/tmp/out_" gives the base "/tmp".
		if (prefix == null || prefix.length() == 0) {
			base = new File(".");
		} else if (prefix.endsWith("/") || prefix.endsWith(File.separator)) {
			base = new File(prefix);
		} else {
			base = new File(prefix).getAbsoluteFile().getParentFile();
			if (base == null) {
				base = new File(prefix).getAbsoluteFile();
			}
		}
		// Canonical paths resolve ".." and symlinks. For example, prefix "/data/" with entry
		// "../etc/x" resolves to "/etc/x" and is rejected.
		String basePath = base.getCanonicalPath();
		// The trailing separator stops "/data2/x" from matching a base of "/data".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		String targetPath = new File(path).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}
	
}
