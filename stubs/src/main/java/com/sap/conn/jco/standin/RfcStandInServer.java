// Part of the replacement of SAP JCo (com.sap.conn.jco), which no public registry serves: a small
// stand-in of an ABAP system's RFC interface on this machine. It answers the replacement client
// over HTTP, running the function modules that the export executors call on data kept in a folder.
package com.sap.conn.jco.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the function modules described in a folder:
 * <ul>
 * <li><code>functions/&lt;URL-encoded function name&gt;.properties</code>: the function's
 * interface (<code>import.&lt;NAME&gt;=&lt;CHAR|STRING|XSTRING|INT&gt;</code>,
 * <code>export.&lt;NAME&gt;=&lt;type&gt;</code>, in order) and its <code>handler</code>:
 * <ul>
 * <li><code>export</code>: zips the files under <code>objects/</code>, all of them when
 * I_IS_FULL_EXPORT is "X", else those changed since the last export of the history id
 * I_EXPORT_CONFIG_ID (kept in <code>history/&lt;id&gt;.properties</code>); answers E_ZIP_CONTENT,
 * or in a background unit keeps the ZIP as the unit's result. An export holds the lock
 * <code>history/&lt;id&gt;.lock</code> while it runs and fails when another one holds it;</li>
 * <li><code>schedule-job</code>: starts such an export as a batch job whose result is kept under the
 * hexadecimal I_JOB_ID; answers E_JOB_NAME, E_JOB_COUNT and E_ERROR_MESSAGE;</li>
 * <li><code>result</code>: answers E_HAS_RESULT and E_ZIP_CONTENT for the job or unit
 * I_BGRFC_UNIT_ID;</li>
 * <li><code>unlock</code>: removes the lock of history id I_HISTORY_ID; E_RETURN_CODE is 0, or 4
 * when there was none;</li>
 * <li><code>restart-coverage</code>: restarts coverage recording, kept in
 * <code>coverage.properties</code> (<code>enabled=false</code> switches it off); answers
 * E_RESTART_SUCCESS and E_STATUS_MESSAGE;</li>
 * </ul>
 * </li>
 * <li><code>users.properties</code> (optional): <code>user=password</code> lines that logons must
 * match; <code>system.properties</code> (optional): the logon <code>client</code>.</li>
 * </ul>
 * Background units are kept in <code>units/</code> and run one after the other; results are kept
 * in <code>results/</code>.
 */
public class RfcStandInServer {

	private final File folder;
	private final HttpServer server;
	/**
	 * One thread runs all background units and batch jobs one after the other, whatever a unit's
	 * type or queues. An ABAP system can run batch jobs and transactional bgRFC units in parallel.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "rfc-stand-in-background");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Creates a server on the loopback address; {@link #start()} starts it.
	 *
	 * @param port
	 *            the port: 33&lt;system number&gt; for destinations with an application server
	 */
	public RfcStandInServer(File folder, int port) throws IOException {
		this.folder = folder;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
	}

