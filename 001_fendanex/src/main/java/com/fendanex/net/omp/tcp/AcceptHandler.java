/*
 * Opens a non-blocking server socket on one port and, on its own thread, accepts connections,
 * applies socket options from OMPProperties, switches each accepted channel to non-blocking and
 * registers it for reads on a selector that AcceptManager hands out. Every accepted channel is
 * also queued to the inner ChannelMonitor thread. That thread waits the configured attest time,
 * then releases the channel and its session when SessionManager holds no entry for the channel's
 * key. init() opens a selector if none was set, binds the port and starts the monitor, all of
 * which run() relies on; release() closes the server channel and stops the monitor.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.util.EventQueue;
import com.fendanex.net.omp.util.IEventQueue;
import com.fendanex.net.omp.util.IThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 수락소켓의 I/O Multiplexing 을 관리한다.  
 *
 *
 */
class AcceptHandler extends AbstractHandler {

	/** 수락포트 */
	private int port;
	/** 최대 대기열 */
	private int backlog;
	/** 소켓채널 */
	protected ServerSocketChannel serverChannel = null;
	/** 채널 모니터 */
	private ChannelMonitor channelMonitor;
	
	PDUWriter writer = new PDUWriter( new HeaderParser() );
	
	/**
	 * 생성자
	 * @param name Thread 이름
	 * @param port 생성할 수락 소켓 채널의 포트
	 * @param backlog 최대 수락 대기열
	 */
	AcceptHandler(String name, int port, int backlog) {
		// The thread name carries the port and backlog, so AcceptManager's acceptor for port 7000
		// with backlog 50 is named Accept(7000,50).
		super(new StringBuffer()
			.append(name)
			.append("(")
			.append(port)
			.append(",")
			.append(backlog)
			.append(")")
		.toString());
		this.port = port;
		this.backlog = backlog;
		this.logger = Logger.getLogger(AcceptHandler.class);
	}
	
	/**
	 * 초기화를 수행한다.
	 */
	protected void init() throws java.io.IOException {
		
		// A selector supplied earlier is kept, as when AcceptManager.createAcceptor passes its
		// shared one, so several acceptors can share it; only when none was set is a private one
		// opened.
		if ( null == selector ) {
			
			selector = SelectorProvider.provider().openSelector();
		}
		
		serverChannel = ServerSocketChannel.open();
		// A channel must be non-blocking before it can be registered with a selector, and accept()
		// then returns at once instead of waiting for a connection.
		serverChannel.configureBlocking( false );
		
		try {
			if (logger.isInfoEnabled()) {
				try {
					logger.info(new StringBuffer()
					.append("### receive buffer.size(before)=")
					.append(serverChannel.socket().getReceiveBufferSize())
					.append(",socket=")
					.append(serverChannel.socket())
					.toString());
				} catch (SocketException e) {
					logger.warn(e,e);
				}
			}
			
			// Set on the listening socket before bind so accepted sockets start with this receive
			// buffer; zero or a negative size keeps the platform default.
			if ( 0 < OMPProperties.getInstance().getSocketReceiveBufferSize() ) {
			
				serverChannel.socket().setReceiveBufferSize( OMPProperties.getInstance().getSocketReceiveBufferSize() );
			}
			
			if (logger.isInfoEnabled()) {
				try {
					logger.info(new StringBuffer()
					.append("### receive buffer.size(after)=")
					.append(serverChannel.socket().getReceiveBufferSize())
					.append(",socket=")
					.append(serverChannel.socket())
					.toString());
				} catch (SocketException e) {
					logger.warn(e,e);
				}
			}
			
		} catch (SocketException e) {
			
			// A failure to size the buffer is only logged; the port is still bound with the
			// default size.
			StringBuffer sb = new StringBuffer();
			sb.append("failed socket receiveBufferSize --");
			sb.append("size=")
			.append(OMPProperties.getInstance().getSocketReceiveBufferSize());
			logger.warn( sb.toString(), e );
		}
		
		InetSocketAddress address = new InetSocketAddress( this.port );
		
		// A negative backlog binds without one; zero is passed through, and ServerSocket treats a
		// backlog of zero or less as its default queue length.
		if ( 0 > this.backlog ) {
			
			serverChannel.socket().bind( address );
			
		} else {

			serverChannel.socket().bind( address, this.backlog );
		}

		// Only accept readiness is watched on this selector; reads on accepted channels go to the
		// read handlers' selectors.
		serverChannel.register( selector, SelectionKey.OP_ACCEPT );
		
		// A new monitor is made on each init; its thread name becomes
		// AcceptHandler-ChannelMonitor.
		channelMonitor = new ChannelMonitor( "AcceptHandler" );
		
		channelMonitor.start();
	}

