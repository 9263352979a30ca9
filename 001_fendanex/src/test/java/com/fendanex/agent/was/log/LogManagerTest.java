/*
 * Checks LogManager's log backup: once the dated wasagent logs reach Config.LOG_FILE_COUNT, the
 * dated logs are zipped into today's archive, then deleted, and old archives are pruned. A second
 * test runs LogManager as a child JVM with too few logs and checks that nothing is touched.
 */
package com.fendanex.agent.was.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendanex.agent.was.AgentHome;
import com.fendanex.agent.was.core.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

public class LogManagerTest {

	/**
	 * Makes a fresh home/logs folder holding the named files, each containing its own name.
	 */
	private static File logs(String... names) throws Exception {
		File home = Files.createTempDirectory("wahome").toFile();
		File logs = new File(home, "logs");
		logs.mkdirs();
		for (String name : names) {
			Files.write(new File(logs, name).toPath(), name.getBytes());
		}
		return logs;
	}

	@Test
	public void backupZipsOldLogsOnceConfigsCountIsReached() throws Exception {
		// The current log, three dated wasagent logs, one dated probe log and two older archives.
		File logs = logs("wasagent.log", "wasagent.log.2026-12-01", "wasagent.log.2026-12-02",
				"wasagent.log.2026-12-03", "probe.log.2026-12-03", "wasagent_20261101.zip", "wasagent_20261102.zip");
		Config.WAS_AGENT_HOME_PATH = logs.getParent();
		Config.LOG_FILE_COUNT = 3;
		Config.BACKUP_FILE_COUNT = 3;
		// Today's archive is named wasagent_ followed by the date in Config.DATE_YYYYMMDD form.
		File zip = new File(logs, "wasagent_" + Config.DATE_YYYYMMDD.format(new Date()) + ".zip");

		LogManager.getInstance().start();
		// The probe log vanishing marks the end of the backup run; the wait is at most 100 × 100
		// ms = 10 s.
		for (int i = 0; i < 100 && new File(logs, "probe.log.2026-12-03").exists(); i++) {
			Thread.sleep(100);
		}

		List<String> left = new ArrayList<>();
		Collections.addAll(left, logs.list());
		Collections.sort(left);
		List<String> expected = new ArrayList<>();
		// The current log stays, the older archive wasagent_20261101.zip is removed,
		// wasagent_20261102.zip stays, and today's archive is added.
		Collections.addAll(expected, "wasagent.log", "wasagent_20261102.zip", zip.getName());
		Collections.sort(expected);
		assertEquals(expected, left);
		try (ZipFile z = new ZipFile(zip)) {
			// 4 entries: the three dated wasagent logs plus the probe log.
			assertEquals(4, z.size());
			assertTrue(z.getEntry("probe.log.2026-12-03") != null);
		}
	}

	@Test
	public void mainKeepsFewerLogsThanTheCount() throws Exception {
		File logs = logs("wasagent.log.2026-12-01", "wasagent.log.2026-12-02");
		AgentHome home = new AgentHome();
		// The logs folder is passed as the conf argument, so it comes first on the child's
		// classpath, and the child's working folder is the home above it.
		home.start("LogManager", logs.getParentFile(), logs, "com.fendanex.agent.was.log.LogManager");
		// Gives the child 3 s to act before it is killed.
		Thread.sleep(3000);
		home.stopAll();
		assertTrue(new File(logs, "wasagent.log.2026-12-01").exists());
		// With only two dated logs there must be neither a deletion nor an archive.
		assertFalse(new File(logs, "wasagent_" + Config.DATE_YYYYMMDD.format(new Date()) + ".zip").exists());
	}
}
