/*
 * Runs Config.init once for the class, then checks the values it loaded and that a later change to
 * the log4j keys of the watched properties file reaches log4j without a restart.
 */
package com.fendanex.agent.was.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/** Config.init reads the shipped conf/ (first on the test classpath) and ../stubs/MAgent. */
public class ConfigTest {

	@BeforeClass
	public static void init() {
		Config.init();
	}

	@Test
	public void initFillsConfigFromTheShippedFiles() throws Exception {
		assertTrue(new File(Config.DATA_PATH).isDirectory());
		// 5 is the agent id in the shipped config.properties.
		assertEquals(5, Config.AGENT_ID);
		assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
		assertNotNull(Config.RW_PROP);
	}

	@Test
	public void configMonitorAppliesChangedLog4jKeys() throws Exception {
		File copy = File.createTempFile("config", ".properties");
		Files.copy(new File("conf/config.properties").toPath(), copy.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Config is pointed at a temporary copy, so the shipped file is never changed.
		Config.propertyFile = copy.getPath();
		// Leaves time between the copy and the append, so the appended write carries a later
		// modification time than the copy.
		Thread.sleep(100);
		try (FileWriter out = new FileWriter(copy, true)) {
			out.write("log4j.logger.configtest=ERROR\n");
		}
		Logger logger = Logger.getLogger("configtest");
		// Polls for up to 200 × 100 ms = 20 s, which spans several ConfigMonitor sleeps of
		// Config.LOG_PROPERTY_WATCH_DELAY.
		for (int i = 0; i < 200 && logger.getLevel() != Level.ERROR; i++) {
			Thread.sleep(100);
		}
		assertEquals(Level.ERROR, logger.getLevel());
	}
}
