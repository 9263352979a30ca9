/*
 * Tests Install in two ways: unZip is called directly on a small jar whose entries are checked
 * against the files written, and Install's main runs in a child JVM from a jar kept in a folder
 * apart from the setup folder. The second test feeds stub start and stop scripts and checks that
 * the success line is printed and setenv.sh is created.
 */
package com.fendanex.agent.was;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class InstallTest {

	/**
	 * Each entry's content is its own name as bytes, so a test can check that a written file came
	 * from the right entry.
	 */
	static File jar(File file, String... entries) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes());
				out.closeEntry();
			}
		}
		return file;
	}

	/**
	 * Adds each file's path relative to the starting folder, such as "conf/config.properties";
	 * folders only add their path prefix and are never listed themselves.
	 */
	private static void list(File dir, String path, List<String> into) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				list(f, path + f.getName() + "/", into);
			} else {
				into.add(path + f.getName());
			}
		}
	}

	@Test
	public void unZipWritesAllButClassesAndTestEntriesUnderThePrefix() throws Exception {
		File dir = Files.createTempDirectory("install").toFile();
		// Going by the expected list below, the two .class entries, JDTool.txt and TestData.txt
		// are left out, and the directory entry conf/ gives no file of its own.
		File jar = jar(new File(dir, "agent.jar"), "com/fendanex/X.class", "org/apache/Y.class", "JDTool.txt",
				"TestData.txt", "conf/", "conf/config.properties", "bin/archinfo.sh", "lib/wasagent.jar");
		File home = new File(dir, "WASAgent");

		// unZip answers true when it succeeds.
		assertEquals(true, Install.unZip(home.getPath(), jar.getPath()));

		List<String> files = new ArrayList<>();
		list(home, "", files);
		Collections.sort(files);
		List<String> expected = new ArrayList<>();
		Collections.addAll(expected, "bin/archinfo.sh", "conf/config.properties", "lib/wasagent.jar");
		assertEquals(expected, files);
		// The file holds its entry's name, which shows the bytes were copied from
		// conf/config.properties and from no other entry.
		assertEquals("conf/config.properties",
				new String(Files.readAllBytes(new File(home, "conf/config.properties").toPath())));
	}

	@Test
	public void installRunsFromAJarInAnotherFolder() throws Exception {
		File dir = Files.createTempDirectory("install").toFile();
		// The stop and start scripts only hold a shebang line; they exist so that Install finds
		// them and can run them.
		File setup = new File(dir, "setup");
		setup.mkdirs();
		for (String script : new String[] { "agentstop.sh", "agentstart.sh" }) {
			File f = new File(setup, script);
			Files.write(f.toPath(), "#!/bin/sh\n".getBytes());
			f.setExecutable(true);
		}
		File jar = new File(dir, "jar/install.jar");
		jar.getParentFile().mkdirs();
		String install = "com/fendanex/agent/was/Install.class";
		// The jar carries Install.class and bin/update_magent_conf.sh together, so Install can
		// read that script from the jar it runs from.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry(install));
			out.write(Files.readAllBytes(new File("target/classes/" + install).toPath()));
			out.putNextEntry(new ZipEntry("bin/update_magent_conf.sh"));
			out.write(Files.readAllBytes(new File("bin/update_magent_conf.sh").toPath()));
			out.closeEntry();
		}

		// The jar comes first on the classpath, so its Install class is loaded ahead of the one in
		// target/classes; -Dsetup_dir points Install at the stub folder.
		Process p = new ProcessBuilder(AgentHome.java(), "-Dsetup_dir=" + setup, "-cp",
				jar + File.pathSeparator + System.getProperty("java.class.path"), "com.fendanex.agent.was.Install")
				.directory(dir).redirectErrorStream(true).start();
		// Sends one empty line to standard input and then closes it, so a read of input gets an
		// answer instead of blocking.
		try (OutputStream in = p.getOutputStream()) {
			in.write('\n');
		}
		// All output is read before waitFor, so a full pipe cannot stall the child while the test
		// waits.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertTrue(out, out.contains("Install Success!!!"));
		// setenv.sh lands under setup/WASAgent/bin.
		assertTrue(new File(setup, "WASAgent/bin/setenv.sh").isFile());
	}
}
