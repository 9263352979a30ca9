/*
 * Holds one process-wide set of TCP and session tuning values for the OMP transport, reached
 * through getInstance(). Each setter writes an info line only when the new value differs from the
 * stored one, then stores it. The timing setters raise a value below their floor to that floor and
 * log a warning. The writer-count, queue-size and closed-time setters throw
 * IllegalArgumentException for values outside their range. The cipher flag is not kept here but
 * read from and written to the codec Properties singleton.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.codec.Properties;

import org.apache.log4j.Logger;

public class OMPProperties {
	/**
	 * Starts at -1, and the setter stores any value exactly as given, with no range check and no
	 * logging.
	 */
	private int socketReceiveBufferSize = -1;
	public void setSocketReceiveBufferSize(int size) {
		socketReceiveBufferSize = size;
	}
	public int getSocketReceiveBufferSize() {
		return socketReceiveBufferSize;
	}
	
	private static OMPProperties instance = null;
	
	/**
	 * The instance is created lazily under the class lock, so concurrent first calls still share
	 * one instance; the getters and setters themselves take no lock.
	 */
	public static final OMPProperties getInstance() {
		synchronized(OMPProperties.class) {
			if(null == instance) {
				instance = new OMPProperties();
			}
			return instance;
		}
	}
	
	/**
	 * Private so that getInstance() is the only way to reach the settings.
	 */
	private OMPProperties() {
	}
	
	private Logger logger = Logger.getLogger(OMPProperties.class);

	/**
	 * Times in this class are milliseconds: 15000 for attestation here, a 60000 check period, a
	 * 10000 check wait and, further down, a 600000 (ten minute) closed time.
	 */
	private int attestWaitTime = 15 * 1000;
	private boolean reuseAddress = true;
	private boolean keepAlive = true;
	private boolean oobInline = false;
	private int connectMode = 3;
	private boolean trafficManagement = true;
	private boolean checkedSession = true;
	private int checkedPeriodTime = 1 * 60 * 1000;
	private int checkedWaitTime = 10 * 1000;
	private int checkedRetry = 1;
	private boolean soLinger = false;

	private int writerCountMax = 64;
	
	private int maxChannelQueueSize = 512;
	
	private int maxChannelClosedTime = 10 * 60 * 1000;
	
	public void setAttestWaitTime(int time)
			throws IllegalArgumentException {
		// A value under 5000 is not rejected: the exception is created only to be logged as a
		// warning, and 5000 is stored instead, so 2000 becomes 5000.
		if(5000 > time) {
			IllegalArgumentException ie = new IllegalArgumentException("AttestWaitTime(ms) is over then 5000");
			logger.warn(ie);
			time = 5000;
		}
		if(attestWaitTime != time) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting attestWaitTime(ms) is ").append(attestWaitTime).append(" -> ").append(time).toString());
			}
		}
		this.attestWaitTime = time;
	}

	public int getAttestWaitTime() {
		return attestWaitTime;
	}
	
	public boolean getReuseAddress() {
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress) {
		if(this.reuseAddress != reuseAddress) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting reuseAddress is ").append(this.reuseAddress).append(" -> ").append(reuseAddress).toString());
			}
		}
		this.reuseAddress = reuseAddress;
	}

	public boolean getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keep_alive) {
		if(this.keepAlive != keep_alive) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting keepAlive is ").append(keepAlive).append(" -> ").append(keep_alive).toString());
			}
		}
		this.keepAlive = keep_alive;
	}

	public boolean getOOBInline() {
		return oobInline;
	}

	public void setOOBInline(boolean oob_inline) {
		if(this.oobInline != oob_inline) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting oobInline is ").append(oobInline).append(" -> ").append(oob_inline).toString());
			}
		}
		this.oobInline = oob_inline;
	}

	public int getConnectMode() {
		return connectMode;
	}

	/**
	 * Example: setConnectMode(6) stores 2 and setConnectMode(-1) stores 3; the info line shows the
	 * argument before masking.
	 */
	public void setConnectMode(int mode) {
		// only the lower two bits are kept as the connect mode
		if(this.connectMode != (3 & mode)) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting connectMode is ").append(connectMode).append(" -> ").append(mode).toString());
			}
		}
		this.connectMode = ((3 & mode));
	}

	public boolean isCheckedSession() {
		return checkedSession;
	}

	public void setCheckedSession(boolean checked) {
		if(this.checkedSession != checked) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting checkedSession is ").append(checkedSession).append(" -> ").append(checked).toString());
			}
		}
		this.checkedSession = checked;
	}

	public int getCheckedPeriodTime() {
		return checkedPeriodTime;
	}

	public void setCheckedPeriodTime(int time) { 
		// Same floor pattern as the attest wait: anything under 10000, including zero or a
		// negative value, is stored as 10000.
		if(10000 > time) {
			IllegalArgumentException ie = new IllegalArgumentException("checkedPeriodTime is over then 10000");
			logger.warn(ie);
			time = 10000;
		}		
		if(checkedPeriodTime != time) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting checkedPeriodTime(ms) is ").append(checkedPeriodTime).append(" -> ").append(time).toString());
			}
		}
		this.checkedPeriodTime = time;
	}

	public int getCheckedWaitTime() {
		return checkedWaitTime;
	}

	public void setCheckedWaitTime(int time) {
		// Raised to 3000 when smaller, so 1000 stores 3000.
		if(3000 > time) {
			IllegalArgumentException ie = new IllegalArgumentException("CheckedWaitTime is over then 3000");
			logger.warn(ie);
			time = 3000;
		}
		if(checkedWaitTime != time) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting checkedWaitTime(ms) is ").append(checkedWaitTime).append(" -> ").append(time).toString());
			}
		}
		this.checkedWaitTime = time;
	}

	public int getCheckedRetry() {
		return checkedRetry;
	}

	/**
	 * Any int is accepted here, including zero or a negative retry count.
	 */
	public void setCheckedRetry(int retry) {
		if(checkedRetry != retry) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting checkedRetry is ").append(checkedRetry).append(" -> ").append(retry).toString());
			}
		}
		this.checkedRetry = retry;
	}

	public boolean getTrafficManagement() {
		return trafficManagement;
	}

	public void setTrafficManagement(boolean traffic) {
		if(trafficManagement != traffic) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting trafficManagement is ").append(trafficManagement).append(" -> ").append(traffic).toString());
			}
		}
		this.trafficManagement = traffic;
	}
	
	/**
	 * Delegates to the codec Properties singleton, so this class and that one report the same
	 * cipher flag.
	 */
	public boolean isCipher() {
		return Properties.getInstance().isCipher();
	}

	public void setCipher(boolean isCipher) {
		Properties.getInstance().setCipher(isCipher);
	}
	
	public boolean getSoLinger() {
		return soLinger;
	}
	
	public void setSoLinger(boolean b) {
		if(soLinger != b) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting soLinger is ").append(soLinger).append(" -> ").append(b).toString());
			}
		}
		this.soLinger = b;
	}
	
	public int getWriterCountMax() {
		return writerCountMax;
	}
	
	public void setWriterCountMax(int count) {
		if(writerCountMax != count) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting writerCountMax is ").append(writerCountMax).append(" -> ").append(count).toString());
			}
		}
		// The accepted range is 1 to 256 inclusive, and a value outside it throws and leaves the
		// old count in place. The info line above is written before this check, so it also appears
		// for a value that is then rejected.
		if(0 >= count) throw new IllegalArgumentException(new StringBuffer("over then zero(0) --count=").append(count).toString());
		if(256 < count) {
			throw new IllegalArgumentException(new StringBuffer("less then 256 --count=").append(count).toString());
		}
		this.writerCountMax = count;
	}
	
	public int getMaxChannelQueueSize() {
		return maxChannelQueueSize;
	}
	
	public void setMaxChannelQueueSize(int size) {
		if(maxChannelQueueSize != size) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting maxChannelQueueSize is ").append(maxChannelQueueSize).append(" -> ").append(size).toString());
			}
		}
		if(0 >= size) throw new IllegalArgumentException(new StringBuffer("over then zero(0) --size=").append(size).toString());
		// Accepts 1 to 2048 inclusive, so 0 or 2049 throws and keeps the previous size.
		if(2048 < size) {
			throw new IllegalArgumentException(new StringBuffer("less then 2048 --size=").append(size).toString());
		}
		this.maxChannelQueueSize = size;
	}
	
	public int getMaxChannelClosedTime() {
		return maxChannelClosedTime;
	}
	
	public void setMaxChannelClosedTime(int time) {
		if(maxChannelClosedTime != time) {
			if(logger.isInfoEnabled()) {
				logger.info(new StringBuffer("setting maxChannelClosedTime is ").append(maxChannelClosedTime).append(" -> ").append(time).toString());
			}
		}
		if(0 >= time) throw new IllegalArgumentException(new StringBuffer("over then zero(0) --time=").append(time).toString());
		// Accepts 1 to 1800000 ms (thirty minutes) inclusive.
		if(1800000 < time) {
			throw new IllegalArgumentException(new StringBuffer("less then 1800000 --time=").append(time).toString());
		}
		this.maxChannelClosedTime = time;
	}	

	/**
	 * Calling getInstance() is enough to build the pool; the returned instance is discarded.
	 */
	public void initializationDirectByteBufferPool() {
		DirectByteBufferPool.getInstance();
	}	
}