	/**
	 * Starts the server: <code>RfcStandInServer &lt;folder&gt; &lt;port&gt;</code>.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: RfcStandInServer <system folder> <port, e.g. 3300 for system number 00>");
			System.exit(2);
		}
		new RfcStandInServer(new File(args[0]), Integer.parseInt(args[1])).start();
		System.out.println("RFC stand-in serving " + args[0] + " at localhost:" + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		background.shutdown();
	}

	/**
	 * @return the port the server listens on
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!isAuthorized(exchange)) {
				send(exchange, 401, RfcProtocol.toLine("LOGON_FAILURE", "Logon refused") + "\n");
				return;
			}
			final String path = exchange.getRequestURI().getPath();
			final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			final String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "ping":
				send(exchange, 200, "");
				break;
			case "function":
				final FunctionDefinition definition = readDefinition(query.get("name"));
				if (definition == null) {
					send(exchange, 404, RfcProtocol.toLine("FU_NOT_FOUND", "Function " + query.get("name") + " not found") + "\n");
				} else {
					send(exchange, 200, definition.interfaceText());
				}
				break;
			case "call":
				send(exchange, 200, exportsToText(call(query.get("name"), parseValues(RfcProtocol.fromText(body)), null)));
				break;
			case "unit":
				commitUnit(query, body);
				send(exchange, 200, "");
				break;
			case "confirm":
				confirmUnit(query.get("id"));
				send(exchange, 200, "");
				break;
			case "unitstate":
				send(exchange, 200, RfcProtocol.toLine(unitState(query.get("id"))) + "\n");
				break;
			default:
				send(exchange, 404, RfcProtocol.toLine("UNKNOWN_REQUEST", path) + "\n");
			}
		} catch (RfcError e) {
			send(exchange, 500, RfcProtocol.toLine(e.key, e.getMessage()) + "\n");
		} catch (RuntimeException | IOException e) {
			send(exchange, 500, RfcProtocol.toLine("SYSTEM_FAILURE", String.valueOf(e)) + "\n");
		}
	}

	private boolean isAuthorized(HttpExchange exchange) throws IOException {
		final File system = new File(folder, "system.properties");
		if (system.isFile()) {
			final String client = loadProperties(system).getProperty("client");
			if (client != null && !client.equals(exchange.getRequestHeaders().getFirst("X-Rfc-Client"))) {
				return false;
			}
		}
		final File usersFile = new File(folder, "users.properties");
		// Without users.properties every logon is accepted. An ABAP system always checks user and
		// password.
		if (!usersFile.isFile()) {
			return true;
		}
		final String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		final String userAndPassword = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		final int colon = userAndPassword.indexOf(':');
		final String password = colon < 0 ? null : loadProperties(usersFile).getProperty(userAndPassword.substring(0, colon).toUpperCase(Locale.ROOT));
		return password != null && password.equals(userAndPassword.substring(colon + 1));
	}

	/**
	 * Runs a function with the given import values.
	 *
	 * @param unitId
	 *            the background unit the function runs in, or null for a direct call
	 * @return the export values, for every declared export parameter
	 */
	private Map<String, Object> call(String functionName, Map<String, String> imports, String unitId) throws RfcError, IOException {
		final FunctionDefinition definition = readDefinition(functionName);
		if (definition == null) {
			throw new RfcError("FU_NOT_FOUND", "Function " + functionName + " not found");
		}
		final Map<String, Object> exports = new LinkedHashMap<>();
		switch (definition.handler) {
		case "export":
			final byte[] zip = export(imports);
			if (unitId == null) {
				exports.put("E_ZIP_CONTENT", zip);
			} else {
				Files.write(resultFile(unitId).toPath(), zip);
			}
			break;
		case "schedule-job":
			scheduleJob(imports, exports);
			break;
		case "result":
			final File result = resultFile(imports.getOrDefault("I_BGRFC_UNIT_ID", ""));
			exports.put("E_HAS_RESULT", result.isFile() ? "X" : " ");
			exports.put("E_ZIP_CONTENT", result.isFile() ? Files.readAllBytes(result.toPath()) : new byte[0]);
			break;
		case "unlock":
			exports.put("E_RETURN_CODE", Files.deleteIfExists(lockFile(imports.getOrDefault("I_HISTORY_ID", "")).toPath()) ? 0 : 4);
			break;
		case "restart-coverage":
			restartCoverage(exports);
			break;
		default:
			throw new RfcError("SYSTEM_FAILURE", "Function " + functionName + " has unknown handler '" + definition.handler + "'");
		}
		// only declared export parameters are answered; undeclared ones are dropped
		final Map<String, Object> declared = new LinkedHashMap<>();
		for (final Map.Entry<String, String> parameter : definition.exports.entrySet()) {
			declared.put(parameter.getKey(), exports.getOrDefault(parameter.getKey(), initialValue(parameter.getValue())));
		}
		return declared;
	}