	/**
	 * I/O Multiplexing Thread 의 작업량을 리턴한다.
	 */
	public int loadRate() {
		
		return 100;
	}

	/**
	 * Thread 이름을 리턴한다.
	 */
	public String getName() {
		
		return this.name;
	}

	/**
	 * I/O Multiplexing 작업을 수행한다.
	 *
	 */
	public void run() {

		// While debug logging is on, every 3000th pass logs the pass count and the milliseconds
		// since the previous report, then both restart.
		int monitorCnt = 0;
		long debugPrintTime = System.currentTimeMillis();
		
		SelectionKey key = null;
		Iterator iter = null;
		ServerSocketChannel channel = null;
		SocketChannel sc = null;

		try {
			
			while ( isRun && ! Thread.currentThread().isInterrupted() ) {
				
				try {
					
					if ( logger.isDebugEnabled() ) {
						
						monitorCnt++;
						
						if ( 0 == (monitorCnt % 3000) ) {
							
							long currentTime = System.currentTimeMillis();
							
							StringBuffer sb = new StringBuffer();
							sb.append(getName()).append(" running ...(");
							sb.append(monitorCnt).append("-");
							sb.append(currentTime - debugPrintTime);
							sb.append("/").append(600000).append(")");
							logger.debug(sb.toString());
							
							monitorCnt = 0;
							debugPrintTime = currentTime;
						}
					}
					
					// select waits at most 50 ms; when no key is ready the thread sleeps another
					// 100 ms, so an idle pass takes roughly 150 ms.
					if ( 0 >= selector.select( 50L ) ) {
						
						Thread.sleep( 100L );
						
					} else {
						
						iter = selector.selectedKeys().iterator();
						
						if ( null == iter ) {
							
							logger.warn( new StringBuffer().append(getName()).append("::iter is null").toString() );
							Thread.sleep( 100L );
							
						} else {
							
							while( iter.hasNext() ) {
								
								key = (SelectionKey)iter.next();
								// The selector does not remove keys from its selected set by
								// itself, so each key is removed here or it would be handled again
								// after the next select.
								iter.remove();
								
								if ( null == key ) {
									
									logger.warn( new StringBuffer().append(getName()).append("::key is null").toString() );
									Thread.sleep( 100L );
									continue;
								}
								
								// An invalid or unexpected key is cancelled and skipped after a
								// 100 ms pause; the remaining keys of the batch are still handled.
								if ( ! key.isValid() ) {
									
									logger.warn( new StringBuffer()
									.append(getName())
									.append("::key.isValid()=")
									.append(key.isValid())
									.toString()
									);
									key.cancel();
									Thread.sleep( 100L );
									continue;
								}
								
								// Acceptors register only ServerSocketChannels for OP_ACCEPT, so
								// this cast holds for keys on this selector.
								channel = (ServerSocketChannel)key.channel();
								
								if ( null == channel ) {
									
									logger.warn( new StringBuffer().append(getName()).append("::channel is null").toString() );
									key.cancel();
									Thread.sleep( 100L );
									continue;
								}
								
								// Cancelling the key deregisters that server channel, so its port
								// is no longer selected afterwards.
								if ( ! key.isAcceptable() ) {
									
									logger.warn( new StringBuffer()
									.append(getName())
									.append("::ServerSocketChannel=")
									.append(channel)
									.append(",readyOps()=")
									.append( key.readyOps() )
									.toString()
									);
									key.cancel();
									Thread.sleep( 100L );
									continue;
								}
								
								try {
									
									// On a non-blocking server channel accept() returns null when
									// no connection is pending; that case falls to the check
									// below.
									sc = channel.accept();
									
								} catch (IOException ie) {
									
									// An accept failure is logged with both channels and the loop
									// moves on to the next key; the server channel stays
									// registered.
									StringBuffer sb = new StringBuffer();
									sb.append(getName());
									sb.append("--channel=");
									if ( null == channel ) {
										
										sb.append("null");
										
									} else {
										
										try {
											
											sb.append(channel);
											
										} catch (Throwable t) {
											
											sb.append("%%ERROR%% ").append("SocketChannel.toString()");
										}
									}
									sb.append(",remote channel=");
									if ( null == key ) {
										
										sb.append("null");
										
									} else {
										
										try {
											
											sb.append(key.channel());
											
										} catch (Throwable t) {
											
											sb.append("%%ERROR%% ").append("SocketChannel.toString()");
										}
									}
									logger.error(new StringBuffer().append( sb.toString() ).append(" --").append(ie).toString());
									
									Thread.sleep( 100L );
									continue;
								}
								
								if ( logger.isInfoEnabled() ) {
									
									StringBuffer sb = new StringBuffer();
									sb.append(getName()).append("::");
									sb.append("::new accept socket=");
									try {
										
										sb.append(sc);
										
									} catch (Throwable t) {
										
										sb.append("%%ERROR%% SocketChannel.toString()");
									}
									logger.info( sb.toString() );
								}
								
								// A null, unconnected or closed channel is logged and, if present,
								// put back in blocking mode and closed; it is never registered for
								// reads or queued to the monitor.
								if ( null == sc || ! sc.isConnected() || ! sc.isOpen() ) {
									
									StringBuffer sb = new StringBuffer();
									sb.append(getName()).append("::");
									sb.append("### accept socket=");
									if ( null == sc ) {
										
										sb.append("null");
										
									} else {
										
										try {
											
											sb.append(sc);
											
										} catch (Throwable t) {
											
											sb.append("%%ERROR%% ").append("SocketChannel.toString()");
										}
									}
									logger.warn( sb.toString() );
									
									if ( null != sc ) {
										
										synchronized ( channel.blockingLock() ) {
											
											if ( ! sc.isBlocking() ) {
												
												sc.configureBlocking( true );
											}
										}
										
										sc.close();
									}
									
									Thread.sleep( 100L );
									continue;
								}
								
								OMPProperties prop = OMPProperties.getInstance();
								Socket socket = sc.socket();
								
								// SO_LINGER on with a zero timeout makes close() drop unsent data
								// and reset the connection instead of the normal close handshake.
								if ( prop.getSoLinger() ) {
									
									try {
										
										socket.setSoLinger(true, 0);
										
									} catch (SocketException e) {
										
										logger.warn(
											new StringBuffer().append("##").append(socket)
													.append("## set SoLinger --").append(e).toString()
										);
									}
								}
							
								// Each option is set in its own try, so one failure is logged and
								// the remaining options are still applied.
								try {
									
									socket.setKeepAlive( prop.getKeepAlive() );
									
								} catch (SocketException e) {

									logger.warn(
										new StringBuffer().append("##").append(socket)
												.append("## set KeepAlive --")
												.append(prop.getKeepAlive())
												.append(",")
												.append(e).toString()
									);
								}
								
								try {
									
									socket.setOOBInline( prop.getOOBInline() );
									
								} catch (SocketException e) {

									logger.warn(
										new StringBuffer().append("##").append(socket)
												.append("## set OOBInline --")
												.append(prop.getOOBInline())
												.append(",")
												.append(e).toString()
									);
								}
								
								try {
									
									// The receive buffer size is applied again per socket when the
									// configured size is positive; zero or less leaves the socket
									// as accepted.
									if ( 0 < OMPProperties.getInstance().getSocketReceiveBufferSize() ) {
									
										socket.setReceiveBufferSize( OMPProperties.getInstance().getSocketReceiveBufferSize() );
									}
									
								} catch (SocketException e) {

									logger.warn(
										new StringBuffer().append("##").append(socket)
												.append("## set ReceiveBufferSize --")
												.append(OMPProperties.getInstance().getSocketReceiveBufferSize())
												.append(",")
												.append(e).toString()
									);
								}
								
								/* AcceptManager 에 수신된 소켓은 모두 IO Multi Plex 대상으로 등록한다. */
								
								Selector selector = AcceptManager.getInstance().getSelector();
								SelectionKey selectionKey = null;
								
								// The local selector shadows the field and comes round-robin from
								// AcceptManager's read handlers. Checking the mode and registering
								// under the channel's blockingLock keeps another thread from
								// switching it back to blocking in between, which would make
								// register throw.
								synchronized ( sc.blockingLock() ) {
									
									if ( sc.isBlocking() ) {
										
										sc.configureBlocking( false );
									}
									
									selectionKey = sc.register( selector, SelectionKey.OP_READ );
								}
								
								if ( null != selectionKey ) {
									
									SelectionKeyMonitor.getInstance().add( selectionKey );
								}
								
								
								if ( logger.isDebugEnabled() ) {
									
									logger.debug(
										new StringBuffer()
										.append(getName())
										.append("::new accept retgister end!! sc=")
										.append(sc)
										.toString()
									);
								}
								
								// The channel is queued last, once a read handler can already read
								// from it, so the monitor's attest wait starts only after the peer
								// can be served.
								channelMonitor.registChannel( sc );
							} // end while
							
							// These are cleared so the IOException handler below does not report
							// or close a key or channel from an earlier batch.
							key = null;
							channel = null;
							sc = null;
						}
					}
					
				} catch ( IOException e ) {
					
					// key, channel and sc still hold the values from the pass that failed, because
					// they are cleared only after a whole batch completes.
					StringBuffer sb = new StringBuffer();
					sb.append(getName());
					sb.append("--channel=").append(channel);
					sb.append(",remote channel=");
					if ( null == key ) {
						
						sb.append("null");
						
					} else {
					
						sb.append(key.channel());
					}
					logger.error(sb.toString(), e);
					
					// On IOException the accepted channel that failed is closed. The server channel
					// and its key stay, so the port goes on accepting connections.
					if ( null != sc ) {
						
						try {
							
							sc.close();
							logger.error("channel close!!");
							
						} catch (Throwable t) {
								
							logger.error( "[L02P05S02-minbeom-0000] ", e );
						}
					}
					
					// The pause keeps a repeating I/O failure from spinning the loop.
					Thread.sleep( 100L );
				} catch ( Throwable e ) {
					
					// Errors that arrive while isRun is false, such as those caused by shutdown,
					// are not logged. An InterruptedException from any sleep also lands here and
					// clears the interrupt flag, so the loop goes on until isRun is false.
					if (isRun) {
						
						logger.error( "[L02P05S02-minbeom-0002] ", e );
					}
				}
			}
			
		} catch ( Throwable e ) {
			
			if (isRun) {
				
				logger.error( "[L02P05S02-minbeom-0000] ", e );
			}
			
		} finally {
			
			// release() runs however the loop ends, so the server channel is closed and the
			// monitor stopped even after an unexpected error.
			release();
		}
	}
	
