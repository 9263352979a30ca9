/*
 * Backs up the agent's log directory on a daily background loop. Each pass checks that a period
 * has passed since the last successful backup and that enough agent log files exist. It then
 * collects every file whose name contains ".log." and zips them into one dated archive in the same
 * directory. Only after the zip is fully written does it delete those log files and the oldest
 * backup zip. The loop keeps only the time of the last success, so a failed pass is retried on the
 * next wake-up.
 */
package com.fendanex.agent.was.log;

import com.fendanex.agent.was.core.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class LogManager extends Thread {

	/**
	 * Every path below is this directory joined to a bare file name with "/". Logs are read from
	 * here and backup zips are written here too.
	 */
	public static final String AGENT_LOG_DIR = Config.WAS_AGENT_HOME_PATH
			+ "/logs";

	public static final String AGENT_LOG_FILE_PREFIX = "wasagent.log.";

	public static final String AGENT_ZIP_FILE_PREFIX = "wasagent_";

	/**
	 * Only names containing this substring count toward the trigger in run. TARGET_LOG_FILE_TEXT
	 * picks what gets zipped, so the zipped set can be wider than the counted set.
	 */
	public static final String AGENT_LOG_FILE_TEXT = "agent.log.";

	public static final String TARGET_LOG_FILE_TEXT = ".log.";
	
	public static final String AGENT_ZIP_FILE_POSTFIX = ".zip";

	/**
	 * 86,400,000 ms, one day, which still fits in an int. It serves both as the sleep between
	 * passes and as the minimum gap checked in isBackupTime.
	 */
	public static final int BACKUP_PERIOD_TIME = 24 * 60 * 60 * 1000;

	public static final int LOG_FILE_COUNT = 7;

	public static final int BACKUP_FILE_COUNT = 3; // Backup 파일 기본 수치

	private static final Logger logger = Logger.getLogger(LogManager.class);

	/**
	 * The instance is built once, when getInstance first touches this holder class.
	 */
	private static class SingletonHolder {
		static final LogManager SINGLETON = new LogManager();
	}

	public static LogManager getInstance() {
		return SingletonHolder.SINGLETON;
	}

	private LogManager() {
	}

	/**
	 * Never returns and swallows interrupts. lastCheckedTime starts at 0, so the first pass is due
	 * at once, and it only advances after a successful backup.
	 */
	public void run() {
		ArrayList list = null;
		long lastCheckedTime = 0;
		while (true) {
			// The threshold comes from Config.LOG_FILE_COUNT. With fewer matching files the loop
			// simply sleeps another period.
			if (isBackupTime(lastCheckedTime) && getAgentLogFileCount() >= Config.LOG_FILE_COUNT) {
				list = getLogFiles();
				
				if (list != null && list.size() > 0) {
					if(executeBackup(list)){
						lastCheckedTime = System.currentTimeMillis();
						if (logger.isInfoEnabled()) {
							logger.info("log file backup is completed successfully.");
						}
					}
				}
			}

			try {
				Thread.sleep(BACKUP_PERIOD_TIME);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Deletion runs only when the zip succeeded, so a failed archive leaves every original log in
	 * place.
	 */
	public boolean executeBackup(ArrayList list) {
		boolean success = makeZipFile(list);
		if (success) {
			removeLogFile(list);
			removeBackupFile();
		}

		return success;
	}

	/**
	 * Zero means no backup has succeeded yet. Otherwise the pass is due once at least
	 * BACKUP_PERIOD_TIME ms have passed, so a 23-hour gap returns false.
	 */
	private boolean isBackupTime(long lastCheckedTime) {
		if (lastCheckedTime == 0) {
			return true;
		}

		long currentTime = System.currentTimeMillis();
		if (currentTime - lastCheckedTime >= BACKUP_PERIOD_TIME) {
			return true;
		}

		return false;
	}

	/**
	 * Returns 0 when the directory is missing, which keeps run from backing up. Matching is a
	 * substring test anywhere in the name.
	 */
	private int getAgentLogFileCount() {
		File logDir = new File(AGENT_LOG_DIR);
		if (!logDir.exists()) {
			logger.error("backup process is stopped because WASAgent Log Directory is not found.");
			return 0;
		}

		int count = 0;
		int length = 0;
		String logFileName = "";
		String[] list = null;

		list = logDir.list();
		length = (list != null) ? list.length : 0;
		for (int i = 0; i < length; i++) {
			logFileName = list[i];
			if (logFileName.indexOf(AGENT_LOG_FILE_TEXT) != -1) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns bare file names, not paths. It returns null if the directory is missing and an empty
	 * list if nothing matches.
	 */
	private ArrayList getLogFiles() {
		File logDir = new File(AGENT_LOG_DIR);
		if (!logDir.exists()) {
			logger.error("backup process is stopped because WASAgent Log Directory is not found.");
			return null;
		}

		ArrayList logFiles = new ArrayList();
		String logFileName = "";
		int length = 0;

		String[] list = logDir.list();
		length = (list != null) ? list.length : 0;
		for (int i = 0; i < length; i++) {
			logFileName = list[i];
			if (logFileName.indexOf(TARGET_LOG_FILE_TEXT) != -1) {
				logFiles.add(logFileName);
			}
		}

		return logFiles;
	}

	private boolean makeZipFile(ArrayList list) {
		ZipEntry entry = null;
		FileInputStream inStream = null;
		ZipOutputStream zipStream = null;
		int readLength = 0;
		byte buffer[] = new byte[1024];
		boolean success = false;
		String logFileName = "";
		// The archive is named "wasagent_" plus the formatted date plus ".zip". A second run on
		// the same date opens the same path, and FileOutputStream truncates it. The name holds no
		// ".log.", so zips are never swept into later backups.
		String backupFileName = Config.DATE_YYYYMMDD.format(new Date());

		backupFileName = AGENT_ZIP_FILE_PREFIX + backupFileName + AGENT_ZIP_FILE_POSTFIX;
		try {
			zipStream = new ZipOutputStream(new FileOutputStream(AGENT_LOG_DIR + "/" + backupFileName));

			logFileName = "";
			buffer = new byte[1024];
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				logFileName = (String) iter.next();

				// Each entry is the bare file name, so the archive is flat.
				entry = new ZipEntry(logFileName);
				zipStream.putNextEntry(entry);

				inStream = new FileInputStream(AGENT_LOG_DIR + "/" +logFileName);
				while ((readLength = inStream.read(buffer)) != -1) {
					zipStream.write(buffer, 0, readLength);
				}

				inStream.close();
				// Cleared so the finally block only closes a stream left open by a failure during
				// copying.
				inStream = null;

				if (logger.isDebugEnabled()) {
					logger.debug("backuped file name : " + logFileName);
				}
			}

			if (logger.isInfoEnabled()) {
				logger.info("backup file name : " + backupFileName);
			}

			// Writes the zip's trailer now, so a failure there is not taken as success.
			zipStream.finish();
			success = true;
		} catch (Exception ex) {
			success = false;
			String message = "WASAgent Log파일 backup중 error가 발생했습니다.";
			logger.error(message, ex);
		} finally {
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (Exception ignore) {
				}
			}

			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception ignore) {
				}
			}
		}

		return success;
	}

	/**
	 * The boolean from File.delete is not checked. The catch only sees exceptions that delete
	 * actually throws, such as SecurityException.
	 */
	public void removeLogFile(ArrayList list) {
		String filename = "";

		File file = null;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			filename = (String) iter.next();

			file = new File(AGENT_LOG_DIR + "/" + filename);

			try {
				file.delete();
			} catch (Exception ex) {
				String message = "A error is happened for deleting log file : "+ filename;
				logger.error(message, ex);
			}
		}
	}

	/**
	 * Deletes at most one zip per call: the one whose name sorts first among "wasagent_*.zip"
	 * files.
	 */
	public void removeBackupFile() {
		File logDir = new File(AGENT_LOG_DIR);
		if (!logDir.exists()) {
			logger.error("backup process is stopped because WASAgent Log Directory is not found.");
			return;
		}

		String filename = "";
		int length = 0;
		String[] list = null;

		list = logDir.list();
		length = (list != null) ? list.length : 0;

		if (length == 0) {
			return;
		}

		ArrayList backupFiles = new ArrayList();
		for (int i = 0; i < length; i++) {
			filename = list[i];
			if (filename.startsWith(AGENT_ZIP_FILE_PREFIX) && filename.endsWith(AGENT_ZIP_FILE_POSTFIX)) {
				backupFiles.add(filename);
			}
		}

		// This runs after the new zip is written, so that zip is counted. With a threshold of 3
		// and exactly 3 zips, one is removed and 2 remain. With 2 zips, nothing is removed.
		if (backupFiles.size() < Config.BACKUP_FILE_COUNT) {
			return;
		}

		// Natural string order. When the date in the names is year-first, the first name is the
		// oldest archive.
		Collections.sort(backupFiles);
		
		filename = (String) backupFiles.get(0);
		if (filename == null) {
			return;
		}

		File file = new File(AGENT_LOG_DIR + "/" + filename);

		try {
			file.delete();
		} catch (Exception ex) {
			String message = "A error is happened for deleting backup file : " + filename;
			logger.error(message, ex);
		}
	}

	/**
	 * 테스트 코드
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		LogManager manager = new LogManager();
		// Calls run directly, so the loop runs in the main thread and never returns.
		manager.run();
	}
}
