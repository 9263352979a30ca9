/*
 * Holds the agent's settings as public static fields, seeded with defaults that init() overwrites.
 * init() detects the OS and derives the agent home from where config.properties sits on the
 * classpath. It then prepares the data directory, reads master-agent values from a separate conf
 * file and parses numeric settings. It also configures and watches log4j, reads WAS_VERSION from
 * probes.properties, loads rw_config.properties and starts a ConfigMonitor. load() and
 * loadLogProperties() reapply log4j keys, while the getManager methods scan the manager info file
 * under MASTER_AGENT_HOME_PATH, so they rely on init() having set that path first.
 */
package com.fendanex.agent.was.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * Agent configuration values.
 */
public class Config {
  /**
   * Cleared only when os.name starts with "Win"; it gates the chmod step in init().
   */
  public static boolean isUnix = true;
  /** OS name (aix, hpux, Windows, SunOS...) */
  public static String OS_NAME = "";
  public static String OS_VERSION = "";
  /** config.properties path */
  public static String propertyFile = "";
  /**
   * Set by init() from rw_config.properties: an empty Properties when that resource is absent,
   * left unassigned if loading it throws.
   */
  public static Properties RW_PROP;
  public static String ARRAY_SEPARATOR = ";";
  /**
   * Also restored to 28 by init() when AGENT_PID is missing or not a number.
   */
  public static int AGENT_ID = 28;
  public static String AGENT_NAME = "";
  /**
   * Wait times are in milliseconds, so 10 * 1000 is ten seconds; init() replaces them from
   * config.properties.
   */
  public static int WAIT_TIME = 10 * 1000;
  public static int TRY_CONNECT_WAIT_TIME = 5 * 1000;
  public static int CHECK_CONNECTED_WAIT_TIME = 20 * 1000;
  public static int AGENT_MANAGER_PORT = 22001;
  public static String WAS_AGENT_HOME_PATH = ".";
  /** Probe listen port */
  public static int PROBE_LISTEN_PORT = 18001;
  public static int PROBE_CHECK_COUNT = 5;
  public static long PROBE_CHECK_WAIT_TIME = 10*1000;
  public static long LOG_PROPERTY_WATCH_DELAY = 5*1000;
  /** WAS_AGENT_HOME_PATH/data */
  public static String DATA_PATH = "";
  public static String MASTER_AGENT_IP = "127.0.0.1";
  /**
   * Replaced from the master agent conf file in init(); its hashCode() then becomes PUSH_KEY.
   */
  public static String MASTER_AGENT_KEY = "MA1235";
  public static int MASTER_AGENT_LISTEN_PORT = 21003;
  public static int MASTER_AGENT_ID = 2;
  public static String MASTER_AGENT_HOME_PATH = "";
  /**
   * Appended to MASTER_AGENT_HOME_PATH by each getManager method to locate the file.
   */
  public static String MANAGER_INFO_FILE = "/conf/ManagerInfo.conf";
  /** Command worker */
  public static int REQUEST_WORKER_POOL_SIZE = 2;
  /** event worker */
  public static int EVENT_WORKER_POOL_SIZE = 1;
  /**
   * Matches "${" then any printable characters then "}"; init() replaces it with the
   * VARIABLE_PATTERN property.
   */
  public static String VARIABLE_PATTERN = "\\$\\{\\p{Print}*\\}";
  public static String WAS_VERSION = "";
  public static String PUSH_IP = "127.0.0.1";
  public static int PUSH_PORT = 21002;
  /**
   * Holds 0 only until init() sets it to MASTER_AGENT_KEY.hashCode().
   */
  public static int PUSH_KEY = 0;
  public static String UNKNOWN_SERVER_NAME = "UnknownServer";
  public final static SimpleDateFormat DATE_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
  /**
   * Socket types
   */
  public static byte SOCKET_TYPE_SESSION = 1;
  public static byte SOCKET_TYPE_EVENT = 2;
  public static byte SOCKET_TYPE_ISALIVE = 3;
  /**
   * Command codes fall in bands: 1 to 27 queries, 28 to 31 sorts, 41 to 47 text lookups, 80 to 99
   * agent control.
   */
  public static byte CMD_SERVER_INFO = 1;
  public static byte CMD_ACTIVE_APPLICATION = 2;
  public static byte CMD_APPLICATIONS = 3;
  public static byte CMD_APPLICATION_DETAIL = 4;
  public static byte CMD_SQL_BY_EJB_BY_APPLICATION = 5;
  public static byte CMD_ERROR_BY_APPLICATION = 6;
  public static byte CMD_WARNING_BY_APPLICATION = 7;
  public static byte CMD_EJBS = 8;
  public static byte CMD_TRANSACTIONS = 9;
  public static byte CMD_SQLS = 10;
  public static byte CMD_ERRORS_WARNINGS = 11;
  public static byte CMD_ERRORS_BY_APP = 12;
  public static byte CMD_WARNINGS_BY_APP = 13;
  public static byte CMD_ERRORS_BY_TRAN_APP = 14;
  public static byte CMD_WARNINGS_BY_TRAN_APP = 15;
  public static byte CMD_ERRORS_BY_EJB_APP = 16;
  public static byte CMD_WARNINGS_BY_EJB_APP = 17;
  public static byte CMD_ERRORS_BY_SQL_APP = 18;
  public static byte CMD_WARNINGS_BY_SQL_APP = 19;
  public static byte CMD_ERRORS_BY_SQL_EJB_APP = 20;
  public static byte CMD_WARNINGS_BY_SQL_EJB_APP = 21;
  public static byte CMD_ERRORS_BY_TRAN = 22;
  public static byte CMD_WARNINGS_BY_TRAN = 23;
  public static byte CMD_ERRORS_BY_EJB = 24;
  public static byte CMD_WARNINGS_BY_EJB = 25;
  public static byte CMD_ERRORS_BY_SQL = 26;
  public static byte CMD_WARNINGS_BY_SQL = 27;
  
