package com.fendanex.agent.was;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class InstallTest {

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
		File jar = jar(new File(dir, "agent.jar"), "com/fendanex/X.class", "org/apache/Y.class", "JDTool.txt",
				"TestData.txt", "conf/", "conf/config.properties", "bin/archinfo.sh", "lib/wasagent.jar");
		File home = new File(dir, "WASAgent");

		assertEquals(true, Install.unZip(home.getPath(), jar.getPath()));

		List<String> files = new ArrayList<>();
		list(home, "", files);
		Collections.sort(files);
		List<String> expected = new ArrayList<>();
		Collections.addAll(expected, "bin/archinfo.sh", "conf/config.properties", "lib/wasagent.jar");
		assertEquals(expected, files);
		assertEquals("conf/config.properties",
				new String(Files.readAllBytes(new File(home, "conf/config.properties").toPath())));
	}
}
