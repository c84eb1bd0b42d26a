package com.fenreren.microej.mpp.product.host;

import static com.fenreren.microej.mpp.product.host.EclipseHost.MPP;
import static com.fenreren.microej.mpp.product.host.EclipseHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-ins' jobs in an Eclipse runtime: plug-in starts and the branding service headless; the
 * first-start settings, the welcome page and the help action in the IDE workbench (needs a
 * display, e.g. xvfb-run).
 */
class EclipseHostTest {

	/**
	 * Must agree with EclipseHost.PORT and the path that serveWelcomePage answers on.
	 */
	private static final String WELCOME_URL = "http://127.0.0.1:8765/welcome.html";

	private static final String BROWSER_EDITOR = "com.fenreren.microej.mpp.browser.editor";

	@TempDir
	static Path dir;

	private static EclipseHost host;

	/** What the workbench showed, recorded once on its display thread. */
	private static Map<String, Object> workbench;

	@BeforeAll
	static void start() throws Exception {
		// The workbench application is set here but only runs when workbench() calls runWorkbench.
		// The headless tests use the runtime without it.
		host = EclipseHost.start(dir, "org.eclipse.ui.ide.workbench");
		host.serveWelcomePage();
		host.startPlugins();
	}

	@AfterAll
	static void stop() throws Exception {
		if (host != null) {
			host.close();
		}
	}

	@Test
	void mppStartReadsBrandingAndPutsProductUpdateSiteFirst() throws Exception {
		Object mpp = host.plugin(MPP, "com.fenreren.microej.mpp.Activator");
		assertEquals("Fenreren", call(mpp, "getConfiguration", "providerName"));
		// the running product's name replaces config.ini's
		assertEquals("Packaging Product IDE", call(mpp, "getConfiguration", "productName"));
		String sites = Files.readString(host.stateLocation(MPP).resolve("p2-repositories.xml"));
		assertTrue(sites.contains("<repositories><repository enabled=\"true\" name=\"The Packaging Product IDE Updates\">"
				+ "<![CDATA[http://127.0.0.1:8765/updates/]]></repository>"), sites);
		// Checked in DefaultScope, because the test that reads InstanceScope runs only with a
		// display.
		assertEquals("on-startup", preference("DefaultScope", "org.eclipse.equinox.p2.ui.sdk.scheduler", "schedule"));
	}

	@Test
	void brandingServiceFactoryAnswersConfiguredWelcomePage() throws Exception {
		Object branding = host.brandingServiceFromFactory();
		assertEquals(WELCOME_URL, call(branding, "getWelcomePageUrl"));
	}

	@Test
	void firstStartSetsWorkspacePreferences() throws Exception {
		Map<String, Object> seen = workbench();
		// the first start turns off Run/Debug's contextual launch, which is on by default; only a value
		// different from the default is kept in the instance scope
		assertEquals("false", seen.get("contextual launch"));
		assertEquals("org.eclipse.ant.ui.internal.editor.AntEditor", seen.get("*.microejLaunch editor"));
		assertEquals("on-startup", seen.get("update schedule"));
	}

	@Test
	void firstWindowShowsWelcomePageInBrowserEditor() throws Exception {
		assertEquals(List.of(BROWSER_EDITOR), workbench().get("editors"));
	}

	@Test
	void helpActionOpensWelcomePageAgain() throws Exception {
		assertEquals(List.of(BROWSER_EDITOR, BROWSER_EDITOR), workbench().get("editors after help"));
	}

	/** Runs the IDE workbench once and records what the plug-ins' jobs left in it. */
	private static synchronized Map<String, Object> workbench() throws Exception {
		// Tests that need the workbench are skipped, not failed, without a display.
		assumeTrue(System.getenv("DISPLAY") != null, "the workbench needs a display (xvfb-run)");
		// The application runs only once per runtime, so the first caller records everything and
		// later tests reuse the map. synchronized guards this.
		if (workbench == null) {
			Map<String, Object> seen = new HashMap<>();
			host.runWorkbench(10, () -> {
				try {
					seen.put("contextual launch",
							preference("InstanceScope", "org.eclipse.debug.ui", "org.eclipse.debug.ui.UseContextualLaunch"));
					Object editor = call(call(host.workbench(), "getEditorRegistry"), "getDefaultEditor", "x.microejLaunch");
					seen.put("*.microejLaunch editor", editor == null ? null : call(editor, "getId"));
					seen.put("update schedule", preference("InstanceScope", "org.eclipse.equinox.p2.ui.sdk.scheduler", "schedule"));
					seen.put("editors", host.openEditors());
					// The help action runs after the first editor list is taken, so the two
					// entries show the state before and after it.
					host.runHelpAction();
					seen.put("editors after help", host.openEditors());
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions.
					throw new IllegalStateException(e);
				}
			});
			workbench = seen;
		}
		return workbench;
	}

	/** A preference of the runtime's DefaultScope or InstanceScope. */
	private static Object preference(String scope, String node, String key) throws Exception {
		Class<?> type = host.bundle("org.eclipse.equinox.preferences").loadClass("org.eclipse.core.runtime.preferences." + scope);
		// The get is passed null as its default, so an unset key gives null.
		return call(call(type.getField("INSTANCE").get(null), "getNode", node), "get", key, null);
	}
}
