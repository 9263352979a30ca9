package com.fendanex.agent.was.core;

import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.IRequestHandler;
import com.fendanex.net.omp.util.IEventQueue;

import org.apache.log4j.Logger;

/**
 * The Class RequestHandlerImpl
 */
public class RequestHandlerImpl implements IRequestHandler
{
    /** The queue. */
    private IEventQueue queue;

    /** The is available. */
    private boolean isAvailable = true;

    /** The last request id. */
    private int lastRequestID;
    
    /** The logger. */
    private static final Logger logger = Logger.getLogger(RequestHandlerImpl.class);

    /**
     * Instantiates a new request handler impl.
     */
    public RequestHandlerImpl()
    {
        this.queue = RequestWorkerPool.getInstance().getQueue();
    }

    public void receiveRequest(IPDU pdu)
    {
        if (null == pdu)
            return;

        this.queue.push(pdu);
    }

    public void receiveResponse(IPDU pdu)
    {
        logger.error("isAvailable = " + this.isAvailable);
        this.isAvailable = false;
    }

    public int getRequestID()
    {
        return this.lastRequestID;
    }

    public boolean isAvailable()
    {
        return this.isAvailable;
    }
    
    /**
     * Sets the is available.
     * 
     * @param available the new is available
     */
    public void isAvailable(boolean available)
    {
        logger.error("isAvailable = " + this.isAvailable);
        if(available)
            this.isAvailable = available;
        
        if(!isAvailable)
            SessionManagerImpl.getInstance().connect();
    }
    
}//RequestHandlerImpl