	/**
	 * Zips the objects of the export: all of them for a full export, else those changed since the
	 * last export of the history id; the history id is locked meanwhile.
	 */
	private byte[] export(Map<String, String> imports) throws RfcError, IOException {
		final String historyId = imports.getOrDefault("I_EXPORT_CONFIG_ID", "");
		if (historyId.isEmpty() || historyId.contains("/") || historyId.contains("\\") || historyId.startsWith(".")) {
			throw new RfcError("INVALID_HISTORY_ID", "Invalid export history id '" + historyId + "'");
		}
		final boolean full = "X".equals(imports.get("I_IS_FULL_EXPORT"));
		final File lock = lockFile(historyId);
		Files.createDirectories(lock.getParentFile().toPath());
		try {
			Files.createFile(lock.toPath());
		} catch (FileAlreadyExistsException e) {
			throw new RfcError("HISTORY_ID_LOCKED", "Export history " + historyId + " is locked by another export");
		}
		try {
			final File historyFile = new File(lock.getParentFile(), historyId + ".properties");
			final Properties history = historyFile.isFile() ? loadProperties(historyFile) : new Properties();
			final long since = full ? Long.MIN_VALUE : Long.parseLong(history.getProperty("lastExport", Long.toString(Long.MIN_VALUE)));
			final long start = System.currentTimeMillis();
			final byte[] zip = zipObjects(since);
			history.setProperty("lastExport", Long.toString(start));
			try (Writer out = new OutputStreamWriter(Files.newOutputStream(historyFile.toPath()), StandardCharsets.UTF_8)) {
				history.store(out, "export history " + historyId);
			}
			return zip;
		} finally {
			Files.deleteIfExists(lock.toPath());
		}
	}

