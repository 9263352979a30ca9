/*
 * Worker threads that answer manager requests: each takes a PDU from a shared queue, builds a
 * reply PDU, fills it by calling DataManagementBean methods through reflection, and sends the
 * reply back over the manager session. The method for an OID comes from the bean's MIB table: GET
 * and SET strip the index from the requested OID, GET_NEXT moves to the next table entry, and WALK
 * uses the OID as given. Each iteration runs pop, drop on error status, decode, per-type varbind
 * handling, encode, resolve the manager process id, then respond. Exceptions inside an iteration
 * are logged and the loop continues with the next PDU.
 */
package com.fendanex.agent.was.core;

import com.fendanex.agent.was.util.MIBData;
import com.fendanex.agent.was.util.Util;
import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.Session;
import com.fendanex.net.omp.codec.OMPPDU;
import com.fendanex.net.omp.codec.tag.IHeader;
import com.fendanex.net.omp.util.IEventQueue;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * A thread that runs until isRunnable is false and serves one request PDU per loop pass.
 */
public class RequestWorker extends Thread {

	/**
	 * Queue shared with every other worker in the pool, so each PDU is handled by exactly one
	 * worker.
	 */
	IEventQueue queue;
	Object      lock;
	/**
	 * Target object of every reflective call; its mibs table maps OIDs to method names and marks
	 * table (indexed) entries.
	 */
	DataManagementBean mbean = DataManagementBean.getInstance();
	private boolean  isRunnable = true;
	private int      threadNum = 0;
	/**
	 * Class-wide counter that numbers workers 0, 1, 2 and so on in creation order.
	 */
	private static int REQUEST_WORKER_TOTAL_COUNT = 0;
	private static final Logger logger = Logger.getLogger(RequestWorker.class);

	public RequestWorker(IEventQueue newQueue, Object newLock) {
		// Locking on the class keeps numbers unique even if workers are built on several threads
		// at once.
		synchronized (RequestWorker.class) {
		  threadNum = REQUEST_WORKER_TOTAL_COUNT++;
		}
		// The first worker is named "RequestWorker-0".
		this.setName("RequestWorker-" + threadNum);
		
	    this.queue = newQueue;
	    this.lock  = newLock;
	}

