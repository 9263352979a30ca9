package com.fendanex.agent.was;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A temporary install beside the shipped files: ROOT/WASAgent holds a copy of the agent's conf/,
 * ROOT/MAgent the master stand-in's conf/, each on its own free loopback port. Starts the
 * project's programs in child JVMs (one OMP identification key per JVM).
 */
public class AgentHome {
	public final File root;
	public final File home;
	public final File master;
	public final int managerPort;
	public final int masterPort;
	private final List<Process> processes = new ArrayList<>();

	public AgentHome() throws IOException {
		this("agenthome");
	}

	/** The temporary folder's name starts with prefix. */
	public AgentHome(String prefix) throws IOException {
		root = Files.createTempDirectory(prefix).toFile();
		home = new File(root, "WASAgent");
		master = new File(root, "MAgent");
		copy(new File("conf"), new File(home, "conf"));
		copy(new File("../stubs/MAgent/conf"), new File(master, "conf"));
		managerPort = freePort();
		masterPort = freePort();
		set(new File(home, "conf/config.properties"), "AGENT_MANAGER_PORT", String.valueOf(managerPort));
		set(new File(master, "conf/MAgent.conf"), "MASTER_AGENT_LISTEN_PORT", String.valueOf(masterPort));
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		for (File f : from.listFiles()) {
			Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		}
	}

	/** Rewrites the line KEY=... of a conf file. */
	public static void set(File file, String key, String value) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			lines.add(line.startsWith(key + "=") ? key + "=" + value : line);
		}
		Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
	}

	/** Runs a main class in dir with conf first on the classpath, output to dir/name.out. */
	public Process start(String name, File dir, File conf, String main, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-cp",
				conf + File.pathSeparator + System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		return launch(name, dir, cmd);
	}

	/**
	 * A JVM with remote JMX on a loopback port, started as the README shows; it runs LogManager's
	 * main, which only sleeps where there is no logs/. Returns once the port answers.
	 */
	public Process startJmxHost(String name, int port) throws Exception {
		File dir = new File(root, name);
		Process p = launch(name, dir, Arrays.asList(java(), "-Dcom.sun.management.jmxremote.port=" + port,
				"-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
				"-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false",
				"-cp", System.getProperty("java.class.path"), "com.fendanex.agent.was.log.LogManager"));
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return p;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("no JMX on " + port);
	}

	private Process launch(String name, File dir, List<String> cmd) throws IOException {
		dir.mkdirs();
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, name + ".out")).start();
		processes.add(p);
		return p;
	}

	public Process startAgent() throws IOException {
		return start("Agent", home, new File(home, "conf"), "com.fendanex.agent.was.core.Agent");
	}

	/** The master agent stand-in, a source file that Java 11+ runs as it is. */
	public Process startMaster() throws IOException {
		return start("MasterAgent", master, new File(master, "conf"), new File("../stubs/MasterAgent.java").getAbsolutePath(),
				master.getAbsolutePath());
	}

	public String output(File dir, String name) throws IOException {
		File f = new File(dir, name + ".out");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Waits until the output file holds text, false after seconds. */
	public boolean waitFor(File dir, String name, String text, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			if (output(dir, name).contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	public void stopAll() throws InterruptedException {
		for (Process p : processes) {
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}
}
