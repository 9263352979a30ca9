package com.fendanex.net.omp.tcp;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 수락소켓관리자는 수락소켓과 수락 이벤트를 관리하는 객체이다.
 *
 *
 */
public class AcceptManager {

	/** instance */
	private static AcceptManager instance;

	private final Logger logger = Logger.getLogger( AcceptManager.class );

	/** selector */
	private java.nio.channels.Selector selector;

	/** 초기 읽기핸들러 개수 */
	private static int READ_HANDLER_COUNT = 1;

	/** 수락 맵 */
	private Map acceptMap = new HashMap();

	/** 읽기핸들러 */
	private ReadHandler handler[] = new ReadHandler[0];

	/** handler index */
	private int handlerIndex = 0;

	/**
	 * 생성자 (싱글톤 구현)
	 *
	 */
	AcceptManager() {}

	/**
	 * Creation and init run under the class lock, so no caller sees the instance before init has
	 * finished.
	 */
	public static AcceptManager getInstance() {

		synchronized ( AcceptManager.class ) {
		
			if ( null == instance ) {
				
				instance = new AcceptManager();
				instance.init();
			}
		
			return instance;
		}
	}
	
	private void init() {
		
		try {

			setReadHandlerCount( READ_HANDLER_COUNT );

		} catch ( IOException e ) {

			logger.error( new StringBuffer().append( "[L01P05S01-minbeom-0002]=" ).append( e.getMessage() ).toString(), e );

		} finally {}
	}

	/**
	 * 지정한 포트의 수락 채널을 생성한다.
	 *
	 * @param port 수락채널 포트
	 * @param backlog 최대 큐
	 * @exception IllegalArgumentException
	 * @exception java.io.IOException
	 */
	public synchronized void createAcceptor(int port, int backlog)
			throws IllegalArgumentException, java.io.IOException {

		if ( 0 >= port ) {

			throw new IllegalArgumentException(
				new StringBuffer()
					.append("param(port) is=")
					.append( port )
						.toString()
			);
		}

		// Acceptors are keyed by the port as a string; releaseAcceptor looks them up with the same
		// key.
		String key = String.valueOf( port );

		AcceptHandler handler = new AcceptHandler("Accept", port, backlog);

		// One selector is opened on the first call and shared by every acceptor.
		if ( null == this.selector ) {

			this.selector = SelectorProvider.provider().openSelector();
		}

		handler.setSelector( this.selector );
		handler.start();

		acceptMap.put( key, handler );
	}

	/**
	 * 지정한 포트의 수락 채널을 해제한다.
	 *
	 * @param port 수락채널 포트
	 */
	public synchronized void releaseAcceptor(int port) throws IllegalArgumentException {

		if ( 0 >= port ) {

			throw new IllegalArgumentException(
				new StringBuffer()
					.append("param(port) is=")
					.append( port )
						.toString()
			);
		}

		String key = String.valueOf( port );

		AcceptHandler handler = (AcceptHandler)acceptMap.get( key );

		if ( null != handler ) {

			handler.release();

			acceptMap.remove( key );
		}
	}

	/**
	 * 수락 채널의 I/O Multiplexing 을 처리하는 Thread 의 갯수를 리턴한다.
	 *
	 * @return Thread 의 갯수
	 */
	public synchronized int getReadHandlerCount() {

		return READ_HANDLER_COUNT;
	}

	/**
	 * 수락 채널의 I/O Multiplexing 을 처리하는 Thread 의 갯수를 조정한다
	 *
	 * @param count 원하는 Thread 의 개수
	 * @exception java.io.IOException
	 */
	public synchronized void setReadHandlerCount(int count) throws java.io.IOException {

		// The count only grows. A request not above the current array length returns without
		// change.
		if ( handler.length >= count ) {

			/* 기존 개수 이상을 요청하지 않으면 처리하지 않음 */
			return;
		}

		if ( 1 > READ_HANDLER_COUNT ) {

			READ_HANDLER_COUNT = 1;

		} else if (10 < READ_HANDLER_COUNT) {

			READ_HANDLER_COUNT = 10;
		}
		
		// 1 로 고정.
		READ_HANDLER_COUNT = 1;

		if (handler.length > READ_HANDLER_COUNT) {

			ReadHandler tmp[] = handler;

			handler = new ReadHandler[ READ_HANDLER_COUNT ];

			/* 새로운 사이즈만큼 복사 */
			for (int i=0; i < handler.length; i++) {

				handler[i] = tmp[i];
			}

			for (int i=handler.length; i < tmp.length; i++) {

				/* 남는 핸들러는 모두 반환하고 해제 */

				handler[i].release();
			}

		} else {

			ReadHandler tmp[] = handler;

			handler = new ReadHandler[ READ_HANDLER_COUNT ];

			/* 복사 */
			for (int i=0; i < tmp.length; i++) {

				handler[i] = tmp[i];
			}

			/* 새로 추가해야할 핸들러 생성 및 시작 */
			for (int i=tmp.length; i < handler.length; i++) {

				// Each read handler gets its own new selector, and getSelector hands these out to
				// accepted channels.
				handler[i] = handler[i] = new ReadHandler( new StringBuffer().append( "ID(" ).append( i ).append( ")" ).toString() );
				handler[i].setSelector( SelectorProvider.provider().openSelector() );
				handler[i].start();
			}
		}
	}

	/**
	 * round robin 방식으로 읽기이벤트 큐의 selector 를 리턴한다.
	 *
	 * @return selector
	 * @exception java.io.IOException
	 */
	public synchronized Selector getSelector() throws java.io.IOException {

		// The index wraps to 0 once it reaches READ_HANDLER_COUNT; with a count of 1, handler 0 is
		// always returned.
		if ( READ_HANDLER_COUNT <= handlerIndex ) {

			handlerIndex = 0;
		}

		Selector result = handler[ handlerIndex++ ].getSelector();

		return result;
	}
}
