/*
 * Holds a single reply that one thread waits for and another supplies: getValue blocks on a
 * private lock until setValue notifies it or wait_time ms pass. A Result built from another Result
 * keeps nothing itself and forwards getValue, setValue, resetRequestTime and isAvailable to that
 * one. Once getValue returns, isWait is false, so later calls return at once and isAvailable turns
 * false.
 */
package com.fendanex.net.omp;

public class Result implements IAvailable {
	protected boolean isWait = true;
    protected int wait_time;
    protected Object value;
    
    protected Result result;
    
    /**
     * Accepts 1 to 3,600,000 ms; 0, negatives and anything above one hour throw
     * IllegalArgumentException.
     */
    public Result(int time) {
    	if (0 >= time) 						throw new IllegalArgumentException(new StringBuffer().append("time is over then zero(0) --time=").append(time).toString());
    	if (3600 * 1000 < time) 			throw new IllegalArgumentException(new StringBuffer().append("time is less then 1hour(").append(3600 * 1000).append(") --time=").append(time).toString());
    	this.wait_time = time;
    }
    
    private final Object lock = new Object();
       
    /**
     * With a null argument nothing is forwarded and wait_time stays 0, so getValue returns the
     * current value without waiting.
     */
    protected Result(Result result) {
   		if (null != result) this.result = result;
    }
    
    /**
     * Waits up to wait_time (ms) for a value to be set, then returns it.
     */
    public Object getValue() {	
    	synchronized (lock) {
	    	if (null != result) return result.getValue();
	    	
	    	if (isWait && 0 < wait_time) {
	    		try {
	    			lock.wait(wait_time);
	    		} catch (InterruptedException ex) {
	    			// interrupted: return whatever value is present
	    		}
	    	}
	    	isWait = false;
	    	
	    	return this.value;
    	}
    }
    
    public void setValue(Object value) {    				
    	synchronized (lock) {
			if (null != result) {
				result.setValue(value);
				return;
			}
			this.value = value;
			isWait = false;
			
			lock.notifyAll();
    	}
    }
    
    private long requestTime = System.currentTimeMillis();
    protected void resetRequestTime() {
    	if (null != result) {
    		result.resetRequestTime();
    		return ;
    	}
    	requestTime = System.currentTimeMillis();
    }
    
    public boolean isAvailable() {
    	if (null != result) return result.isAvailable();
    	// Timed from construction or the last resetRequestTime: with wait_time 5000 this is true
    	// only until 5 s pass and while no value was set or read.
    	return (isWait && wait_time >= System.currentTimeMillis() - requestTime);
    }
    
    public void isAvailable(boolean isAvailable) {
    }
    
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("[").append(getClass().getName()).append("]");
    	sb.append("isWait=").append(isWait);
    	sb.append(",waitTime=").append(wait_time);
    	sb.append(",requestTime=").append(requestTime);
    	sb.append(",value=").append(value);
    	
    	return sb.toString();
    }
}