	/**
	 * 자원을 해제한다.
	 *
	 */
	public void release() {
		
		super.release();
		
		try {

			// Closing the server channel also cancels its key on the selector and frees the port.
			serverChannel.close();

		} catch (IOException e) {

			logger.warn( new StringBuffer().append( "[L03P05S02-minbeom-0002]=" ).append( e.getMessage() ).toString(), e );

		} catch ( Throwable t ) {

			logger.error( new StringBuffer().append( "[L02P05S02-minbeom-0000]=" ).append( t.getMessage() ).toString(), t );

		} finally {}
		
		// The channel monitor ends with its acceptor; init() starts a new one.
		if ( null != channelMonitor ) {
			
			channelMonitor.release();
		}
	}
	
	/**
	 * Second thread of an acceptor. It takes accepted channels from a blocking queue one at a
	 * time, waits the attest time for each, and releases those whose channel key SessionManager
	 * does not know. Its isRun2 flag is separate from the acceptor's isRun.
	 */
	class ChannelMonitor implements IThread {
		
		private boolean isRun2 = false;
		private Thread thread2;
		private String name2;
		
		ChannelMonitor( String name ) {
			
			this.name2 = new StringBuffer().append( name ).append( "-ChannelMonitor" ).toString();
		}
		
		public int loadRate() {
			
			return 100;
		}

