/*
 * Builds lookup tables, once per JVM, from the classpath file mib.properties. Every key except
 * first is an OID whose value is split on colons into a name and the WALK, GET, INDEX and EVENT
 * flags. Each OID is stored with Config.AGENT_ID and a dot in front. Event rows only map an event
 * name to its OID; other rows map the OID to a MIBElement and the name back to the OID. OIDs
 * flagged GET are kept in sorted order, so getNext can step through them.
 */
package com.fendanex.agent.was.core;

import com.fendanex.agent.was.util.MIBElement;
import com.fendanex.agent.was.util.OIDComparator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class MIBTable
{
    /**
     * Filled in OIDComparator order, so getNext returns the following GET OID in that order.
     */
    private ArrayList getOIDs;
    private HashMap mibTable;
    private HashMap oidTable;
    private HashMap eventTable;
    private String firstOID = "";
    private static final Logger logger = Logger.getLogger(MIBTable.class);

    private MIBTable()
    {
        this.getOIDs = new ArrayList();
        this.mibTable = new HashMap();
        this.oidTable = new HashMap();
        this.eventTable = new HashMap();

        Properties prop = new Properties();
        try
        {
            InputStream istream = MIBTable.class.getResourceAsStream("/mib.properties");
            if (istream != null)
            {
                prop.load(istream);
                istream.close();

                if (logger.isDebugEnabled())
                    logger.debug("MIB Table loading ...");
                
                this.firstOID = Config.AGENT_ID + "." + prop.getProperty("first");
                
                // Removed so that the first property is not parsed as an OID row below.
                prop.remove("first");
                
                Object[] objs = prop.keySet().toArray();
                Arrays.sort(objs, new OIDComparator());
                
                String oid = "";
                String value = "";
                StringTokenizer token = null;
                int count = 0;
                String[] tokenString = null;
                MIBElement mibElement = null;
                boolean isWALK = false;
                boolean isGET = false;
                boolean isIndex = false;
                boolean isEvent = false;
                for (int i=0; i<objs.length; i++)
                {
                	
                    //Parsing properties values...
                    //example > .1.2.3.4.5.6 COL_ID:WALK_COLUMN:GET_VALUE:INDEX:IS_EVENT
                    oid = (String)objs[i];
                    // Key 1.5 with value colA:false:true gives three tokens: WALK false, GET true,
                    // INDEX and EVENT false. The OID AGENT_ID.1.5 then joins getOIDs and maps to a
                    // MIBElement named colA. Boolean.valueOf is true only for the text true, in
                    // any case, so absent or other flags read as false.
                    value = prop.getProperty(oid);
                    oid = Config.AGENT_ID + "." + oid;
                    
                    token = new StringTokenizer(value, ":");
                    count = token.countTokens();
                    
                    tokenString = new String[count];
                    for(int j=0; j<count; j++)
                    {
                        tokenString[j] = token.nextToken();
                    }//for - j
                    
                    if(count > 1)
                    	isWALK = Boolean.valueOf(tokenString[1]);//WALK_COLUMN
                    else
                    	isWALK = Boolean.valueOf(false);
                    
                    if(count > 2)
                    	isGET = Boolean.valueOf(tokenString[2]);//GET
                    else
                    	isGET = Boolean.valueOf(false);
                    
                    if(count > 3)
                    	isIndex = Boolean.valueOf(tokenString[3]);// INDEX
                    else
                    	isIndex = Boolean.valueOf(false);
                    
                    if(count > 4)
                    	isEvent= Boolean.valueOf(tokenString[4]);// IS_EVENT
                    else
                    	isEvent = Boolean.valueOf(false);;
                    
                    // GET is recorded before the event check, so an event row flagged GET is still
                    // walked by getNext, although getMethod has no entry for it.
                    if(isGET)
                        this.getOIDs.add(oid);
                    
                    if(isEvent)
                    {
                        this.eventTable.put(tokenString[0], oid);
                    }
                    else
                    {
                        mibElement = new MIBElement(tokenString[0], isWALK, isGET, isIndex);
                        this.mibTable.put(oid, mibElement);
                        // Duplicate names overwrite each other, so the row later in sort order
                        // wins.
                        this.oidTable.put(tokenString[0], oid);
                    }//if - else
                }//for - i 
            }//if
            else
            {
                logger.error("MIB Table load failure : mib.properties file open fail ...");
            }//if - else;
        }
        catch (Exception e)
        {
            // An error during loading leaves the tables holding the rows parsed up to that point.
            logger.error("MIB Table load failure : " + e.getMessage());
        }
        
        prop.clear();
    }

    private static class SingletonHolder
    {
        static final MIBTable SINGLETON = new MIBTable();
    }//SingletonHolder
    
    public static MIBTable getInstance()
    {
        return SingletonHolder.SINGLETON;
    }

    public String getMethod(String reqOID)
    {
        try
        {
         // An OID with no MIBElement, including an event OID, throws NullPointerException on the
         // field access and yields null.
         return ((MIBElement)this.mibTable.get(reqOID)).method;
        }
        catch (Throwable t)
        {
            return null;
        }
    }
    
    public String getOid(String method)
    {
    	try
        {
    		return (String)this.oidTable.get(method);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    public String getFirst()
    {
        return this.firstOID;
    }

    public String getNext(String reqOID)
    {
        try
        {
            // An OID not in the list gives indexOf -1, so index 0 returns the first GET OID. For
            // the last GET OID, or when there are none, reqOID itself comes back: with three GET
            // OIDs, asking for the third returns the third.
            int index = this.getOIDs.indexOf(reqOID) + 1;
            if(index >= this.getOIDs.size())
                return reqOID;
            
            return (String)this.getOIDs.get(index);
        }
        catch (Throwable t)
        {
            return null;
        }
    }
    
    public boolean isIndex(String oid)
    {
    	try
        {
    		// An OID without a MIBElement yields false.
    		return ((MIBElement)this.mibTable.get(oid)).isIndex;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    
    public String getEventOid(String eventName)
    {
    	try
        {
    		// HashMap.get returns null for a name that is not present, so the empty-string
    		// fallback is reached only if the lookup throws.
    		return (String)this.eventTable.get(eventName);
        }
        catch (Throwable t)
        {
            return "";
        }
    }
}//MIBTable