	/** Zips the files under objects/ changed after the given time, with their relative paths. */
	private byte[] zipObjects(long since) throws IOException {
		final Path objects = new File(folder, "objects").toPath();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			if (Files.isDirectory(objects)) {
				final List<Path> files;
				try (Stream<Path> walk = Files.walk(objects)) {
					files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
				}
				for (final Path file : files) {
					if (Files.getLastModifiedTime(file).toMillis() > since) {
						zip.putNextEntry(new ZipEntry(objects.relativize(file).toString().replace('\\', '/')));
						Files.copy(file, zip);
						zip.closeEntry();
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	/** Starts an export as a batch job; its result is kept under the job id. */
	private void scheduleJob(Map<String, String> imports, Map<String, Object> exports) throws IOException {
		final String jobId = toHex(RfcProtocol.textToBytes(imports.getOrDefault("I_JOB_ID", "")));
		final String historyId = imports.getOrDefault("I_EXPORT_CONFIG_ID", "");
		if (jobId.isEmpty()) {
			exports.put("E_ERROR_MESSAGE", "No job id given");
			return;
		}
		if (lockFile(historyId).exists()) {
			exports.put("E_ERROR_MESSAGE", "Export history " + historyId + " is locked by another export");
			return;
		}
		final File counterFile = new File(folder, "jobs.counter");
		final int count;
		synchronized (this) {
			count = (counterFile.isFile() ? Integer.parseInt(new String(Files.readAllBytes(counterFile.toPath()), StandardCharsets.UTF_8).trim()) : 0) + 1;
			Files.write(counterFile.toPath(), Integer.toString(count).getBytes(StandardCharsets.UTF_8));
		}
		background.submit(() -> {
			try {
				Files.write(resultFile(jobId).toPath(), export(imports));
			} catch (RfcError | IOException e) {
				System.err.println("Batch job " + jobId + " failed: " + e.getMessage());
			}
		});
		exports.put("E_JOB_NAME", ("EXPORT_" + historyId).substring(0, Math.min(32, 7 + historyId.length())));
		exports.put("E_JOB_COUNT", String.format("%08d", count));
		exports.put("E_ERROR_MESSAGE", "");
	}

	/** Restarts coverage recording, unless it is switched off. */
	private synchronized void restartCoverage(Map<String, Object> exports) throws IOException {
		final File coverageFile = new File(folder, "coverage.properties");
		final Properties coverage = coverageFile.isFile() ? loadProperties(coverageFile) : new Properties();
		if ("false".equals(coverage.getProperty("enabled"))) {
			exports.put("E_RESTART_SUCCESS", " ");
			exports.put("E_STATUS_MESSAGE", "Coverage recording is switched off");
			return;
		}
		final int restarts = Integer.parseInt(coverage.getProperty("restarts", "0")) + 1;
		coverage.setProperty("restarts", Integer.toString(restarts));
		coverage.setProperty("restarted", Long.toString(System.currentTimeMillis()));
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(coverageFile.toPath()), StandardCharsets.UTF_8)) {
			coverage.store(out, "coverage recording");
		}
		exports.put("E_RESTART_SUCCESS", "X");
		exports.put("E_STATUS_MESSAGE", "Coverage recording restarted (restart " + restarts + ")");
	}

	/**
	 * Keeps a unit and queues it for execution: its functions with their import values.
	 */
	private void commitUnit(Map<String, String> query, String body) throws IOException, RfcError {
		final String id = checkUnitId(query.get("id"));
		final File unitFile = unitFile(id);
		Files.createDirectories(unitFile.getParentFile().toPath());
		Files.write(new File(unitFile.getParentFile(), id + ".calls").toPath(), body.getBytes(StandardCharsets.UTF_8));
		final Properties unit = new Properties();
		unit.setProperty("state", "COMMITTED");
		unit.setProperty("type", query.getOrDefault("type", ""));
		unit.setProperty("queues", query.getOrDefault("queues", ""));
		unit.setProperty("created", query.getOrDefault("created", ""));
		storeUnit(id, unit);
		background.submit(() -> runUnit(id));
	}

	/** Runs the functions of a unit in order; the unit is forgotten once all succeed. */
	private void runUnit(String id) {
		try {
			final Properties unit = loadProperties(unitFile(id));
			unit.setProperty("state", "IN_PROCESS");
			storeUnit(id, unit);
			final File callsFile = new File(unitFile(id).getParentFile(), id + ".calls");
			String function = null;
			final List<String[]> values = new ArrayList<>();
			final List<String[]> lines = RfcProtocol.fromText(new String(Files.readAllBytes(callsFile.toPath()), StandardCharsets.UTF_8));
			lines.add(new String[] { "function", "" });
			try {
				for (final String[] line : lines) {
					if (line[0].equals("function") && line.length == 2) {
						if (function != null) {
							call(function, parseValues(values), id);
						}
						function = line[1];
						values.clear();
					} else {
						values.add(line);
					}
				}
				Files.deleteIfExists(callsFile.toPath());
				Files.deleteIfExists(unitFile(id).toPath());
			} catch (RfcError | IOException | RuntimeException e) {
				unit.setProperty("state", "ROLLED_BACK");
				unit.setProperty("error", String.valueOf(e.getMessage()));
				storeUnit(id, unit);
			}
		} catch (IOException e) {
			System.err.println("Unit " + id + " cannot be run: " + e.getMessage());
		}
	}

	private synchronized void confirmUnit(String id) throws IOException, RfcError {
		final File file = unitFile(checkUnitId(id));
		if (file.isFile()) {
			final Properties unit = loadProperties(file);
			if (unit.getProperty("state").equals("COMMITTED")) {
				unit.setProperty("state", "CONFIRMED");
				storeUnit(id, unit);
			}
		}
	}

	private synchronized String unitState(String id) throws IOException, RfcError {
		final File file = unitFile(checkUnitId(id));
		return file.isFile() ? loadProperties(file).getProperty("state") : "NOT_FOUND";
	}

	private synchronized void storeUnit(String id, Properties unit) throws IOException {
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(unitFile(id).toPath()), StandardCharsets.UTF_8)) {
			unit.store(out, "background unit " + id);
		}
	}

