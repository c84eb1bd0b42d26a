package com.fenreren.microej.mpp.product.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.sun.net.httpserver.HttpServer;

/**
 * Host example: starts an Eclipse runtime (Equinox through EclipseStarter) with the two plug-ins
 * and the Eclipse bundles of the class path, starts both plug-ins and drives their jobs through the
 * real Eclipse classes. With {@code --workbench} (and a display) it runs the IDE workbench.
 */
public final class EclipseHost implements AutoCloseable {

	/** Symbolic names of the two plug-ins. */
	public static final String MPP = "com.fenreren.microej.mpp";
	public static final String PRODUCT = "com.fenreren.microej.mpp.product";

	/** Product declared by the product plug-in. */
	public static final String PRODUCT_ID = PRODUCT + ".product";

	/** Placeholder address of the welcome page and update site (see config.ini). */
	public static final int PORT = 8765;

	/** Bundles started at once, as an Eclipse install's config.ini does. */
	private static final Map<String, String> START = Map.of(
			"org.apache.felix.scr", "@1:start",
			"org.eclipse.equinox.common", "@2:start",
			"org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	/**
	 * Plain library jars (file name before the version) and the Orbit bundle names that Eclipse's
	 * bundles require them by.
	 */
	private static final Map<String, String> LIBRARIES = Map.ofEntries(
			Map.entry("ant", "org.apache.ant"),
			Map.entry("ant-launcher", "org.apache.ant"),
			Map.entry("batik-css", "org.apache.batik.css"),
			Map.entry("batik-util", "org.apache.batik.util"),
			Map.entry("batik-i18n", "org.apache.batik.i18n"),
			Map.entry("batik-constants", "org.apache.batik.constants"),
			Map.entry("batik-shared-resources", "org.apache.batik.shared.resources"),
			Map.entry("xmlgraphics-commons", "org.apache.xmlgraphics"),
			Map.entry("xml-apis-ext", "org.w3c.css.sac"),
			Map.entry("commons-jxpath", "org.apache.commons.jxpath"),
			Map.entry("commons-logging", "org.apache.commons.logging"),
			Map.entry("commonmark", "org.commonmark"),
			Map.entry("commonmark-ext-gfm-tables", "org.commonmark-gfm-tables"),
			Map.entry("junit", "org.junit"),
			Map.entry("hamcrest-core", "org.hamcrest.core"));

	/** Bundles of the class path left out: the test runner's and other platforms' fragments. */
	private static final Pattern SKIP = Pattern.compile(
			"org\\.eclipse\\.osgi|junit-.*|org\\.opentest4j|org\\.apiguardian\\.api|.*\\.macosx|.*\\.win32.*|.*\\.cocoa\\..*");

	private final Path area;
	private final BundleContext context;
	private HttpServer server;

	private EclipseHost(Path area, BundleContext context) {
		this.area = area;
		this.context = context;
	}

	/**
	 * Starts the runtime in the area {@code dir}; with {@code application} set, that application
	 * is run by {@link #runWorkbench(long, Runnable)}.
	 */
	public static EclipseHost start(Path dir, String application) throws Exception {
		Path area = dir.toAbsolutePath();
		Files.createDirectories(area);
		Map<String, String> props = new HashMap<>();
		props.put("osgi.install.area", area.toUri().toString());
		props.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
		props.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
		props.put("osgi.user.area", area.resolve("user").toUri().toString());
		props.put("eclipse.p2.data.area", area.resolve("p2").toUri().toString());
		// Drops the framework's cached state in the configuration area, so a changed bundle list
		// takes effect.
		props.put("osgi.clean", "true");
		props.put("osgi.bundles", bundles(area));
		props.put("osgi.bundles.defaultStartLevel", "4");
		props.put("eclipse.product", PRODUCT_ID);
		// runWorkbench only works when an application is set. Without one, eclipse.ignoreApp keeps
		// startup from looking for one.
		if (application != null) {
			props.put("eclipse.application", application);
		} else {
			props.put("eclipse.ignoreApp", "true");
		}
		// Keeps the framework up after EclipseStarter.run returns, so plug-ins can still be
		// inspected until close() shuts it down.
		props.put("osgi.noShutdown", "true");
		props.put("eclipse.consoleLog", "true");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		return new EclipseHost(area, context);
	}

	/**
	 * Lists the bundles of the class path as osgi.bundles entries, the two plug-ins included. The
	 * libraries that Eclipse takes as Orbit bundles and Maven Central serves as plain jars are
	 * wrapped into bundles of those names under {@code area}.
	 */
	private static String bundles(Path area) throws IOException {
		List<String> entries = new ArrayList<>();
		Map<String, List<Path>> wrapped = new TreeMap<>();
		for (String element : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path path = Paths.get(element).toAbsolutePath();
			String name = symbolicName(path);
			String library = library(path.getFileName().toString());
			// A library jar is wrapped when it has no manifest or already names itself after its
			// Orbit bundle. A jar that declares some other symbolic name is listed as that bundle
			// instead.
			if (library != null && (name == null || name.equals(library))) {
				// Keyed by Orbit name, so ant and ant-launcher end up in one org.apache.ant
				// bundle. The TreeMap gives the wrapped bundles a stable order.
				wrapped.computeIfAbsent(library, key -> new ArrayList<>()).add(path);
			} else if (name != null && !SKIP.matcher(name).matches()) {
				entries.add(reference(path) + START.getOrDefault(name, ""));
			}
		}
		for (Map.Entry<String, List<Path>> library : wrapped.entrySet()) {
			entries.add(reference(wrap(area.resolve("libraries"), library.getKey(), library.getValue())));
		}
		return String.join(",", entries);
	}

	private static String reference(Path path) {
		// A reference: URL installs the bundle in place instead of copying it. Backslashes are
		// turned into slashes so Windows paths form a file URL.
		return "reference:file:" + path.toString().replace('\\', '/');
	}

	/** Orbit bundle name of a plain library jar, or null. */
	private static String library(String fileName) {
		for (Map.Entry<String, String> library : LIBRARIES.entrySet()) {
			// The key must be followed directly by a dash and a version. For example,
			// "ant-launcher-1.10.14.jar" matches ant-launcher but not ant, because "ant-" is
			// followed by "l" and not a digit.
			if (fileName.matches(Pattern.quote(library.getKey()) + "-[0-9][0-9.]*\\.jar")) {
				return library.getValue();
			}
		}
		return null;
	}

	/**
	 * Makes a folder bundle that holds the jars and exports each of their packages at the jars'
	 * version; what the jars use is imported dynamically.
	 */
	private static Path wrap(Path dir, String name, List<Path> jars) throws IOException {
		Path bundle = dir.resolve(name);
		Files.createDirectories(bundle.resolve("META-INF"));
		String version = null;
		Set<String> packages = new TreeSet<>();
		List<String> classPath = new ArrayList<>();
		for (Path jar : jars) {
			// Takes up to three numeric parts of the file name's version and fills missing ones
			// with 0. For example, "hamcrest-core-1.3.jar" gives 1.3.0 and "x-1.2.3.4.jar" gives
			// 1.2.3.
			Matcher matcher = Pattern.compile("-([0-9]+)(?:\\.([0-9]+))?(?:\\.([0-9]+))?[0-9.]*\\.jar$")
					.matcher(jar.getFileName().toString());
			// The first jar sets the version for the whole bundle. Every name that library()
			// accepted matches this pattern, so version is set after the loop.
			if (version == null && matcher.find()) {
				version = Integer.parseInt(matcher.group(1)) + "." + (matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2)))
						+ "." + (matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
			}
			Files.copy(jar, bundle.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			classPath.add(jar.getFileName().toString());
			try (JarFile file = new JarFile(jar.toFile())) {
				// Classes in the default package and under META-INF (such as multi-release
				// versions) are skipped, since neither yields an exportable package name.
				file.stream().map(JarEntry::getName)
						.filter(entry -> entry.endsWith(".class") && entry.indexOf('/') > 0 && !entry.startsWith("META-INF/"))
						.forEach(entry -> packages.add(entry.substring(0, entry.lastIndexOf('/')).replace('/', '.')));
			}
		}
		// An effectively final copy, for use in the lambda below.
		String exportVersion = version;
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Bundle-ManifestVersion 2 is needed for the OSGi R4 headers that follow, such as
		// Bundle-SymbolicName.
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", name);
		attributes.putValue("Bundle-Version", version);
		// Paths are relative to the bundle folder, where the jars were copied. The folder itself
		// holds no classes.
		attributes.putValue("Bundle-ClassPath", String.join(",", classPath));
		if (!packages.isEmpty()) {
			attributes.putValue("Export-Package",
					packages.stream().map(pkg -> pkg + ";version=" + exportVersion).collect(Collectors.joining(",")));
		}
		// The imports the jars need are not computed, so they are resolved at class load time from
		// whichever bundle exports them.
		attributes.putValue("DynamicImport-Package", "*");
		try (OutputStream out = Files.newOutputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
			manifest.write(out);
		}
		return bundle;
	}

	/** Bundle symbolic name of a jar or of a class folder with META-INF/MANIFEST.MF, else null. */
	private static String symbolicName(Path path) throws IOException {
		Manifest manifest = null;
		if (Files.isDirectory(path)) {
			Path file = path.resolve("META-INF/MANIFEST.MF");
			if (Files.isRegularFile(file)) {
				try (InputStream in = Files.newInputStream(file)) {
					manifest = new Manifest(in);
				}
			}
		} else if (Files.isRegularFile(path) && path.toString().endsWith(".jar")) {
			try (JarFile jar = new JarFile(path.toFile())) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		// Drops directives such as ";singleton:=true" from the header.
		return name == null ? null : name.split(";")[0].trim();
	}

	/** Answers HEAD and GET on the placeholder welcome page, as the product's site would. */
	public void serveWelcomePage() throws IOException {
		// Binds only to the loopback address on PORT. It fails if that port is already taken.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/welcome.html", exchange -> {
			byte[] body = "<html><body><h1>Welcome</h1></body></html>".getBytes(StandardCharsets.UTF_8);
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			// For HEAD, -1 means no response body. A length of 0 would mean a chunked body.
			exchange.sendResponseHeaders(200, head ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!head) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	/** The framework's bundle with that symbolic name. */
	public Bundle bundle(String symbolicName) {
		for (Bundle bundle : context.getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException("bundle not installed: " + symbolicName);
	}

	/** Starts both plug-ins (their activators run now, not on first class load). */
	public void startPlugins() throws Exception {
		bundle(MPP).start();
		bundle(PRODUCT).start();
	}

	/** The running instance of a plug-in's activator. */
	public Object plugin(String symbolicName, String activatorClass) throws Exception {
		// Only works after the activator has run, which startPlugins ensures.
		return callStatic(bundle(symbolicName).loadClass(activatorClass), "getDefault");
	}

	/**
	 * Asks the factory that the plug-ins declare in the org.eclipse.ui.services extension point
	 * for IBrandingService, as the workbench's service locator does.
	 */
	public Object brandingServiceFromFactory() throws Exception {
		String serviceName = "com.fenreren.microej.mpp.branding.IBrandingService";
		Object registry = callStatic(bundle("org.eclipse.core.runtime").loadClass("org.eclipse.core.runtime.Platform"),
				"getExtensionRegistry");
		for (Object factory : (Object[]) call(registry, "getConfigurationElementsFor", "org.eclipse.ui.services")) {
			for (Object service : (Object[]) call(factory, "getChildren", "service")) {
				if (serviceName.equals(call(service, "getAttribute", "serviceClass"))) {
					Object instance = call(factory, "createExecutableExtension", "factoryClass");
					// The factory's create takes the service type plus parent and own locators.
					// Both locators are null here. The method returns null when no factory
					// declares the service.
					return call(instance, "create", bundle(MPP).loadClass(serviceName), null, null);
				}
			}
		}
		return null;
	}

	/** The plug-in's state area in the workspace (platform:/meta/...). */
	public Path stateLocation(String symbolicName) {
		// Follows the osgi.instance.area set in start.
		return area.resolve("workspace/.metadata/.plugins").resolve(symbolicName);
	}

	/**
	 * Runs the application (EclipseStarter.run, on this thread) and, once its workbench has run for
	 * {@code seconds}, calls {@code check} on the display thread and closes the workbench.
	 */
	public void runWorkbench(long seconds, Runnable check) throws Exception {
		// Waits up to 120 seconds for the workbench to come up. The close in finally lets
		// EclipseStarter.run return even if the check fails or the workbench never starts.
		Thread watcher = new Thread(() -> {
			try {
				long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120);
				while (!workbenchRunning() && System.currentTimeMillis() < end) {
					Thread.sleep(200);
				}
				// Early startup runs in a job once the window is open
				Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
				syncExec(check);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeWorkbench();
			}
		}, "workbench-watcher");
		// Daemon, so that a stuck watcher does not keep the JVM alive.
		watcher.setDaemon(true);
		watcher.start();
		EclipseStarter.run(null);
		// Bounded wait, so a watcher still blocked in syncExec cannot hang the caller.
		watcher.join(TimeUnit.SECONDS.toMillis(30));
	}

	/** The running workbench (PlatformUI.getWorkbench()). */
	public Object workbench() throws Exception {
		return callStatic(bundle("org.eclipse.ui.workbench").loadClass("org.eclipse.ui.PlatformUI"), "getWorkbench");
	}

	private boolean workbenchRunning() throws Exception {
		return (Boolean) callStatic(bundle("org.eclipse.ui.workbench").loadClass("org.eclipse.ui.PlatformUI"),
				"isWorkbenchRunning");
	}

	/** Runs {@code task} on the workbench's display thread and waits for it. */
	public void syncExec(Runnable task) throws Exception {
		call(call(workbench(), "getDisplay"), "syncExec", task);
	}

	/** Ids of the editors open in the first workbench window's page. */
	public List<String> openEditors() throws Exception {
		List<String> ids = new ArrayList<>();
		Object[] windows = (Object[]) call(workbench(), "getWorkbenchWindows");
		// The list is empty when there is no window or no active page.
		Object page = windows.length == 0 ? null : call(windows[0], "getActivePage");
		if (page != null) {
			for (Object editor : (Object[]) call(page, "getEditorReferences")) {
				ids.add((String) call(editor, "getId"));
			}
		}
		return ids;
	}

	/** Runs the help menu action of com.fenreren.microej.mpp as its menu item does. */
	public void runHelpAction() throws Exception {
		Object registry = callStatic(bundle("org.eclipse.core.runtime").loadClass("org.eclipse.core.runtime.Platform"),
				"getExtensionRegistry");
		for (Object actionSet : (Object[]) call(registry, "getConfigurationElementsFor", "org.eclipse.ui.actionSets")) {
			for (Object action : (Object[]) call(actionSet, "getChildren", "action")) {
				if (String.valueOf(call(action, "getAttribute", "class")).equals("com.fenreren.microej.mpp.help.ShowProductWelcomeURL")) {
					Object delegate = call(action, "createExecutableExtension", "class");
					call(delegate, "init", ((Object[]) call(workbench(), "getWorkbenchWindows"))[0]);
					// The cast passes one null argument. Without it, varargs would take null as
					// the whole array, and invoke would fail on args.length.
					call(delegate, "run", (Object) null);
					return;
				}
			}
		}
		throw new IllegalStateException("help action not declared");
	}

	private void closeWorkbench() {
		try {
			if (workbenchRunning()) {
				Object workbench = workbench();
				// asyncExec runs the close on the display thread without blocking the watcher
				// while the workbench shuts down and the display goes away.
				call(call(workbench, "getDisplay"), "asyncExec", (Runnable) () -> {
					try {
						call(workbench, "close");
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() throws Exception {
		if (server != null) {
			// Stops at once, without waiting for exchanges in progress.
			server.stop(0);
		}
		EclipseStarter.shutdown();
	}

	/** Calls a public method of {@code target} by name and argument count. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		return invoke(target.getClass(), target, name, args);
	}

	/** Calls a public static method by name and argument count. */
	public static Object callStatic(Class<?> type, String name, Object... args) throws Exception {
		return invoke(type, null, name, args);
	}

	private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
		// The first method whose name, arity and argument types fit is chosen. getMethods has no
		// fixed order, so same-arity overloads that both accept the arguments are ambiguous.
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length && accepts(method, args)) {
				// Public methods of non-public implementation classes could not be invoked
				// otherwise.
				method.setAccessible(true);
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					// The method's own exception is rethrown. Errors stay wrapped in
					// InvocationTargetException.
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	private static boolean accepts(Method method, Object[] args) {
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < args.length; i++) {
			// A null argument passes for any parameter. Primitive parameters are not checked here,
			// so invoke's unboxing rejects a wrong type with IllegalArgumentException.
			if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts the runtime with both plug-ins and prints what their jobs did; with
	 * {@code --workbench}, also runs the IDE workbench (needs a display, e.g. under xvfb-run).
	 */
	public static void main(String[] args) throws Exception {
		boolean workbench = args.length > 0 && args[0].equals("--workbench");
		Path dir = Files.createTempDirectory("eclipse-host");
		try (EclipseHost host = start(dir, workbench ? "org.eclipse.ui.ide.workbench" : null)) {
			host.serveWelcomePage();
			host.startPlugins();
			System.out.println("runtime area: " + dir);
			for (String name : new String[] { MPP, PRODUCT }) {
				System.out.println("plug-in " + name + ": " + stateName(host.bundle(name).getState()));
			}
			Object mpp = host.plugin(MPP, "com.fenreren.microej.mpp.Activator");
			for (String key : new String[] { "productName", "providerName", "providerProductsUrl" }) {
				System.out.println("  " + MPP + " config " + key + " = " + call(mpp, "getConfiguration", key));
			}
			Path repositories = host.stateLocation(MPP).resolve("p2-repositories.xml");
			System.out.println("  update sites (" + repositories + "):");
			System.out.println("    " + (Files.isRegularFile(repositories) ? Files.readString(repositories) : "(none)"));
			Object product = host.plugin(PRODUCT, "com.fenreren.microej.mpp.product.Activator");
			System.out.println("  " + PRODUCT + " config WELCOME_URL = "
					+ call(product, "getConfiguration", PRODUCT + "/WELCOME_URL"));
			Object branding = host.brandingServiceFromFactory();
			System.out.println("branding service from its factory: " + branding.getClass().getName()
					+ ", welcome page " + call(branding, "getWelcomePageUrl"));
			if (workbench) {
				host.runWorkbench(15, () -> report(host));
				System.out.println("workbench closed");
			}
		}
		System.out.println("runtime stopped");
		// Threads of the browser engine outlive the runtime
		System.exit(0);
	}

	/** Prints what the first-start settings and the welcome page jobs did in the workbench. */
	private static void report(EclipseHost host) {
		try {
			Object mpp = host.plugin(MPP, "com.fenreren.microej.mpp.Activator");
			System.out.println("workbench running; first start (NewWorkspaceSettings):");
			System.out.println("  workspace.initialized = " + call(call(mpp, "getPreferenceStore"), "getBoolean", "workspace.initialized"));
			Class<?> instanceScope = host.bundle("org.eclipse.equinox.preferences").loadClass("org.eclipse.core.runtime.preferences.InstanceScope");
			Object debug = call(instanceScope.getField("INSTANCE").get(null), "getNode", "org.eclipse.debug.ui");
			System.out.println("  Run/Debug UseContextualLaunch (default true) = " + call(debug, "get", "org.eclipse.debug.ui.UseContextualLaunch", null));
			Object editors = call(host.workbench(), "getEditorRegistry");
			// Only the ".microejLaunch" extension matters for the lookup. The file need not exist.
			Object antEditor = call(editors, "getDefaultEditor", "build.microejLaunch");
			System.out.println("  *.microejLaunch opens with " + (antEditor == null ? null : call(antEditor, "getId")));
			Object scheduler = call(instanceScope.getField("INSTANCE").get(null), "getNode", "org.eclipse.equinox.p2.ui.sdk.scheduler");
			System.out.println("  automatic update schedule = " + call(scheduler, "get", "schedule", null));
			System.out.println("first window (BrandingIntroductionListener): editors open " + host.openEditors());
			host.runHelpAction();
			System.out.println("Help > Product Welcome Page (ShowProductWelcomeURL): editors open " + host.openEditors());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String stateName(int state) {
		switch (state) {
		case Bundle.ACTIVE:
			return "ACTIVE";
		case Bundle.STARTING:
			return "STARTING";
		case Bundle.RESOLVED:
			return "RESOLVED";
		default:
			return "INSTALLED";
		}
	}
}
