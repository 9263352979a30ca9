/*
 * Acts as a singleton facade whose methods return host identity, JMX data and agent settings. Most
 * of them take a byte array that BeansUtil.getObject turns into a list or map before any work is
 * done. JMX calls go to JClient; failures there are logged at debug level and reported as a null
 * result rather than thrown. Pushed connection settings reach JmxConfiguration only when no
 * conf/jmx.properties file is readable, so that file takes precedence. Agent settings are read
 * from config.properties on the classpath but written to conf/config.properties under the agent
 * home.
 */
package com.fendanex.agent.was.core;

import com.fendanex.agent.was.util.Util;
import com.fendanex.was.jmx.JClient;
import com.fendanex.was.share.BeansUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class DataManagementBean
{
    // agent 수집기능 정의 하는 테이블
    public MIBTable mibs = MIBTable.getInstance();
    private static final Logger logger = Logger.getLogger(DataManagementBean.class);

    private DataManagementBean()
    {
    }

    private static class SingletonHolder
    {
        /**
         * The JVM initializes the holder class once, on the first getInstance call, so the
         * instance is built lazily and only once. Building it also loads the MIBTable singleton
         * through the mibs field.
         */
        static final DataManagementBean SINGLETON = new DataManagementBean();
    }

    public static DataManagementBean getInstance()
    {
        return SingletonHolder.SINGLETON;
    }


    public Object hostname()
    {
        return Util.getHostname();
    }


    public Object ip()
    {
        return Util.getIp();
    }

    public void setConnectJmxInfo(byte[] value)
    {
    	if(logger.isDebugEnabled()) {
    		logger.debug("set connectJmxInfo");
    	}
    	
        // Returns silently for anything that does not decode to an ArrayList.
        // JmxConfiguration.loadJmxConf later casts each element to a HashMap with host, port, id
        // and pw keys.
        Object obj = BeansUtil.getObject(value);
        if(obj == null) {
            return;
        }
        if(!(obj instanceof ArrayList)) {
            return;
        }
        
        // When jmx.properties is readable, the 10-second reload in JmxConfiguration reads that
        // file, so pushed settings are ignored.
        File file = new File(Config.WAS_AGENT_HOME_PATH + File.separator + "conf" + File.separator + "jmx.properties");
        if(file.exists() && file.canRead()) {
            return;
        }
        JmxConfiguration.loadJmxConf((ArrayList)obj);
    }


    public Object getVMinfos()
    {
    	if(logger.isDebugEnabled()) {
    		logger.debug("invoke getVMinfos");
    	}
    	
    	// Stays null if JClient throws; the exception is only logged at debug level.
    	ArrayList result = null;
    	try {
    		result = JClient.getVMinfos();
    	}
    	catch (Exception e) {
    		logger.debug(Util.getStackTrace(e));
    	}
    	if(logger.isDebugEnabled()) {
    		logger.debug(result);
    	}
        return result;
    }
    
    
    public Object getMBeans(String value)
    {
    	if(logger.isDebugEnabled()) {
    		logger.debug("invoke getMBeans " + value);
    	}
    	
    	if(value == null) {
    		return null;
    	}
    	
    	Object result = null;
    	try {
    		result = JClient.getMBeans(value);
        	if(logger.isDebugEnabled()) {
        		logger.debug("result " + result);
        	}
    	}
    	catch (Exception e) {
    		logger.debug(Util.getStackTrace(e));
    	}
    	return result;
    }


    public Object invokeJmx(byte[] value)
    {
    	if(logger.isDebugEnabled()) {
    			logger.debug("invoke invokeJmx");
    	}
    	
        ArrayList result = new ArrayList();
        // The parameter is declared byte[], so this check fails only for null.
        if(!(value instanceof byte[])) {
        	logger.error("param is not byte[]");
        	return null;
        }
        
        ArrayList<?> list = null;
        try {
        	// A decoded object that is not an ArrayList throws ClassCastException here. The catch
        	// below turns that into a null result, the same as a failure inside JClient.invoke.
        	list = (ArrayList<?>) BeansUtil.getObject(value);
            if(logger.isDebugEnabled()) {
                logger.debug("param " + list);
            }
            if(list == null) {
            	return null;
            }
            
        	result = JClient.invoke(list);

        }
        catch (Exception e) {
        	logger.debug(Util.getStackTrace(e));
        	return null;
        }
        if(result != null) {
            if(logger.isDebugEnabled()) {
                logger.debug("result " + result);
            }
        }
        return result;
    }
    
    
    

    public Object agentConf(byte[] value)
    {
        if(value == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("args is null");
            }
            return null;
        }
        Object obj = BeansUtil.getObject(value);
        if(obj == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("args obj is null");
            }
            return null;
        }
        if(!(obj instanceof ArrayList)) {
            if(logger.isDebugEnabled()) {
                logger.debug("args obj is not ArrayList");
            }
            return null;
        }
        
        InputStream in = null;
        Properties props = new Properties();
        try {
            in = DataManagementBean.class.getResourceAsStream("/config.properties");
            props.load(in);
        }
        catch (Exception e) {
            return null;
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
            }
        }
        if(props == null) {
            return null;
        }
        
        ArrayList list = (ArrayList)obj;
        String key = "";
        HashMap result = new HashMap();
        Iterator iterer = list.iterator();
        while(iterer.hasNext()) {
            // Each requested key must be a String. Keys absent from the file are still put into
            // the result, with a null value.
            key = (String)iterer.next();
            if(key == null) {
                continue;
            }
            /*
             *  로깅정보 구조
             *  log4j.rootCategory=DEBUG, R, stdout
             */
            if(key.equalsIgnoreCase("LogLevel")) {
                String level="";
                try {
                    level = props.getProperty("log4j.rootCategory");
                }
                catch (Exception e) {
                }
                if(level == null || level.equals("")) {
                    continue;
                }
                
                // For a value such as DEBUG, R, stdout the comma is at index 5, so the reply holds
                // DEBUG. A value with no comma, or one starting with a comma, adds nothing for
                // LogLevel.
                int index = level.indexOf(",");
                if(index > 0) {
                    level = level.substring(0, index);
                    result.put(key, level);
                }
            }
            else {
                result.put(key, props.getProperty(key));
            }
        }
        return result;
    }

    
    
    public Object setAgentConf(byte[] value)
    {
    	if(logger.isDebugEnabled()) {
    		logger.debug("invoke setAgentConf");
    	}
    	
        if(value == null) {
            return null;
        }
        Object obj = BeansUtil.getObject(value);
        if(obj == null) {
            return null;
        }
        if(!(obj instanceof HashMap)) {
            return null;
        }
        
        // Only an existing, readable file is updated; otherwise null is returned and no file is
        // created.
        File file = new File(Config.WAS_AGENT_HOME_PATH + File.separator + "conf" + File.separator + "config.properties");
        if(file.exists() && file.canRead()) {
            HashMap map = (HashMap)obj;
            if(logger.isDebugEnabled()) {
                logger.debug("value=" + map);
            }
            
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
            }
            catch (Exception e) {
                return null;
            }
            
            Properties props = new Properties();
            try {
                props.load(in);
            }
            catch (Exception e) {
                return null;
            }
            finally {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
            }
            if(props == null) {
                return null;
            }
            
            Set keys = map.keySet();
            if(keys == null) {
                return null;
            }
            
            String key = "";
            String value_ = "";
            Iterator iterer = keys.iterator();
            while(iterer.hasNext()) {
                key = (String)iterer.next();
                if(key == null) {
                    continue;
                }
                // Values must be Strings; a ClassCastException here is not caught inside this
                // method.
                value_ = (String)map.get(key);
                if(value_ == null) {
                    continue;
                }
                
                if(key.equalsIgnoreCase("LogLevel")) {
                    /*
                     *  로깅정보 구조
                     *  log4j.rootCategory=DEBUG, R, stdout
                     */
                    String level = "";
                    try {
                        level = props.getProperty("log4j.rootCategory");
                    }
                    catch (Exception e) {
                    }
                    if(level == null || level.equals("")) {
                        continue;
                    }
                    
                    int index = level.indexOf(",");
                    if(index > 0) {
                        // Keeps the appenders and swaps only the level. With log4j.rootCategory
                        // set to DEBUG, R, stdout and the value INFO, index 5 gives ", R, stdout",
                        // and the stored value becomes INFO, R, stdout.
                        level = level.substring(index);
                        level = value_ + level;
                        props.setProperty("log4j.rootCategory", level);
                    }
                }
                else {
                    props.setProperty(key, value_);
                }
            }
            
            FileOutputStream out = null;
            try {
                // Rewrites the whole file from the merged Properties, so comments and key order in
                // the old file are not kept. The header comment written is config_update.
                out = new FileOutputStream(file);
                props.store(out, "config_update");
            }
            catch (Exception e) {
                return null;
            }
            finally {
                if(out != null) {
                    try {
                        out.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
            // Returns the request map itself as the success marker; null means the update did not
            // complete.
            return map;
        }
        return null;
    }

}