	private static String checkUnitId(String id) throws RfcError {
		if (id == null || !id.matches("[0-9A-Fa-f]{1,64}")) {
			throw new RfcError("INVALID_UNIT_ID", "Invalid unit id '" + id + "'");
		}
		return id.toUpperCase(Locale.ROOT);
	}

	private File unitFile(String id) {
		return new File(new File(folder, "units"), id.toUpperCase(Locale.ROOT) + ".properties");
	}

	private File resultFile(String id) throws IOException {
		final File results = new File(folder, "results");
		Files.createDirectories(results.toPath());
		return new File(results, id.replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.ROOT) + ".zip");
	}

	private File lockFile(String historyId) {
		return new File(new File(folder, "history"), historyId + ".lock");
	}

	/**
	 * @return the definition of the function, or null when there is none
	 */
	private FunctionDefinition readDefinition(String functionName) throws IOException {
		final File file = new File(new File(folder, "functions"), RfcProtocol.encode(functionName) + ".properties");
		if (!file.isFile()) {
			return null;
		}
		final FunctionDefinition definition = new FunctionDefinition();
		for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			final String trimmed = line.trim();
			final int equals = trimmed.indexOf('=');
			if (trimmed.startsWith("#") || equals < 0) {
				continue;
			}
			final String key = trimmed.substring(0, equals).trim();
			final String value = trimmed.substring(equals + 1).trim();
			if (key.equals("handler")) {
				definition.handler = value;
			} else if (key.startsWith("import.")) {
				definition.imports.put(key.substring(7), value);
			} else if (key.startsWith("export.")) {
				definition.exports.put(key.substring(7), value);
			}
		}
		return definition;
	}

	/** Import values by name, as sent: text, XSTRING values Base64-encoded. */
	private static Map<String, String> parseValues(List<String[]> lines) {
		final Map<String, String> values = new HashMap<>();
		for (final String[] line : lines) {
			values.put(line[0], line.length > 1 ? line[1] : "");
		}
		return values;
	}

	private static String exportsToText(Map<String, Object> exports) {
		final StringBuilder sb = new StringBuilder();
		for (final Map.Entry<String, Object> export : exports.entrySet()) {
			final Object value = export.getValue();
			final String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value);
			sb.append(RfcProtocol.toLine(export.getKey(), text)).append('\n');
		}
		return sb.toString();
	}

	private static Object initialValue(String type) {
		switch (type) {
		case "XSTRING":
			return new byte[0];
		case "INT":
			return 0;
		case "CHAR":
			return " ";
		default:
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		final StringBuilder sb = new StringBuilder();
		for (final byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	private static Properties loadProperties(File file) throws IOException {
		final Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return properties;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		final Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (final String pair : rawQuery.split("&")) {
				final int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The interface and handler of a function. */
	private static final class FunctionDefinition {
		String handler = "";
		final Map<String, String> imports = new LinkedHashMap<>();
		final Map<String, String> exports = new LinkedHashMap<>();

		String interfaceText() {
			final StringBuilder sb = new StringBuilder();
			imports.forEach((name, type) -> sb.append(RfcProtocol.toLine("import", name, type)).append('\n'));
			exports.forEach((name, type) -> sb.append(RfcProtocol.toLine("export", name, type)).append('\n'));
			return sb.toString();
		}
	}

	/** A function module exception: its key and message go back to the caller. */
	private static final class RfcError extends Exception {
		private static final long serialVersionUID = 1L;
		final String key;

		RfcError(String key, String message) {
			super(message);
			this.key = key;
		}
	}
}
