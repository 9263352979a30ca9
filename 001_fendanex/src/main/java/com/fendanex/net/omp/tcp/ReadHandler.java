/*
 * Reads bytes from ready socket channels on a selector loop, rebuilds whole PDUs from them using
 * the total-length field in each header, and routes every PDU by its type byte. Data runs run() →
 * read() → parse() → notify(), and from there to attest() for authentication and empty PDUs or to
 * the request and event managers. Bytes of an unfinished PDU wait in dataMap under the channel key
 * between reads, and the MapMonitor thread drops such entries some seconds after a key is queued
 * to it. init() must run before run(), since it opens the selector, creates the header parser and
 * key generator, and starts the MapMonitor thread. The traffic counters are static, so every
 * handler instance adds to the same totals.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.OMPAdaptor;
import com.fendanex.net.omp.OMPException;
import com.fendanex.net.omp.PolicyViolationException;
import com.fendanex.net.omp.Result;
import com.fendanex.net.omp.Session;
import com.fendanex.net.omp.StructureException;
import com.fendanex.net.omp.codec.OMPPDU;
import com.fendanex.net.omp.codec.tag.IHeader;
import com.fendanex.net.omp.util.ObjectConverter;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

class ReadHandler extends AbstractHandler {

	/**
	 * Fixed at 60000 and returned by loadRate(); nothing in this class changes it.
	 */
	private int loadRate = 60000;

	private HeaderParser headerParser;

	/**
	 * Shared by all instances, it is appended to each handler's name in init(), and it goes back
	 * to 0 once it reaches Integer.MAX_VALUE.
	 */
	private static int id = 1;

	/**
	 * parse() treats a first chunk shorter than this as a header it cannot read yet and keeps it
	 * in dataMap. A merged buffer is parsed again only once it holds more than this many bytes.
	 */
	private final static int MIN_DATA_SIZE = 5;

	/**
	 * Largest total length parse() accepts. A larger value, or a negative one, drops the channel's
	 * partial data and releases the channel.
	 */
	final static int MAX_DATA_SIZE = 1024 * 1024;

	/**
	 * Used only in notify(), where it writes a dump of each whole PDU at debug level.
	 */
	private final Logger packetLogger = Logger.getLogger(ReadHandler.class);

	/**
	 * Maps a channel key to the ByteBuffer holding that channel's unfinished PDU. The selector
	 * thread and the MapMonitor thread both touch it, and a Hashtable makes each single call
	 * synchronized.
	 */
	private Map dataMap = new Hashtable();

	private PDUWriter writer = new PDUWriter(headerParser);

	private ObjectConverter objConverter = ObjectConverter.newInstance();

	/**
	 * Used by attest() to build channel keys. run() makes its own local generator for read().
	 */
	KeyGenerator keyGenerator;

	/**
	 * Static and created lazily by increase() and increaseError(), and only while traffic
	 * management is enabled, so these stay null when it is off.
	 */
	private static DataIncreaseMonitor readMonitor;
	private static DataIncreaseMonitor readErrorMonitor;

	public ReadHandler(final String name) {
		super(name);
		logger = Logger.getLogger(ReadHandler.class);
	}

	protected void init() throws IOException {

		if (null == selector) {

			selector = SelectorProvider.provider().openSelector();
		}

		// Wraps the shared counter to 0 before it can overflow. A name "A" with id 1 becomes
		// "A-ReadHandler-1".
		if (Integer.MAX_VALUE <= id) {

			id = 0;
		}

		name = name + "-ReadHandler-" + (id++);

		if (null == headerParser) {

			headerParser = new HeaderParser();
		}

		keyGenerator = new KeyGenerator();

		// The MapMonitor shares isRun and dataMap with this handler and stops when isRun turns
		// false.
		Thread thread = new Thread(new MapMonitor());
		thread.start();
	}

	public int loadRate() {

		return loadRate;
	}

	public String getName() {

		return name;
	}

	public void run() {

		// The generator and StringBuffer are made once and passed into every read(), so no new
		// ones are built per ready key.
		KeyGenerator keyGenerator = new KeyGenerator();

		StringBuffer strBuffer = new StringBuffer();

		int monitorCnt = 0;

		long debugPrintTime = System.currentTimeMillis();

		Iterator iter = null;

		SocketChannel sc = null;

		SelectionKey key = null;

		while (isRun && !Thread.currentThread().isInterrupted()) {

			try {

				if (logger.isDebugEnabled()) {

					// Only counted while debug logging is on. Every 3000 passes it logs the pass
					// count and the milliseconds since the last such message, then starts over.
					monitorCnt++;

					if (0 == (monitorCnt % 3000)) {

						long currentTime = System.currentTimeMillis();

						StringBuffer sb = new StringBuffer();

						sb.append(getName());
						sb.append(" running ...(");
						sb.append(monitorCnt).append('-');
						sb.append((currentTime - debugPrintTime));
						sb.append('/').append(600000).append(')');

						logger.debug(sb.toString());

						monitorCnt = 0;
						debugPrintTime = currentTime;
					}
				}

				// Waits up to 50 ms for ready keys and then sleeps 100 ms when none came, so an
				// idle handler goes round about every 150 ms.
				if (0 >= selector.select(50)) {

					Thread.sleep(100);
					continue;
				}

				iter = selector.selectedKeys().iterator();

				if (null == iter) {

					logger.warn("iter is null");

					Thread.sleep(100);
					continue;
				}

				while (iter.hasNext()) {

					key = (SelectionKey) iter.next();

					// The selector never clears its selected-key set by itself, so without this
					// removal the same key would be handled again on the next pass.
					iter.remove();

					try {
						try {

							if (null == key) {

								logger.warn(new StringBuffer().append(getName()).append("::SelectionKey is null").toString());

								Thread.sleep(100);

								continue;
							}

							if (!key.isValid()) {

								logger.warn(new StringBuffer().append(getName()).append("::SelectionKey=").append(key).append(" --isValid()=")
									.append(key.isValid()).toString());

								// An invalid key is cancelled so the selector drops it on its next
								// select.
								key.cancel();

								Thread.sleep(100);

								continue;
							}

							sc = (SocketChannel) key.channel();

							if (null == sc) {

								logger.warn(new StringBuffer().append(getName()).append("::SelectionKey=").append(key).append(
									" --SocketChannel is null").toString());

								key.cancel();

								release(sc);

								Thread.sleep(100);

								continue;
							}

							// A key that is ready but not readable is only logged. It stays
							// registered and can come back on a later select.
							if (!key.isReadable()) {

								logger.warn(new StringBuffer().append(getName()).append("--invalid ops=").append(key.readyOps()).append(",socket=")
									.append(key.channel()).toString());

								Thread.sleep(100);

								continue;
							}

							if (sc.isOpen() && sc.isConnected()) {

								read(sc, keyGenerator, strBuffer);

								// Cleared after a read that returned normally, so the IOException
								// handler below cannot cancel or release a channel that is already
								// done.
								sc = null;

								key = null;

								continue;
							}

							logger.warn(new StringBuffer().append(getName()).append("::SelectionKey=").append(key).append(
								" --SocketChannel is not connected").toString());

							key.cancel();

							release(sc);

							Thread.sleep(100);
						}
						catch (ChannelException e) {

							if (logger.isDebugEnabled()) {

								StringBuffer sb = new StringBuffer();

								sb.append(getName());

								sb.append("::read fail(");
								try {
									sb.append(sc);
								}
								catch (Throwable t) {
									sb.append("channel.toString() ERROR");
								}
								sb.append(")");

								sb.append(" --").append(e);

								logger.info(sb.toString());
							}

							// A ChannelException from read() or from the parse chain ends the
							// connection: the key is cancelled and the channel goes through
							// release(), which also frees any session bound to it.
							if (null != key) {

								try {
									key.cancel();
								}
								catch (Throwable t) {

									logger.error(new StringBuffer().append("[L02P05S02-minbeom-0000] ").append(getName()).toString(), t);
								}
							}

							if (null != sc) {

								if (logger.isInfoEnabled()) {

									StringBuffer sb = new StringBuffer();

									sb.append(getName());

									sb.append(new StringBuffer().append("::").append(e).toString());

									sb.append("--channel=");

									try {
										sb.append(sc);
									}
									catch (Throwable t) {
										sb.append("channel.toString() ERROR");
									}

									logger.info(sb.toString());
								}

								release(sc);
							}
						}
						catch (Throwable t) {

							logger.error(new StringBuffer().append("[L02P05S02-minbeom-0000] ").append(getName()).toString(), t);
						}

					}
					catch (Throwable e) {

						throw e;
					}

				}

				iter = null;
				sc = null;
				key = null;

			}
			catch (IOException e) {

				StringBuffer sb = new StringBuffer();
				sb.append("[L01P05S02-minbeom-0000] ");
				sb.append(getName());

				sb.append("::selector=").append(getSelector());
				sb.append(" --").append(e);

				logger.error(sb.toString(), e);

				if (null != key) {

					try {

						logger.error(new StringBuffer().append(getName()).append("::SelectionKey=").append(key).append(" --cancel!! Exception").append(e)
							.toString());

						key.cancel();
					}
					catch (Throwable t) {

						logger.error(new StringBuffer().append("[L02P05S02-minbeom-0000]=").append(getName()).toString(), e);
					}
				}

				if (null != sc) {

					try {

						release(sc);

						logger.error(new StringBuffer().append(getName()).append("::SocketChannel close!!").toString());
					}
					catch (Throwable t) {

						logger.error(new StringBuffer().append("[L02P05S02-minbeom-0000] ").append(getName()).toString(), e);
					}
				}

				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e1) {
				}
			}
			catch (Throwable t) {

				StringBuffer sb = new StringBuffer();
				sb.append("[L01P05S02-minbeom-0000] ");
				sb.append("name=").append(getName());
				sb.append("selector=").append(getSelector());
				sb.append("exception=").append(t);

				logger.fatal(sb.toString(), t);

				// If the selector is gone, a new one is opened so that the next pass can select
				// again.
				if (null == selector) {

					try {
						selector = SelectorProvider.provider().openSelector();
					}
					catch (Exception e) {

						sb.setLength(0);
						sb.append("[L01P05S02-minbeom-0000] ");
						sb.append("name=").append(getName());
						sb.append("selector=").append(getSelector());
						sb.append("exception=").append(e);

						logger.fatal(sb.toString(), e);
					}
				}
			}
		}

		logger.warn("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
		logger.warn(new StringBuffer().append("running out ::").append(getName()).toString());
		logger.warn("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
	}

	/**
	 * Takes a pooled direct buffer, builds this channel's key into strBuffer, and does a single
	 * channel.read(). A result of 0 or -1 releases the channel; more bytes are flipped and handed
	 * to parse(). The finally block always gives the buffer back to the pool.
	 */
	private void read(SocketChannel channel, KeyGenerator keyGenerator, StringBuffer strBuffer) throws IllegalArgumentException, NullPointerException,
		PolicyViolationException, ChannelException, StructureException {

		String channelKey = "";

		DirectByteBufferPool pool = DirectByteBufferPool.getInstance();
		ByteBuffer buffer = pool.get();

		try {

			strBuffer.setLength(0);
			keyGenerator.createChannelKey(channel, strBuffer);
			channelKey = strBuffer.toString();

			int read = channel.read(buffer);

			if (0 < read) {

				buffer.flip();
				parse(channelKey, channel, buffer);
				// Rewinds the pooled buffer before the finally block hands it back.
				buffer.rewind();
			}
			else {

				release(channel);

			}
		}
		catch (IllegalArgumentException e) {

			// Every failure drops the channel's partial PDU first, so no half-built data is mixed
			// into later reads.
			dataMap.remove(channelKey);

			throw e;
		}
		catch (BufferOverflowException e) {

			StringBuffer sb = new StringBuffer();
			sb.append("channel=").append(channel);
			sb.append(",channelKey=").append(channelKey);
			sb.append(",buffer=");
			objConverter.toString(buffer, sb);
			sb.append(",source buffer=");
			if (dataMap.containsKey(channelKey)) {

				objConverter.toString((ByteBuffer) dataMap.get(channelKey), sb);
			}
			else {

				sb.append("null");
			}

			dataMap.remove(channelKey);

			logger.error(sb.toString(), e);

			return;
		}
		catch (BufferUnderflowException e) {

			StringBuffer sb = new StringBuffer();
			sb.append("channel=").append(channel);
			sb.append(",channelKey=").append(channelKey);
			sb.append(",buffer=");
			objConverter.toString(buffer, sb);
			sb.append(",source buffer=");
			if (dataMap.containsKey(channelKey)) {

				objConverter.toString((ByteBuffer) dataMap.get(channelKey), sb);
			}
			else {

				sb.append("null");
			}

			logger.error(sb.toString(), e);

			dataMap.remove(channelKey);

			return;
		}
		catch (ChannelException e) {

			dataMap.remove(channelKey);

			throw e;
		}
		catch (IOException e) {

			dataMap.remove(channelKey);

			// Flipped so only the bytes actually read are counted.
			buffer.flip();
			increaseError(null, buffer);

			// Wrapping the I/O error as a ChannelException makes run() cancel the key and release
			// the channel.
			throw new ChannelException(e.getMessage(), e);
		}
		finally {

			pool.set(buffer);
		}
	}

	/**
	 * Takes one of three paths. With no stored data it reads the header; when a short header was
	 * stored it merges and tries again; otherwise it fills the rest of a buffer already sized to
	 * the PDU. Example: total length 100 and a first read of 40 bytes gives a stored buffer at
	 * position 40 with limit 100. A next read of 70 bytes gives appendSize 60, so 60 bytes finish
	 * the PDU, it is delivered, and the other 10 bytes are parsed again as the start of the next
	 * one.
	 */
	private void parse(String key, SocketChannel channel, ByteBuffer buffer) throws IllegalArgumentException, NullPointerException,
		PolicyViolationException, StructureException, ChannelException {

		ByteBuffer bTmp = (ByteBuffer) dataMap.get(key);

		int dataSize = buffer.limit() - buffer.position();

		if (null == bTmp) {

			int tLength = 0;

			try {
				// A version other than VERSION_1 drops the partial data and releases the channel
				// without going on to the length field.
				int version = headerParser.getByte(buffer, HeaderParser.POS_VERSION);

				if (version != IHeader.VERSION_1) {

					StringBuffer sb = new StringBuffer();

					sb.append("[").append("L02P05S02-minbeom-0003").append("]");
					sb.append("=").append("(key=").append(key).append(",");
					sb.append("version=").append(version).append(")");

					logger.error(sb.toString());

					dataMap.remove(key);

					release(channel);

					return;
				}

				// Read through a read-only view, so that reading the length field does not change
				// the position of the buffer parse() will copy from.
				tLength = headerParser.getBytes(buffer.asReadOnlyBuffer(), HeaderParser.POS_TOTAL_LENGTH);

				if ((0 <= tLength) && (MAX_DATA_SIZE >= tLength)) {

					// The buffer is sized to the full PDU length and stored without a flip. Its
					// position then counts the bytes received and its limit is the full length,
					// which the third branch below depends on.
					bTmp = ByteBuffer.allocate(tLength);

					if (tLength > dataSize) {

						bTmp.put(buffer);

						dataMap.put(key, bTmp);

						return;
					}
					else if (tLength == dataSize) {

						bTmp.put(buffer);

						bTmp.flip();

						notify(key, channel, bTmp);

						return;
					}
					else {

						int limit = buffer.limit();

						// The limit is cut to this PDU's length so that put() copies only its
						// bytes. It is put back afterwards, and the rest is parsed again as the
						// next PDU from the same read.
						buffer.limit(buffer.position() + tLength);

						bTmp.put(buffer);

						bTmp.flip();

						notify(key, channel, bTmp);

						buffer.limit(limit);

						parse(key, channel, buffer);

						return;
					}

				}
				else {

					StringBuffer sb = new StringBuffer();

					sb.append("[").append("L02P05S02-minbeom-0004").append("]");
					sb.append("=").append("(key=").append(key).append(",");
					sb.append("length=").append(tLength).append(")");

					logger.error(sb.toString());

					dataMap.remove(key);

					release(channel);

					return;
				}
			}
			catch (ChannelException e) {
				throw e;
			}
			catch (Exception ex) {

				// A read that held the whole length field failed in delivery, not for a short
				// header, so the error goes on to read().
				if (MIN_DATA_SIZE <= dataSize) {
					throw ex;
				}

				// header not complete yet: keep the partial data until more arrives
				tLength = MIN_DATA_SIZE;

				// The short chunk is flipped before it is stored, so its limit equals the bytes
				// held, which is never more than 4. That is why the next call takes the
				// MIN_DATA_SIZE branch and not the fill branch.
				bTmp = ByteBuffer.allocate(tLength);

				bTmp.put(buffer);

				bTmp.flip();

				dataMap.put(key, bTmp);

				return;
			}

		}
		else if (MIN_DATA_SIZE >= bTmp.limit()) {

			// Joins the stored short header with the new bytes. Example: 3 stored bytes plus a
			// 10-byte read give a 13-byte buffer, which is more than MIN_DATA_SIZE, so it is
			// parsed again from the start as a fresh first chunk.
			ByteBuffer newBuffer = ByteBuffer.allocate((bTmp.limit() + dataSize));

			newBuffer.put(bTmp);

			newBuffer.put(buffer);

			newBuffer.flip();

			if (MIN_DATA_SIZE < newBuffer.capacity()) {

				dataMap.remove(key);

				parse(key, channel, newBuffer);
			}
			else {

				dataMap.put(key, newBuffer);
			}
		}
		else {

			// The room left in the buffer sized to the PDU, that is the bytes this PDU still
			// lacks.
			int appendSize = bTmp.limit() - bTmp.position();

			if (appendSize > dataSize) {

				bTmp.put(buffer);
			}
			else if (appendSize == dataSize) {

				bTmp.put(buffer);

				bTmp.flip();

				dataMap.remove(key);

				notify(key, channel, bTmp);
			}
			else {

				int limit = buffer.limit();

				buffer.limit(buffer.position() + appendSize);

				bTmp.put(buffer);

				bTmp.flip();

				dataMap.remove(key);

				notify(key, channel, bTmp);

				buffer.limit(limit);

				parse(key, channel, buffer);
			}
		}
	}

	/**
	 * Gets the agent ID for this channel key. A channel with no agent may only send an
	 * authentication PDU; anything else is counted as an error and closes the channel. Responses
	 * and events go to their managers, authentication and empty PDUs go to attest(), and every
	 * other type is handled as a request.
	 */
	private void notify(String key, SocketChannel channel, ByteBuffer buffer) throws IllegalArgumentException, NullPointerException, PolicyViolationException,
		StructureException, ChannelException {

		if (packetLogger.isDebugEnabled()) {

			StringBuffer sb = new StringBuffer();
			sb.append("$").append(key);
			sb.append(",buffer=");
			objConverter.toString(buffer, sb);
			packetLogger.debug(sb.toString());
		}

		SessionManager sessionManager = SessionManager.getInstance();

		String agentID = sessionManager.getAgentID(key);

		// The type is read from the raw bytes before any decode, so the routing here costs no full
		// parse.
		int pduType = headerParser.getByte(buffer, HeaderParser.POS_PDU_TYPE);

		if ((null == agentID) && (NBSession.AUTHENTICATION != pduType)) {

			logger.error(new StringBuffer().append("[L02P05S01-minbeom-0004]=(key=").append(key).append(")").toString());

			increaseError(null, buffer);

			release(channel);

			return;
		}

		IPDU pdu = new OMPPDU();
		pdu.setByteBuffer(buffer);

		if (Session.RESPONSE == pduType) {

			RequestManager.getInstance().receiveResponse(agentID, channel, pdu);

			increase(agentID, buffer);
		}
		else {
			if (NBSession.AUTHENTICATION == pduType) {

				attest(agentID, pduType, channel, pdu);
			}
			else if (NBSession.EMPTY == pduType) {

				attest(agentID, pduType, channel, pdu);
			}
			else if (Session.EVENT == pduType) {

				EventManager.getInstance().receive(agentID, channel, pdu);

				increase(agentID, buffer);
			}
			else {

				RequestManager.getInstance().receiveRequest(agentID, channel, pdu);

				increase(agentID, buffer);
			}
		}

	}

	/**
	 * Decodes the PDU and handles it. An error status resolves the pending attest result with the
	 * PDU. Empty PDUs work as probes. For an authentication the agent ID is set, an older live
	 * session for it is checked, and the new channel is then registered.
	 */
	private void attest(String agentID, int type, SocketChannel channel, IPDU pdu) throws StructureException, ChannelException, PolicyViolationException,
		IllegalArgumentException {

		try {
			pdu.decode();
		} catch (DecodeException e) {
			increaseError(agentID, pdu.getByteBuffer());

			release(channel);
			// A PDU that cannot be decoded closes the channel. The StructureException goes up
			// through run()'s catch, which only logs it.
			throw new StructureException(e.getMessage(), e);
		}

		SessionManager sessionManager = SessionManager.getInstance();

		StringBuffer sb = new StringBuffer();
		keyGenerator.createChannelKey(channel, sb);
		String channel_key = sb.toString();

		int errorStatus = pdu.getHeader(IHeader.ERROR_STATUS);

		// A peer that reports an error ends the handshake. The pending attest result for this
		// channel, if still available, gets the error PDU, and the channel is released.
		if (0 < errorStatus) {

			try {
				headerParser.errorCheck(pdu);
			}
			catch (OMPException e) {

				logger.error(new StringBuffer().append("[L02P05S01-minbeom-0005]").append(e.getMessage()).toString(), e);
			}

			Result result = sessionManager.removeAttest(channel_key);

			release(channel);

			if ((null != result) && (result.isAvailable())) {

				result.setValue(pdu);
			}

			increaseError(agentID, pdu.getByteBuffer());

			return;
		}

		if (type == NBSession.EMPTY) {

			// An empty PDU whose process ID differs from OMPAdaptor.PROCESS_ID is written back on
			// the same channel with SYSTEM_TIME set to the current epoch seconds. One carrying
			// this process's own ID resolves the pending attest result for the channel instead.
			if (OMPAdaptor.PROCESS_ID != pdu.getHeader(IHeader.PROCESS_ID)) {

				pdu.setHeader(IHeader.SYSTEM_TIME, (int) (System.currentTimeMillis() / 1000));

				writer.write(agentID, channel, pdu, errorStatus);
			}
			else {

				Result result = sessionManager.removeAttest(channel_key);

				if (null == result) {

					StringBuffer sb2 = new StringBuffer();
					sb2.append("EMPTY ERROR");
					sb2.append("--agentID=").append(agentID);
					sb2.append(",channel=").append(channel);

					logger.warn(sb2.toString());
				}
				else if (result.isAvailable()) {
					result.setValue(pdu);
				}
				else {

					release(channel);
				}
			}

			increase(agentID, pdu.getByteBuffer());

			return;
		}

		if (null == agentID) {

			try {

				if (!pdu.isDecode()) {

					pdu.decode();
				}

				int size = pdu.getVarBindSize();

				if (0 < size) {

					// When the channel has no agent yet, the agent ID is read from the var bind at
					// the index equal to the var-bind count. With no var binds the error status
					// becomes 6.
					agentID = (String) pdu.getValue(size);
				}
				else {

					errorStatus = 6;

					logger.error("[L02P05S01-minbeom-0007]=varBind size is 0(zero)");
				}
			}
			catch (DecodeException e) {

				logger.error(new StringBuffer().append("[L02P05S01-minbeom-0006]=").append(e.getMessage()).toString(), e);
			}

		}

		// Without an agent ID the PDU is written back with the current error status, the channel
		// is released, and a PolicyViolationException is thrown.
		if (null == agentID) {

			writer.write(agentID, channel, pdu, errorStatus);

			increaseError(agentID, pdu.getByteBuffer());

			release(channel);

			throw new PolicyViolationException("is not Authentication type");
		}

		NBSession session = sessionManager.getSession(agentID, 0, -1);

		if (null != session) {

			// If the agent already has a connected session, an empty probe is sent on the old
			// channel. When that write succeeds the new channel is refused and released, and the
			// old session stays. When it throws, the old session is marked with mode 3 and
			// released, and the new channel goes on.
			if (session.isConnected()) {

				try {

					writer.writeAttest(session.getSocketChannel(), NBSession.EMPTY, OMPProperties.getInstance().getCheckedWaitTime());
					errorStatus = 1;

					sb.setLength(0);
					sb.append("[").append("L03P05S02-minbeom-0003").append("]");
					sb.append("=").append("contains session").append("(");
					sb.append("agentKey=").append(agentID);
					sb.append(",old channel=");
					keyGenerator.createChannelKey(session.getSocketChannel(), sb);
					sb.append(",new channel=");
					keyGenerator.createChannelKey(channel, sb);
					sb.append(")");

					logger.warn(sb.toString());

					release(channel);

					return;
				}
				catch (Exception e) {

					sb.setLength(0);
					sb.append("[").append("L03P05S02-minbeom-0003").append("]");
					sb.append("--close event receive fail!!!");
					sb.append("=").append("contains session").append("(");
					sb.append("agentKey=").append(agentID);
					sb.append(",old channel=");
					keyGenerator.createChannelKey(session.getSocketChannel(), sb);
					sb.append(",new channel=");
					keyGenerator.createChannelKey(channel, sb);
					sb.append(")");

					logger.warn(sb.toString());

					logger.error(e, e);
				}
			}

			session.connectMode(3);
			session.release();
		}

		if (0 < errorStatus) {

			pdu.setHeader(IHeader.SYSTEM_TIME, (int) (System.currentTimeMillis() / 1000));

			writer.write(agentID, channel, pdu, errorStatus);

			release(channel);

			increase(agentID, pdu.getByteBuffer());

			return;
		}

		// Whether a pending attest result exists for this channel decides how the session is
		// registered. Without one, the PDU is written back first and registration uses mode 1 with
		// no ReuseAddress. With one, registration uses mode 2, ReuseAddress is set, and the result
		// gets the agent ID.
		Result result = sessionManager.removeAttest(channel_key);

		if (logger.isDebugEnabled()) {

			StringBuffer debugMsg = new StringBuffer();
			debugMsg.append("%%DEBUG%% ");
			debugMsg.append(new StringBuffer().append("channel_key=").append(channel_key).toString());
			debugMsg.append(new StringBuffer().append(",result=").append(result).toString());
			logger.debug(debugMsg.toString());
		}

		if (null == result) {

			pdu.setHeader(IHeader.SYSTEM_TIME, (int) (System.currentTimeMillis() / 1000));

			writer.write(agentID, channel, pdu, errorStatus);

			if (0 == errorStatus) {

				initSocketOption(channel, false);
				sessionManager.registSession(agentID, channel, pdu, selector, 1);
			}

		}
		else {

			if (0 == errorStatus) {

				initSocketOption(channel, true);
				sessionManager.registSession(agentID, channel, pdu, selector, 2);
			}

			if (result.isAvailable()) {

				result.setValue(agentID);
			}
		}

		increase(agentID, pdu.getByteBuffer());

	}

	/**
	 * Each option is set in its own try, so a failure on one socket option is logged and the
	 * others are still set. ReuseAddress is set only when isAccept is true.
	 */
	private void initSocketOption(SocketChannel channel, boolean isAccept) {

		try {

			OMPProperties prop = OMPProperties.getInstance();
			Socket socket = channel.socket();

			try {

				socket.setKeepAlive(prop.getKeepAlive());
			}
			catch (SocketException se) {

				logger.warn(new StringBuffer().append("##").append(socket).append("## set KeepAlive --").append(se).toString());
			}

			if (isAccept) {

				try {

					socket.setReuseAddress(prop.getReuseAddress());
				}
				catch (SocketException se) {

					logger.warn(new StringBuffer().append("##").append(socket).append("## set ReuseAddress --").append(se).toString());
				}
			}

			try {

				socket.setOOBInline(prop.getOOBInline());
			}
			catch (SocketException se) {

				logger.warn(new StringBuffer().append("##").append(socket).append("## set OOBInline --").append(se).toString());
			}

		}
		catch (Exception e) {

			logger.error("##UNKNOWN##", e);
		}
		catch (Throwable t) {

			logger.fatal("##UNKNOWN##", t);
		}
	}

	/**
	 * Counts buffer.limit() bytes as read errors: under the agent key when one is given, otherwise
	 * in the overall count. The monitor is created under the class lock with a second null check,
	 * so concurrent handlers create just one. The traffic-management setting is checked only while
	 * the monitor does not exist yet.
	 */
	private void increaseError(String agent_key, ByteBuffer buffer) {

		if (null == buffer)
			return;

		if (null == readErrorMonitor) {

			if (!OMPProperties.getInstance().getTrafficManagement()) {

				return;
			}

			synchronized (ReadHandler.class) {

				if (null == readErrorMonitor)
					readErrorMonitor = new DataIncreaseMonitor();
			}
		}

		int cnt = buffer.limit();

		if (0 >= cnt)
			return;

		if (null == agent_key) {

			readErrorMonitor.increase(cnt);
		}
		else {

			readErrorMonitor.increase(agent_key, cnt);
		}
	}

	/**
	 * Reads the agent ID for the channel key before releasing the channel, and releases that
	 * agent's session afterwards. If the lookup throws, the channel is still released but no
	 * session is.
	 */
	private void release(SocketChannel channel) throws ChannelException {

		if (logger.isDebugEnabled()) {

			StringBuffer sb = new StringBuffer();

			sb.append("release(SocketChannel)::");

			try {
				sb.append(channel);
			}
			catch (Throwable t) {

				sb.append("%ERROR% channel.toString()");
			}

			logger.debug(sb.toString());
		}

		SessionManager sManager = SessionManager.getInstance();

		if (null != channel) {

			String channel_Key = null;
			String agent_ID = null;

			try {

				channel_Key = sManager.toString(channel);
				agent_ID = sManager.getAgentID(channel_Key);
				sManager.releaseChannel(channel);
			}
			catch (Exception e) {

				sManager.releaseChannel(channel);
			}

			if (null != agent_ID) {

				sManager.releaseSession(agent_ID);
			}
		}

	}

	/**
	 * Works like increaseError() but adds to the static read-traffic monitor.
	 */
	private void increase(String agent_key, ByteBuffer buffer) {

		if (null == buffer)
			return;

		if (null == readMonitor) {

			if (!OMPProperties.getInstance().getTrafficManagement()) {

				return;
			}

			synchronized (ReadHandler.class) {

				if (null == readMonitor)
					readMonitor = new DataIncreaseMonitor();
			}
		}

		int cnt = buffer.limit();

		if (0 >= cnt)
			return;

		if (null == agent_key) {

			readMonitor.increase(cnt);
		}
		else {

			readMonitor.increase(agent_key, cnt);
		}
	}

	/**
	 * Registers itself with SessionManager and waits for channel keys given to releaseChannel().
	 * Each key is handled alone: after a 3-second wait its leftover partial PDU is removed from
	 * dataMap, with a warning when one was there. It deregisters when the handler stops.
	 */
	class MapMonitor implements Runnable {

		/**
		 * The queue is also the lock and monitor that releaseChannel() and run() use for wait and
		 * notify.
		 */
		private List queue = new Vector();

		public void run() {

			regist();

			while (isRun && !Thread.currentThread().isInterrupted()) {

				try {

					while (isRun) {

						if (0 >= queue.size()) {

							synchronized (queue) {

								// Checked again under the lock, so a key queued just before is
								// not missed.
								if (0 >= queue.size())
									queue.wait();
							}
						}
						else
							break;
					}

					// The inner loop also ends when isRun turns false, so the queue is checked
					// again before an item is taken.
					if (0 >= queue.size())
						continue;

					Thread.sleep(S3Second);

					String key = (String) queue.remove(0);

					if (dataMap.containsKey(key)) {

						StringBuffer sb = new StringBuffer();

						sb.append("##WARN## ");
						sb.append(new StringBuffer().append(getName()).append("::").toString());
						sb.append("release channel=").append(key);
						sb.append(",mapSize=").append(dataMap.size());

						logger.warn(sb.toString());
					}
					else if (logger.isDebugEnabled()) {

						StringBuffer sb = new StringBuffer();
						sb.append(new StringBuffer().append(getName()).append("::").toString());
						sb.append("release channel=").append(key);
						sb.append(",mapSize=").append(dataMap.size());

						logger.debug(sb.toString());
					}

					dataMap.remove(key);
				}
				catch (Exception e) {

					logger.error(e, e);
				}
			}

			release();
		}

		public void releaseChannel(String key) {

			if (null == key)
				return;

			synchronized (queue) {

				queue.add(key);

				queue.notifyAll();
			}
		}

		/**
		 * Set to the index SessionManager returned on registration, and passed back to it when
		 * this monitor deregisters.
		 */
		private int registryIndex = -1;

		private void regist() {

			registryIndex = SessionManager.getInstance().regist(this);
		}

		private void release() {

			SessionManager.getInstance().release(this, registryIndex);
		}

		public String toString() {

			return new StringBuffer().append(getName()).append("-MapMonitor").toString();
		}

	}

	/**
	 * How long MapMonitor waits after a key is queued before dropping that channel's partial data:
	 * 1000 × 3 = 3000 ms.
	 */
	private final static long S3Second = 1000L * 3L;

}
