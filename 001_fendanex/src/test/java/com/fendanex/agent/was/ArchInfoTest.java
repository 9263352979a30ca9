/*
 * Checks that ArchInfo.getArchInfo answers 32 when the install home has no bin/archinfo.sh, and
 * the running JVM's own data model once the shipped script is copied in and made executable.
 */
package com.fendanex.agent.was;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class ArchInfoTest {

	@Test
	public void getArchInfoRunsTheShippedScriptOrFallsBackTo32() throws Exception {
		// The folder name holds a space, so the home path passed to getArchInfo must survive
		// spaces.
		File home = Files.createTempDirectory("wa home").toFile();
		new File(home, "lib").mkdirs();
		String entry = "com/fendanex/agent/was/ArchInfo.class";
		// lib/agent.jar holds only the compiled ArchInfo class, read from target/classes.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(home, "lib/agent.jar")))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(Files.readAllBytes(new File("target/classes/" + entry).toPath()));
			out.closeEntry();
		}
		String javaHome = System.getProperty("java.home");

		// No bin/ exists yet, so this call takes the fallback value.
		assertEquals(32, ArchInfo.getArchInfo(home.getPath(), javaHome));

		new File(home, "bin").mkdirs();
		File script = new File(home, "bin/archinfo.sh");
		Files.copy(new File("bin/archinfo.sh").toPath(), script.toPath());
		script.setExecutable(true);
		// sun.arch.data.model is this JVM's bit width, such as 64, and javaHome points at this
		// same JVM, so the script must report the same number.
		assertEquals(Integer.parseInt(System.getProperty("sun.arch.data.model")),
				ArchInfo.getArchInfo(home.getPath(), javaHome));
	}
}
