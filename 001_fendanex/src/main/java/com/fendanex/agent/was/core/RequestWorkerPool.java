/*
 * Lazily built singleton that creates one blocking event queue and a lock object, then starts
 * Config.REQUEST_WORKER_POOL_SIZE RequestWorker threads that all pop from that queue; callers hand
 * requests to the workers through getQueue.
 */
package com.fendanex.agent.was.core;

import com.fendanex.net.omp.util.EventQueue;
import com.fendanex.net.omp.util.IEventQueue;
import com.fendanex.was.share.Stack;

/**
 * <p>RequestWorkerPool class</p>
 *
 */
public class RequestWorkerPool {

	private IEventQueue queue;
    private Stack       workers;
    private Object      lock;

	/**
	 * New-up 
	 * 단, Singleton Patterns 적용
	 */
	private RequestWorkerPool() {
      queue   = EventQueue.newInstance(EventQueue.BLOCKING);
      lock    = new Object();

	  // Each worker is started before it is pushed, so the threads are already waiting on the
	  // queue once construction ends.
	  workers = new Stack(Config.REQUEST_WORKER_POOL_SIZE);
	  RequestWorker worker;
	  for(int i=0; i<Config.REQUEST_WORKER_POOL_SIZE; i++) {
	    worker = new RequestWorker(queue, lock);
	    worker.start();
	    workers.push(worker);
    }
	}
	
	/**
     * @category Singleton Pattern
     */
	private static class SingletonHolder {
        /**
         * The holder idiom builds the pool, and so starts its threads, on the first getInstance
         * call, with JVM class initialisation making it happen once.
         */
        static final RequestWorkerPool SINGLETON = new RequestWorkerPool();
    }
   
	/**
     * @category Singleton Pattern
     */
	public static RequestWorkerPool getInstance(){
	  return SingletonHolder.SINGLETON;
	}
	
	public Object getLock() {
	  return lock;
	}
	
	public IEventQueue getQueue() {
	  return queue;
	}
}
