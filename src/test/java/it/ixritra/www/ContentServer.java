/*
 * Makes sure a local HTTP content server on port 8080 answers before tests run, launching the
 * Python script only if nothing is listening.
 */
package it.ixritra.www;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the content server stand-in (stubs/server) when nothing answers on its port. What it
 * started stops when the JVM ends, however it ends: the server reads its standard input, a pipe
 * from this JVM, until it closes.
 */
public final class ContentServer {

	/** Held while the JVM runs: a collected Process would close the pipe and stop the server. */
	private static Process started;

	/**
	 * Synchronized so that two callers cannot both launch a server.
	 */
	public static synchronized void ensureStarted() throws Exception {
		if (answers()) return;
		// The script path is relative, so the process runs in the JVM's working directory. Its
		// output goes to the test console.
		started = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "8080", "--until-stdin-closes")
				.directory(new File(System.getProperty("user.dir"))).redirectOutput(ProcessBuilder.Redirect.INHERIT)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Polls up to 100 times at 100 ms each, about 10 seconds, before giving up.
		for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
		if (!answers()) throw new IllegalStateException("content server did not start");
	}

	private static boolean answers() {
		try (Socket s = new Socket()) {
			// A plain TCP connect with a 300 ms timeout; any exception means nothing answers.
			s.connect(new InetSocketAddress("127.0.0.1", 8080), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