  public static byte CMD_SORT_EJBS = 28;
  public static byte CMD_SORT_TRANSACTIONS = 29;
  public static byte CMD_SORT_SQLS = 30;
  public static byte CMD_SORT_APPS = 31;
  
  public static byte CMD_URL_TEXT = 41;
  public static byte CMD_EJB_TEXT = 42;
  public static byte CMD_SQL_TEXT = 43;
  public static byte CMD_REQUEST_PARAM_TEXT = 44;
  public static byte CMD_REQUEST_EXCEPTIONS_TEXT = 45;
  
  public static byte CMD_DB_URL_TEXT = 46;
  public static byte CMD_DB_CLASSNAME_TEXT = 47;
  /**
   * Agent Command begin!!!!
   */
  public static byte CMD_SET_SERVER_INDEX = 80;
  public static byte CMD_SET_MASTER_ID_PUSH_INFO = 81;
  public static byte CMD_PUSH_STOP = 82;
  public static byte CMD_SET_BAD_RESPONSE_TIMES = 84;
  public static byte CMD_ISALIVE = 99;
  /** Event levels */
  public final static int NORMAL = 0;
  public final static int INFO = 1;
  public final static int MINOR = 2;
  public final static int MAJOR = 3;
  public final static int CRITICAL = 4;
  public final static int DOWN = 5;
  //event types
  public static short UNDEFINE_TYPE=0;
  public static short APP_BAD_RESPONSETIME_TYPE=1;
  public static short EJB_BAD_RESPONSETIME_TYPE=2;
  public static short TX_BAD_RESPONSETIME_TYPE=3;
  public static short SQL_BAD_RESPONSETIME_TYPE=4;
  public static short JVM_DOWN_TYPE = 5;//JVM DOWN
  /** bad response time thresholds **/
  public static long APP_BAD_RESPONSETIME = 30*1000;
  public static long EJB_BAD_RESPONSETIME = 25*1000;
  public static long TX_BAD_RESPONSETIME = 10*1000;
  public static long SQL_BAD_RESPONSETIME = 20*1000;
  /**
   * Five entries for indexes 0 to 4, the same range as the event type codes 0 to 4; indexes 1 to 4
   * hold 3, the value of MAJOR.
   */
  public static int [] BAD_RESPONSETIME_ERROR_LEVELS = {0,3,3,3,3};
  public static byte TOKEN_A = 'A';
  public static byte TOKEN_B = 'B';
  public static byte TOKEN_C = 'C';
  public static byte TOKEN_D = 'D';
  public static byte TOKEN_E = 'E';
  /**
   * These counts keep their defaults when the property is missing or does not parse.
   */
  public static int LOG_FILE_COUNT = 7;
  public static int BACKUP_FILE_COUNT =3;
  /**
   * Initializes the configuration.
   */
  public static void init() {
    // Any Windows name is normalized to "Windows", which is why the version check below can test
    // the same prefix.
    OS_NAME = System.getProperty("os.name");
    if (OS_NAME.startsWith("Win")) {
    	OS_NAME = "Windows";
    	isUnix = false;
    }

    OS_VERSION = System.getProperty("os.version");
    // Only versions 5.0, 5.1 and 5.2 are renamed; any other version string stays as reported.
    if (OS_NAME.startsWith("Win")) {
    	if ("5.0".equals(OS_VERSION)) OS_VERSION = "2000";
    	else if ("5.1".equals(OS_VERSION)) OS_VERSION = "XP";
    	else if ("5.2".equals(OS_VERSION)) OS_VERSION = "Server 2003";
    }
    //agent home is the parent of the directory holding config.properties, else the WA_HOME property
    URL rootUrl = Config.class.getClassLoader().getResource("config.properties");
    if (rootUrl == null) {
      Config.WAS_AGENT_HOME_PATH = System.getProperty("WA_HOME");
    } else {
      // URL.getFile() keeps percent escapes; the parent of the directory holding the file is
      // taken, so /opt/agent/conf/config.properties gives /opt/agent.
      File rootFile = new File(rootUrl.getFile());
      String pathName = rootFile.getParentFile().getParent();
      // Every "%20" is decoded. For example, "/opt/my%20%20agent" becomes "/opt/my  agent".
      pathName = pathName.replace("%20", " ");
      Config.WAS_AGENT_HOME_PATH = pathName;
    }
    
    // propertyFile always points at home/conf, whatever classpath entry supplied
    // config.properties; load() reads it.
    Config.propertyFile = Config.WAS_AGENT_HOME_PATH+"/conf/config.properties";
    Config.DATA_PATH = Config.WAS_AGENT_HOME_PATH + File.separator + "data";
    // Becomes true only if the directory already existed or mkdir() created it; mkdir() creates
    // just the last level.
    boolean dataPathExists = false;
    File dataPath = new File(Config.DATA_PATH);
    if(!dataPath.exists()){
      try { 
        if(dataPath.mkdir()){ dataPathExists = true; }
      } catch (Exception ignore) {}
    } else {
      dataPathExists = true;
    }
    if(Config.isUnix && dataPathExists){
      try {
        // The argument array keeps a path with spaces as one argument, and waitFor() holds init()
        // until chmod ends; any failure is ignored.
        Process proc = Runtime.getRuntime().exec(new String[] {"chmod", "a+rwx", Config.DATA_PATH});
        proc.waitFor(); 
      } catch (Exception ignore) {}
    } 
    try{
      // The master agent home is taken as the sibling "MAgent" of the agent home, e.g. /opt/agent
      // gives /opt/MAgent.
      Config.MASTER_AGENT_HOME_PATH = new File(new File(Config.WAS_AGENT_HOME_PATH).getParent()+"/MAgent").getPath();
    } catch (Exception ignore){ }
    Properties PROP = new Properties();
    InputStream is = null;
    BufferedReader reader = null;
    try {
      is = Config.class.getResourceAsStream("/config.properties");
      if (is != null) {
        PROP.load(is);
        is.close();
        //log4j settings from config.properties
        loadLogProperties(PROP);
        // The file name is resolved under the derived master home first, then under
        // MASTER_AGENT_HOME_PATH from the properties; a second failure jumps to the outer catch
        // with PROP already loaded.
        String filename = PROP.getProperty("MASTER_AGENT_CONF_FILE");
        try {
          reader = new BufferedReader(new FileReader(new File(Config.MASTER_AGENT_HOME_PATH+"/"+filename)));
        } catch (Exception e) {
          //fall back to the configured master agent home
          Config.MASTER_AGENT_HOME_PATH = PROP.getProperty("MASTER_AGENT_HOME_PATH");
          reader = new BufferedReader(new FileReader(new File(MASTER_AGENT_HOME_PATH+"/"+filename)));
        }
        int index = 0;
        String buffer = "";
        String key = "";
        // Lines are read as KEY=value: comments and lines whose '=' is absent or first are
        // skipped, keys match ignoring case, values are not trimmed and a later line overrides an
        // earlier one.
        while(true){
        	buffer = reader.readLine();
        	if(buffer == null) {
        		reader.close();
        		break;
        	}
        	if(buffer.startsWith("#")) continue;
        	index = buffer.indexOf("=");
        	if(index <= 0) continue;
        	key = buffer.substring(0, index);
        	if("MASTER_AGENT_KEY".equalsIgnoreCase(key)){
        		Config.MASTER_AGENT_KEY = buffer.substring(index + 1);
        	} else if("MASTER_AGENT_LISTEN_PORT".equalsIgnoreCase(key)){
            	// A value that is not a number jumps to the outer catch, leaving the remaining
            	// lines unread.
            	Config.MASTER_AGENT_LISTEN_PORT = Integer.parseInt(buffer.substring(index + 1));
            } else if("MASTER_AGENT_ID".equalsIgnoreCase(key)){
            	Config.MASTER_AGENT_ID = Integer.parseInt(buffer.substring(index + 1));
            }
        }
      }
    } catch (Exception e) {
  } finally {
	  if (is != null) {
		  try { is.close(); } catch (Exception ignore) { }
	  }
	  if (reader != null) {
		  try { reader.close(); } catch (Exception ignore) { }
	  }
    } 
    // Integer.parseInt(null) throws NumberFormatException, so a missing numeric key here or at
    // AGENT_MANAGER_PORT stops init() before the monitor starts.
    Config.MASTER_AGENT_IP = PROP.getProperty("MASTER_AGENT_IP");
    Config.WAIT_TIME = Integer.parseInt(PROP.getProperty("WAIT_TIME"));
    Config.TRY_CONNECT_WAIT_TIME = Integer.parseInt(PROP.getProperty("TRY_CONNECT_WAIT_TIME"));
    Config.CHECK_CONNECTED_WAIT_TIME = Integer.parseInt(PROP.getProperty("CHECK_CONNECTED_WAIT_TIME"));
    Config.REQUEST_WORKER_POOL_SIZE = Integer.parseInt(PROP.getProperty("REQUEST_WORKER_POOL_SIZE"));
    Config.PROBE_LISTEN_PORT = Integer.parseInt(PROP.getProperty("PROBE_LISTEN_PORT"));
    Config.VARIABLE_PATTERN = PROP.getProperty("VARIABLE_PATTERN");
    Config.PUSH_KEY = Config.MASTER_AGENT_KEY.hashCode();
    //log4j.property monitoring
    try {
      // Optional; a missing or bad value keeps the 5000 ms default.
      LOG_PROPERTY_WATCH_DELAY = Long.parseLong(PROP.getProperty("LOG_PROPERTY_WATCH_DELAY"));
    } catch (Exception ep) { }
    String logPropertyFile = Config.WAS_AGENT_HOME_PATH + File.separator + "conf" + File.separator + "log4j.properties";
    // log4j polls log4j.properties every LOG_PROPERTY_WATCH_DELAY milliseconds on its own thread.
    PropertyConfigurator.configureAndWatch(logPropertyFile, LOG_PROPERTY_WATCH_DELAY);
    try {
    	AGENT_ID = Integer.parseInt(PROP.getProperty("AGENT_PID"));
    }catch (Exception ep) {
    	AGENT_ID = 28;
    }
    
    Config.AGENT_MANAGER_PORT = Integer.parseInt(PROP.getProperty("AGENT_MANAGER_PORT"));
    try {
        //log file count
        LOG_FILE_COUNT =Integer.parseInt(PROP.getProperty("LOG_FILE_COUNT") );
    } catch (Exception ep) { }
    try {
        //backup file count
        BACKUP_FILE_COUNT =Integer.parseInt(PROP.getProperty("BACKUP_FILE_COUNT") );
    } catch (Exception ep) { }
    //WAS_VERSION from probes.properties
    RandomAccessFile accessFile = null;
    try{
    	String line = "";
    	String probesProperties = Config.WAS_AGENT_HOME_PATH + File.separator + "conf" + File.separator + "probes.properties";
    	// RandomAccessFile.readLine() maps each byte to one char; the first line with the
    	// case-sensitive WAS_VERSION= prefix wins.
    	accessFile = new RandomAccessFile(probesProperties,"r");
    	while(true){
    		line = accessFile.readLine();
    		if(line == null) break;
    		if(line.startsWith("WAS_VERSION=")){
    			WAS_VERSION = line.substring("WAS_VERSION=".length());
    			break;
    		}
    	}
    } catch (Exception ignore) {}finally{
    	if(accessFile != null){
    		try{accessFile.close();} catch (Exception ignore) {}
    	}
    }
    Properties rwProp = new Properties();
    try {
      is = Config.class.getResourceAsStream("/rw_config.properties");
      if (is != null) {
        rwProp.load(is);
      }
      RW_PROP = rwProp;
    } catch (Exception e) {
    } finally {
    	if (is != null) {
    		try { is.close(); } catch (Exception e) { }
    	}
      }
    // Started last, so it runs only when every required setting above parsed.
    ConfigMonitor monitor = new ConfigMonitor();
    monitor.start();
  }
  /**
   * Reloads the log4j settings from propertyFile unless it is older than lastTime.
   */
  public static void load(long lastTime) {
    File file = new File(Config.propertyFile);
    if ( (!file.exists()) || (!file.canRead())) {
      return;
    }
    // A lastTime of zero or less forces a reload; otherwise a file modified strictly before
    // lastTime is skipped, so lastMod 1000 with lastTime 1000 still reloads.
    if (lastTime > 0) {
      long lastMod = file.lastModified();
      if (lastMod < lastTime) {
        return;
      }
    }
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
    }
    catch (Exception e) {
      return;
    }
    Properties props = new Properties();
    try {
      props.load(in);
    } catch (Exception e) {
      return;
    } finally {
      try {
        in.close();
      } catch (Exception e) { }
    }
    if(props == null) return;
    // Only log4j keys are reapplied; other values in the file do not update the static fields.
    loadLogProperties(props);
  }
  /**
   * Copies entries whose key starts with "log4j." into a fresh Properties and hands them to
   * PropertyConfigurator.configure; keys() sees only the table's own entries, not defaults.
   */
  public static void loadLogProperties(Properties props){
    //only keys starting with "log4j." are passed to log4j
    Properties logProps = new Properties();
    String key = "";
    String value = "";
    Enumeration enumer = props.keys();
    while(enumer.hasMoreElements()){
      key = (String)enumer.nextElement();
      if(key == null) continue;
      if(!key.startsWith("log4j.")) continue;
      try{
        value = props.getProperty(key);
        logProps.setProperty(key, value);
       
      } catch (Exception ex){ }
    }
    try{
      PropertyConfigurator.configure(logProps);
    } catch (Exception ex){ }
  }
  /**
   * Returns the MANAGER{managerID}_ID value from the manager info file, 1 if none.
   * @param managerID
   * @return int
   */     
  public static int getManagerPID(int managerID){
    int returnValue = 1;
    StringBuffer buf = new StringBuffer();
    // For managerID 3 the key is MANAGER3_ID, matched ignoring case.
    buf.append("MANAGER").append(managerID).append("_ID");
    BufferedReader reader = null;
    try{
        reader = new BufferedReader(new FileReader(new File(Config.MASTER_AGENT_HOME_PATH+Config.MANAGER_INFO_FILE)));
        int index = 0;
        String line = "";
        String text = "";
        while(true){
            line = reader.readLine();
            if(line == null) break;
            if(line.startsWith("#")) continue;
            index = line.indexOf("=");            
            if(index <= 0) continue;
            text = line.substring(0, index);
            // The last matching line wins; a value that does not parse ends the scan through the
            // catch, returning the last value found or 1.
            if(buf.toString().equalsIgnoreCase(text)) returnValue = Integer.parseInt(line.substring(index+1));
        }
        reader.close();
        return returnValue;
    } catch (Exception ignore) {
    } finally {
    	if(reader != null){
    		try{reader.close();} catch (Exception ignore) {}
    	}
    }
  	return returnValue;
  }
  /**
   * Returns the trimmed MANAGER{managerID}_IP value, or an empty string when the file cannot be
   * read or no line matches.
   */
  public static String getManagerIP(String managerID){
    String returnValue = "";
    StringBuffer buf = new StringBuffer();
    buf.append("MANAGER").append(managerID).append("_IP");
    BufferedReader reader = null;
    try{
      reader = new BufferedReader(new FileReader(new File(Config.MASTER_AGENT_HOME_PATH+Config.MANAGER_INFO_FILE)));
      int index = 0;
      String line = "";
      String text = "";
      while(true){
          line = reader.readLine();
          if(line == null) break;
          if(line.startsWith("#")) continue;
          index = line.indexOf("=");            
          if(index <= 0) continue;
          text = line.substring(0, index);
          if(buf.toString().equalsIgnoreCase(text)) returnValue = line.substring(index+1);
      }
    } catch (Exception ignore) {
    } finally {
    	if(reader != null){
    		try{reader.close();} catch (Exception ignore) {}
    	}
    }
    return returnValue.trim();
  }
  /**
   * Finds the manager whose MANAGERn_IP equals key and returns {n, MANAGERn_ID}; defaults to {1, 1}.
   */
  public static int[] getManagerIDs(String key) {
    int[] returnValue = {1, 1};
    StringBuffer buf = new StringBuffer();
    boolean next = false;
    BufferedReader reader = null;
    try{
      reader = new BufferedReader(new FileReader(new File(Config.MASTER_AGENT_HOME_PATH+Config.MANAGER_INFO_FILE)));
      int index = 0;
      String buffer = "";
      String text = "";
      while(true){
        buffer = reader.readLine();
        if(buffer == null) break;
        if(buffer.startsWith("#")) continue;
        // "MANAGER" is seven characters, so the first underscore must sit past index 7, leaving at
        // least one character for the number.
        index = buffer.indexOf("_");
        if(index <= 7) continue;
        try{
          // The two characters after the underscore are compared to "IP"; a line too short to hold
          // them is skipped.
          text = buffer.substring(index+1,index+3);
        } catch (Exception e){ continue; }
        if("IP".equalsIgnoreCase(text)){
          if(key.equalsIgnoreCase(buffer.substring(index+4))){
            returnValue[0] = Integer.parseInt(buffer.substring(7, index));
            buf.append("MANAGER").append(returnValue[0]).append("_ID");
            next = true;
            break;
          }
        }
      }
      reader.close();
      // Without an IP match the result stays {1, 1}.
      if(next == false) return returnValue;
      // A second pass reopens the file to find MANAGERn_ID for the matched n, and the last
      // matching line wins.
      reader = new BufferedReader(new FileReader(new File(Config.MASTER_AGENT_HOME_PATH+Config.MANAGER_INFO_FILE)));
      while(true){
        buffer = reader.readLine();
        if(buffer == null) break;
        if(buffer.startsWith("#")) continue;
        index = buffer.indexOf("=");            
        if(index <= 0) continue;
        text = buffer.substring(0, index);
        if(buf.toString().equalsIgnoreCase(text)) returnValue[1] =
            Integer.parseInt(buffer.substring(index+1));
      }
      reader.close();
    } catch (Exception ignore) {
    } finally {
    	if(reader != null){
    		try{reader.close();} catch (Exception ignore) {}
    	}
    }
    return returnValue;
  }
}
