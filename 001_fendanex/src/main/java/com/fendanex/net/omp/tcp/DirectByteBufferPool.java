/*
 * Pre-allocates a fixed set of direct byte buffers and hands them out and back under the pool's
 * lock, blocking callers while none is free.
 */
package com.fendanex.net.omp.tcp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DirectByteBuffer Pool
 *
 *
 */
class DirectByteBufferPool {
	
	private List queue = new ArrayList();
	/**
	 * 생성자
	 */
	DirectByteBufferPool() {
		
		int bufferSize = OMPProperties.getInstance().getSocketReceiveBufferSize();
		
		if ( 0 < bufferSize ) {
		
			// Each buffer is twice the configured receive buffer size, so a 65536-byte setting
			// gives 131072 bytes; with no positive setting, each is 64 KiB.
			capacity = bufferSize << 1;
			
		} else {
			
			capacity = 64 * 1024;
		}
		
		init();
	}
	
	private int maxCount = 32;
	
	private int capacity;

	private synchronized void init() {
		
		// 최대 메모리 크기에 따라 버퍼 개수를 정한다.
		long maxMem = Runtime.getRuntime().maxMemory();
		
		// Each threshold is one byte under a power of two. A maxMemory of 100 MiB is not below
		// 67108863 but is below 134217727, so 128 buffers are made.
		if ( 33554431 > maxMem ) {
			
			maxCount = 32;
			
		} else if ( 67108863 > maxMem ) {
			
			maxCount = 64;
			
		} else if ( 134217727 > maxMem ) {
			
			maxCount = 128;
			
		} else if ( 268435455 > maxMem ) {
			
			maxCount = 256;
			
		} else if ( 536870911 > maxMem ) {
			
			maxCount = 512;
			
		} else if ( 1073741823 > maxMem ) {
			
			maxCount = 1024;
			
		} else {
			
			maxCount = 2048;
		}
		
		for ( int i=0; i < maxCount; i++ ) {
			
			set( ByteBuffer.allocateDirect( capacity ) );
		}
	}
	
	public ByteBuffer get() {
		
		ByteBuffer buffer = null;
		
		synchronized ( this ) {
			
			// Waits up to 10 s per pass and logs an error each time; an interrupt is logged and
			// the wait continues.
			while ( 0 >= queue.size() ) {
				
				try {
					logger.error(
							new StringBuffer()
							.append("queue size is zero(0)(max size=")
							.append(maxCount)
							.append(")")
							.toString()
						);
					wait( 10000 );
				} catch (InterruptedException e) {
					logger.debug(
							new StringBuffer()
							.append("continue ")
							.append(e.getMessage())
							.toString()
						);
				}
			}
			
			buffer = (ByteBuffer)queue.remove(0);
		}
		
		return buffer;
	}
	
	public void set( ByteBuffer buffer ) {
		
		synchronized ( this ) {
			
			// Cleared on return so the next get() starts at position 0 with the full capacity as
			// limit.
			buffer.clear();
			
			queue.add( buffer );
			
			notifyAll();
		}
	}
	
	private Logger logger = Logger.getLogger( DirectByteBufferPool.class );
	
	/**
	 * 싱글톤 인스턴스
	 */
	private static DirectByteBufferPool instance = new DirectByteBufferPool();

	/**
	 * DirectByteBufferPool instance 를 리턴한다.
	 * 
	 * @return DirectByteBufferPool instance 
	 */
	public static DirectByteBufferPool getInstance() {
		
		return instance;
	}
}
