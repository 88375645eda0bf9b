package it.ixritra.www;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the content server stand-in (stubs/server) when nothing answers on its port, and stops
 * what it started when the JVM ends.
 */
public final class ContentServer {

	private static Process started;

	public static synchronized void ensureStarted() throws Exception {
		if (answers()) return;
		started = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "8080")
				.directory(new File(System.getProperty("user.dir"))).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> started.destroy()));
		for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
		if (!answers()) throw new IllegalStateException("content server did not start");
	}

	private static boolean answers() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 8080), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
