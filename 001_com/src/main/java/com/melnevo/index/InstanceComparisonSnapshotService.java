package com.melnevo.index;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;

import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers, on the loopback address, the service calls another instance makes to compare itself
 * with this one (see
 * {@link com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationTrigger}):
 * {@code GET api/instance-comparison/snapshots/ids}, {@code .../snapshots/<id>/status} and
 * {@code .../snapshots/<id>}, each as XML. No other call is answered.
 */
public class InstanceComparisonSnapshotService {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Path of the snapshot services. */
	private static final String SNAPSHOTS_PATH = "/api/instance-comparison/snapshots/";

	/** Access to the stored data. */
	private final IndexLayer indexLayer;

	/** The HTTP server. */
	private final HttpServer server;

	/** Starts answering on the given port of the loopback address. */
	public InstanceComparisonSnapshotService(IndexLayer indexLayer, int port) throws IOException {
		this.indexLayer = indexLayer;
		// Binds to the loopback address only, so only processes on this host can call. A backlog
		// of 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// The context matches every path that starts with the prefix, and all of them go to the
		// one handler.
		server.createContext(SNAPSHOTS_PATH, this::answer);
		server.start();
		LOGGER.info("Answering instance comparison calls at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Answers one call. */
	private void answer(HttpExchange exchange) throws IOException {
		// The context guarantees the prefix, so what remains is the part after it, e.g.
		// "abc/status" for ".../snapshots/abc/status".
		String path = exchange.getRequestURI().getPath().substring(SNAPSHOTS_PATH.length());
		int status = 200;
		String body;
		try {
			// The path is answered before the method is checked, so a storage failure gives 500
			// even for a call that is not a GET.
			body = answer(path);
			if (body == null || !"GET".equals(exchange.getRequestMethod())) {
				status = 404;
				body = "Not found: " + exchange.getRequestURI();
			}
		} catch (StorageException e) {
			status = 500;
			body = e.getMessage();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		// The body is encoded before the headers are sent because the exact byte length goes into
		// Content-Length.
		exchange.sendResponseHeaders(status, bytes.length);
		// Closing the response body ends the exchange.
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	/**
	 * Returns the XML answer to the path below {@link #SNAPSHOTS_PATH}: the ids of the completed
	 * snapshots, a snapshot's status or a snapshot; {@code null} for an unknown path or snapshot.
	 */
	private String answer(String path) throws StorageException {
		InstanceComparisonSnapshotCreationIndex index = indexLayer
				.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		if ("ids".equals(path)) {
			// Only snapshots with status SUCCESS are listed; pending or failed ones can still be
			// fetched by id.
			return XmlSerializationUtils.serializeToXML(index.getAllEntries()
					.filter((id, snapshot) -> snapshot.getStatus() == EInstanceComparisonStatus.SUCCESS)
					.extractFirstList());
		}
		// Splits "abc" into one part and "abc/status" into two; the shape is checked only after
		// the lookup.
		String[] parts = path.split("/");
		// The snapshot is looked up before the path shape is checked, so an unknown id gives 404
		// whatever follows it.
		InstanceComparisonSnapshotCreation snapshot = index.getValue(parts[0]);
		if (snapshot == null || parts.length > 2 || (parts.length == 2 && !"status".equals(parts[1]))) {
			return null;
		}
		if (parts.length == 2) {
			return XmlSerializationUtils.serializeToXML(snapshot.getStatus());
		}
		return XmlSerializationUtils.serializeToXML(snapshot);
	}

	/** Stops answering. */
	public void stop() {
		// Stops at once, without waiting for exchanges in progress.
		server.stop(0);
	}
}
