/*
 * Test helpers shared by the other tests: port() runs the site server once per JVM as a
 * single-file Java program and caches its port, components() walks a Swing component tree, and
 * delete() removes a folder tree.
 */
package org.sysazo.magdown;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the web-site stand-in, stubs/site/SiteStub.java, once for all tests, and cleans the
 * folders the program writes below the tests' working directory.
 */
public class Sites {
	public static final String HOST = "127.0.0.1";
	/**
	 * 0 means the server has not been started yet.
	 */
	private static int port;

	/**
	 * synchronized so that two first calls at the same time start only one process.
	 */
	public static synchronized int port() throws IOException {
		if (port == 0) {
			File base = new File(System.getProperty("project.basedir", "."));
			File site = new File(base, "stubs/site");
			// Port argument 0 lets the server choose a free port. Its stderr is passed through to
			// the test output.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Dsite.root=" + site.getAbsolutePath(), new File(site, "SiteStub.java").getAbsolutePath(), "0")
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Kills the server when the test JVM exits, because nothing else stops it.
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			// Blocks until the server prints its first line, "listening on N". The N is the port
			// it chose.
			String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			if (line == null || !line.startsWith("listening on ")) {
				throw new IOException("the site stand-in did not start: " + line);
			}
			port = Integer.parseInt(line.substring("listening on ".length()).trim());
		}
		return port;
	}

	/** The components of the given type below c, in the order they were added. */
	public static <T> List<T> components(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			// The search is depth-first: a matching container comes before anything found inside
			// it, which keeps the order the components were added in.
			if (child instanceof Container) {
				found.addAll(components((Container) child, type));
			}
		}
		return found;
	}

	public static void delete(File dir) throws IOException {
		if (dir.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
				// Reverse order puts each path after everything below it, so each folder is
				// already empty when its turn to be deleted comes. Failed deletes are ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