    @Override
    public void run() {
    	if(logger.isDebugEnabled()) {
    	  logger.debug("RequestWorker[" + threadNum + "] Running .....");
    	}
    	// These working variables are declared once and reassigned for each varbind and request.
    	IPDU   pdu   = null;
       	IPDU   result = null;
    	MIBData data = null;
    	String oid = "";
    	String removeIndexOID = "";
    	String methodName = "";
    	Object[] args = null;
    	Integer index = null;
    	int size = 0;
    	// Default only; it is overwritten from each PDU's header before it is used.
    	int managerID = 1;
    	int managerPID = 1;
    	while(isRunnable) {
    		try {
    		  // Blocks while the queue is empty when the queue is blocking, as the pool creates
    		  // it.
    		  pdu = (IPDU) queue.pop();
    		  
    		  if(logger.isDebugEnabled()) {
    			logger.debug("PDU Queue pop ");
    		  }
    		  // check whether or not pdu is message or not
    		  if(0 < pdu.getHeader(IHeader.ERROR_STATUS)) {
    			continue;
    		  }
    		  // decoding
    		  if(!pdu.isDecode()) {
    			// A decoding failure is only logged, and the PDU is still processed.
    			try {
    		      pdu.decode();
    			} catch(Exception e) {
    				logger.error("Decoding error : " + e.getMessage());
    			}
    		  }
    		  
    		  // A fresh reply for each request, so no varbinds from an earlier request leak into
    		  // it.
    		  result = new OMPPDU();
    		  // set request id and manager id
    		  managerID = pdu.getHeader(IHeader.MANAGER_ID);
    		  result.setHeader(IHeader.MANAGER_ID, managerID);
    		  // Copying the request id lets the manager match this reply to its request.
    		  result.setHeader(IHeader.REQUEST_ID, pdu.getHeader(IHeader.REQUEST_ID));
 
    		  // varbind 갯수 
    		  size = pdu.getVarBindSize();
    		  // payload type
    		  int type = pdu.getHeader(IHeader.PDU_TYPE);

    		  // GET_NEXT has no break and falls into the GET loop; inside the loop, type picks the
    		  // OID handling.
    		  switch(type) {
                // GET Next
                case Session.GET_NEXT :
                    case Session.GET : // GET
                    	// loop varbindings
                    	for(int i=1;i<=size;i++) {
                            // get OID
                            oid = pdu.getOID(i);
                            if(logger.isDebugEnabled()) {
                              logger.debug(" : OID=[" + oid + "] value=" + pdu.getValue(i));
                            }
                    		data = new MIBData();
                            // If a GET_NEXT names the agent id itself (for example "7" when
                            // AGENT_ID is 7), the walk starts at the first MIB entry and the reply
                            // uses its scalar form with ".0".
                            if((type == Session.GET_NEXT)&&(String.valueOf(Config.AGENT_ID).equalsIgnoreCase(oid))){
                            	oid = mbean.mibs.getFirst();
                                methodName = mbean.mibs.getMethod(oid);
                                removeIndexOID = oid;
                                oid = oid+".0";
                                logger.debug("methodName = "+methodName);
                            }else if(type==Session.GET_NEXT){
                                // A normal GET_NEXT moves to the entry after the index-stripped
                                // OID; a table entry is answered for its first row (suffix ".1",
                                // index 1), a scalar with suffix ".0".
                                removeIndexOID = Util.removeIndexOID(oid);
                                oid = mbean.mibs.getNext(removeIndexOID);
                                methodName = mbean.mibs.getMethod(oid);
                                removeIndexOID = oid;
                                if(mbean.mibs.isIndex(removeIndexOID)) {
                                    oid = oid + ".1";
                                    index = new Integer(1);
                                }else {
                                    oid = oid + ".0";
                                }
                            } else {
                           	  // remove index
                              removeIndexOID = Util.removeIndexOID(oid);
                              // The last dotted component is the row index, so "x.y.3" gives 3; a
                              // non-numeric component throws, the outer catch logs it, and the
                              // whole request gets no reply.
                              index = new Integer(oid.substring(oid.lastIndexOf(".")+1));
                              // get method string associated by oid from mibtable
                              methodName = mbean.mibs.getMethod(removeIndexOID);
                            }
                            
                            data.oid = oid;
                            // A null or empty method name means the OID is not in the MIB table,
                            // and the value stays null.
                            if((methodName != null)&&(!"".equals(methodName))) {
                                try {
                                	// Table entries take the index first, plus the request value
                                	// if there is one; scalars take the value alone, or no
                                	// arguments when the value is null.
                                	if(mbean.mibs.isIndex(removeIndexOID)) {
                                		if(pdu.getValue(i)==null){
                                			args = new Object[] {index};
                                		}else{
                                			args = new Object[] {index, pdu.getValue(i)};
                                		}
                                	} else {
                                      if(pdu.getValue(i)==null) {
                                     	 args = null;
                                      } else {
                                         args = new Object[]{pdu.getValue(i)};
                                      }
                                    }
                                	// The bean method's return value becomes the varbind value.
                                	data.value = Util.methodInvoke(mbean, methodName, args);
                                	
                                } catch (InvocationTargetException e) {
                                	logger.error(Util.getStackTrace(e));
                                    // A failed call gives an empty string, unlike the null used
                                    // for an unknown OID.
                                    data.value = "";
                                } catch (Exception e) {
                                    logger.error(Util.getStackTrace(e));
                                    data.value = "";
                                } 
                            } else {
                                logger.error("OID Not Found : OID = " + oid);
                                data.value = null;
                            }
                            // validate may return a different object, so it is reassigned, and its
                            // type is what the reply carries.
                            data = Util.validate(data);
                            if(logger.isDebugEnabled()) {
                                logger.debug(" Result : OID = " + data.oid + ", TYPE = " + data.type + ", VALUE = " + data.value);
                            }

                            // Adds one reply varbind for each request varbind, in request order.
                            result.addVarBind(data.oid, data.type, data.value);
                    	}
                    	break;
                    // WALK uses the OID as given with no index removed, calls the method with no
                    // arguments and expects an MIBData array, so one request OID can yield many
                    // reply varbinds.
                    case Session.WALK : // GET ROW
                        MIBData[] datas = null;
                    	// loop varbindings
                    	for(int i=1;i<=size;i++) {
                            // get OID
                            oid = pdu.getOID(i);
                            if(logger.isDebugEnabled()) {
                              logger.debug("OID = [" + oid + "]");
                            }
                            // get method string associated by oid from mibtable
                            methodName = mbean.mibs.getMethod(oid);
                            if((methodName != null)&&(!"".equals(methodName))) {
                                try {
                                	// A method returning another type makes the cast throw, and
                                	// the catch below turns that into a single empty-valued entry.
                                	datas = (MIBData[]) Util.methodInvoke(mbean, methodName, null);
                                } catch (InvocationTargetException e) {
                                	logger.error(e.getTargetException().getMessage());
                                    datas = new MIBData[1];
                                    datas[0] = new MIBData();
                                    datas[0].oid = oid;
                                    datas[0].value = "";
                                } catch (Exception e) {
                                    logger.error(e.getMessage());
                                    datas = new MIBData[1];
                                    datas[0] = new MIBData();
                                    datas[0].oid = oid;
                                    datas[0].value = "";
                                }
                            } else {
                                logger.error("OID Not Found : OID = " + oid);
                                datas = new MIBData[1];
                                datas[0] = new MIBData();
                                datas[0].oid = oid;
                                datas[0].value = null;
                            }
                            // A null result becomes one entry with an empty value, so the loop
                            // below always has something to add.
                            if(datas == null) {
                              logger.error("OID = " + oid + " value is null");
                              datas = new MIBData[1];
                              datas[0] = new MIBData();
                              datas[0].oid = oid;
                              datas[0].value = "";
                            }
                            // Each element is validated and added in array order.
                            for(int j=0;j<datas.length;j++) {
                              datas[j] = Util.validate(datas[j]);

                              if(logger.isDebugEnabled()) {
                                logger.debug("Result [" + j + "] : OID = " + datas[j].oid + ", TYPE = " + datas[j].type + ", VALUE = " + datas[j].value);
                              }

                              result.addVarBind(datas[j].oid, datas[j].type, datas[j].value);
                            }
                    	}
                    	break;
                    case Session.SET : // SET
                    	// loop varbindings
                    	for(int i=1;i<=size;i++) {
                            // get OID
                            oid = pdu.getOID(i);
                    		if(logger.isDebugEnabled()) {
                              logger.debug(" : OID = [" + oid + "]");
                    		}

                    		data = new MIBData();
                            // Unlike GET_NEXT, SET answers with the OID exactly as the manager
                            // sent it.
                            data.oid = oid;

                    		// remove index
                            removeIndexOID = Util.removeIndexOID(oid);
                            try {
                              // A non-numeric last component gives no index, not one left by an
                              // earlier request.
                              index = new Integer(oid.substring(oid.lastIndexOf(".")+1));
                            } catch(Exception ex) { index = null; }
                            // get method string associated by oid from mibtable
                            methodName = mbean.mibs.getMethod(removeIndexOID);
                            if((methodName != null)&&(!"".equals(methodName))) {
                                try {
                              	  // For this one OID the bean receives the requesting manager's id
                              	  // as a string, not the value in the request.
                              	  if("5.1.4.1.0".equals(oid)) {
                                    args = new Object[] {String.valueOf(managerID)};
                              	  } else if(mbean.mibs.isIndex(removeIndexOID)) {
                                      if(pdu.getValue(i)==null) {
                     	                args = new Object[]{index};
                                      } else {
                                    	args = new Object[]{index, pdu.getValue(i)};
                                      }
                                    } else {
                                      // Scalars always get a one-element array, even when the
                                      // value is null, unlike GET, which passes no arguments then.
                                      args = new Object[]{pdu.getValue(i)};
                                    }
                                    // Uses setMethodInvoke rather than methodInvoke, and its
                                    // return value is echoed as the varbind value.
                                    data.value = Util.setMethodInvoke(mbean, methodName, args);
                                } catch (InvocationTargetException e) {
                                	logger.error(e.getTargetException().getMessage());
                                    data.value = "";
                                } catch (Exception e) {
                                    logger.error(Util.getStackTrace(e));
                                    data.value = "";
                                }
                            } else {
                                logger.error("OID Not Found : OID = " + oid);
                                data.value = null;
                            }

                            data = Util.validate(data);
                            if(logger.isDebugEnabled()) {
                                logger.debug(" Result : OID = " + data.oid + ", TYPE = " + data.type + ", VALUE = " + data.value);
                            }

                            result.addVarBind(data.oid, data.type, data.value);
                    	}
                    	break;
                    // Any other PDU type still gets a reply, carrying only the copied headers.
                    default:
                }
    			// pdu encoding
    			if(!result.isEncode()) {
    			  try {
    			    result.encode();
    			  } catch(EncodeException e) {
        			logger.error("Encoding error : " + e.getMessage());
     			  }
    			}
    			// The manager id from the request header picks the process id the reply is sent
    			// to.
    			managerPID = Config.getManagerPID(managerID);
    			// send result
    			try {
    	   		  Session session = SessionManagerImpl.getInstance().getSession();
    			  // A channel failure loses this reply; the worker moves on to the next PDU.
    			  session.response(managerPID, result);
    			} catch(ChannelException e) {
        			logger.error("Channel error : " + e.getMessage());
    			}
			  // Drops the references so the finished PDUs can be collected while the thread waits
			  // in pop.
			  pdu = null;
			  result = null;
    		} catch(Exception ex) {
    	      logger.error(Util.getStackTrace(ex));
    		}
        }
    }
}
