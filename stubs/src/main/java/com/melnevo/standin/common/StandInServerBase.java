// Shared part of the stand-ins of Azure DevOps, Gerrit, Artifactory, Jira and RTC in this module: an
// HTTP server on the loopback address answering from a data folder, started from the command line or
// by a test.
package com.melnevo.standin.common;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Base class of the stand-in servers: the data folder and the server, started and stopped. */
public abstract class StandInServerBase {

	/** The folder with the data. */
	protected final File folder;

	/** The HTTP server. */
	private final HttpServer server;

	/** Creates a server on the loopback address (port 0 for a free one); {@link #start()} starts it. */
	protected StandInServerBase(File folder, int port) throws IOException {
		this.folder = folder;
		this.server = StandInExchanges.createServer(port, this::handle);
	}

	/** Handles one request. */
	protected abstract void handle(HttpExchange exchange) throws IOException;

	/** Returns the URL that clients are given. */
	public abstract URI getUri();

	/** Returns the base URL of the server (<code>http://127.0.0.1:port</code>). */
	protected String getServerUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts the server. */
	public void start() {
		server.start();
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	/** Creates a stand-in for a folder and port. */
	@FunctionalInterface
	protected interface Factory {

		/** Creates the stand-in. */
		StandInServerBase create(File folder, int port) throws IOException;
	}

	/** Starts the stand-in made by the factory from the arguments <code>&lt;folder&gt; &lt;port&gt;</code>. */
	protected static void run(String[] args, String name, Factory factory) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: " + name + " <folder> <port>");
			System.exit(2);
		}
		StandInServerBase server = factory.create(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println(name + " serving " + args[0] + " at " + server.getUri());
	}
}
