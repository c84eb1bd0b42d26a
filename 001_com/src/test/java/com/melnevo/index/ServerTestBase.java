package com.melnevo.index;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Base of tests on one server, started for all tests of the class with its storage in {@link #tempDir}. */
public abstract class ServerTestBase {

	/** Holds the server's storage ({@code storage}) and the files of the tests. */
	@TempDir
	protected static File tempDir;

	/** The server. */
	protected static MelnevoServer server;

	/** Starts the server. */
	@BeforeAll
	static void startServer() throws Exception {
		// The static temporary directory already exists when @BeforeAll runs, so the storage can
		// live below it for every test of the class.
		server = new MelnevoServer(new File(tempDir, "storage"));
		server.start();
	}

	/** Stops the server. */
	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	/** Writes the file of the name and content and returns whether the server's file loader loaded it. */
	protected static boolean load(String fileName, String content) throws Exception {
		File file = new File(tempDir, fileName);
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
		// An empty result means the loader did not take the file, so callers can assert on it.
		return server.loadFile(file).isPresent();
	}
}