		public boolean isRun() {
			
			return this.isRun2;
		}

		/**
		 * Synchronized with release(); a second call while running returns without starting
		 * another thread.
		 */
		public synchronized void start() throws java.io.IOException {
			
			if ( this.isRun2 ) {
				
				return;
			}
			
			this.thread2 = new Thread( this );
			// getName() here resolves to the monitor's own name2, not the acceptor's name.
			this.thread2.setName( getName() );
			// Set before the thread starts, so its loop sees it.
			this.isRun2 = true;
			this.thread2.start();
		}
		
		public synchronized void release() {
			
			if ( ! this.isRun2 ) {
				
				return;
			}
					
			// Clearing the flag first makes the loop stop once the pop returns or the interrupt
			// lands.
			this.isRun2 = false;
			
			// Releasing the queue ends a pop that waits on it.
			queue.release();
			
			this.thread2.interrupt();
			
			queue = null;
		}
		
		/**
		 * agentID is read before the channel is released. If toString or getAgentID throws, the
		 * catch still releases the channel, agentID stays null and no session is released. A
		 * non-null agentID also releases that agent's session.
		 */
		private void release( SocketChannel channel ) throws ChannelException {

			if ( logger.isInfoEnabled() ) {
				
				StringBuffer sb = new StringBuffer();
				sb.append("release(SocketChannel)::");
				try {
					
					sb.append( channel );
					
				} catch (Throwable t) {
					
					sb.append( "channel.toString() ERROR" );
				}
				logger.info( sb.toString() );
			}
			
			SessionManager sManager = SessionManager.getInstance();
			
			if ( null != channel ) {
				
				String channelKey = null;
				String agentID = null;
				
				try {
					
					channelKey = sManager.toString( channel );
					
					agentID = sManager.getAgentID( channelKey );
					
					sManager.releaseChannel( channel );
					
				} catch ( Exception e ) {
					
					sManager.releaseChannel( channel );
				}
				
				if ( null != agentID ) {
					
					sManager.releaseSession( agentID );
				}
			}
		}
		
		public String getName() {
			
			return this.name2;
		}

		public void run() {

			SessionManager sManager = SessionManager.getInstance();
			// The key generator and buffer are reused across passes; the buffer is emptied with
			// setLength(0) before each key is built.
			KeyGenerator key = new KeyGenerator();
			StringBuffer sb = new StringBuffer();
			
			while ( this.isRun2 && ! Thread.currentThread().isInterrupted() ) {
				
				try {
					
					try {
						
						// Channels are handled strictly in queue order, and the wait below applies
						// to each channel. With a 3000 ms attest wait and three channels queued
						// together, the third is checked about 9 s after it was queued.
						SocketChannel sc = (SocketChannel)queue.pop();
						
						Thread.sleep( OMPProperties.getInstance().getAttestWaitTime() );
						
						// A channel that is already disconnected is skipped without calling
						// release(SocketChannel).
						if ( null == sc || ! sc.isConnected() ) {
							
							continue;
						}
						
						sb.setLength( 0 );
						key.createChannelKey( sc, sb );
						
						String channelKey = sb.toString();
						
						try {
							
							// The key built by KeyGenerator must be in SessionManager by now;
							// otherwise the channel and any session tied to it are released.
							if ( ! sManager.containsChannelKey( channelKey ) ) {
							
								release( sc );
							}
							
						} catch ( ChannelException e ) {
							
							release( sc );
							
							logger.warn( new StringBuffer().append( "[L03P05S02-minbeom-0002]=" ).append( e.getMessage() ).toString(), e );
							
						} catch ( Throwable t ) {
							
							// Any other failure is only logged, and the channel is left as it is.
							logger.warn( new StringBuffer().append( "[L03P05S02-minbeom-0002]=" ).append( t.getMessage() ).toString(), t );
						}
						
					} catch ( Throwable t ) {
						
						logger.error( "L02P05S02-minbeom-0000", t );
					}
					
				} catch (Throwable e) {
					
					throw e;
				}
			}
		}
		
		/**
		 * Created with each monitor; the acceptor thread pushes into it through registChannel and
		 * the monitor thread pops from it.
		 */
		IEventQueue queue = EventQueue.newInstance( EventQueue.BLOCKING );
		/**
		 * 관리할 채널을 등록한다.
		 * @param channel 관리할 채널
		 */
		public void registChannel( SocketChannel channel ) {

			// A null channel is ignored rather than queued.
			if ( null == channel ) {

				return;
			}

			queue.push(channel);
		}
	}
}
