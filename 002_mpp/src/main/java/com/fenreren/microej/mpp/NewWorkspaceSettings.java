package com.fenreren.microej.mpp;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.AntCorePreferences;
import org.eclipse.ant.core.Property;
import org.eclipse.ant.internal.ui.AntUIPlugin;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerPart;
import org.eclipse.jdt.ui.PreferenceConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;
import org.osgi.framework.ServiceReference;

/**
 * Configures a new workspace on its first startup.
 */
public class NewWorkspaceSettings implements IStartup {

	private static final String TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";

	private static final String XML_EDITOR_ID = "org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart";

	private static final String JDT_PROPERTIES_FILE_EDITOR_ID = "org.eclipse.jdt.ui.PropertiesFileEditor";

	private static final String APP_MANIFEST_EDITOR_ID = "com.fenreren.microej.wadapps.applicationmanifesteditor.editor.ApplicationManifestEditor";

	private static final String ANT_EDITOR_ID = "org.eclipse.ant.ui.internal.editor.AntEditor";

	private static final String IVY_SETTINGS_EDITOR_ID = "org.apache.ivyde.editors.IvySettingsEditor";

	private static final String IVY_EDITOR_ID = "org.apache.ivyde.editors.IvyEditor";

	private static final String WIKI_TEXT_EDITOR_ID = "org.eclipse.mylyn.wikitext.ui.editor.markupEditor";

	private static final String WorkspaceInitializated = "workspace.initialized";

	/**
	 * Runs once per workspace: the flag is saved before any other work, so a failure later in
	 * setup is not retried on the next launch.
	 */
	@Override
	public void earlyStartup() {
		// This script is executed the first time it starts if initialized_new_workspace is not set
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		boolean initialized_new_workspace = prefs.getBoolean(WorkspaceInitializated);
		if (initialized_new_workspace) {
			// Nothing to do.
			return;
		}
		// Set flag
		prefs.setValue(WorkspaceInitializated, true);

		// If some projects are not closed on restart, the user may have informed the workspace location in the command args
		final IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		// A workspace that already holds projects is treated as user-configured and is left
		// untouched, although the flag has already been set.
		if (projects != null && projects.length > 0) {
			Activator.getDefault().logInfo("MicroEJ Packaging Product: workspace was manually configured. Skipping.");
			return;
		}

		final IWorkbench workbench = PlatformUI.getWorkbench();

		if (workbench == null) {
			Activator.getDefault().logError("MicroEJ Packaging Product: Workbench is undefined");
			return;
		}

		// Try to set configuration ASAP and adds a new window listener if no
		// launch active window

		// Add an IWindowListener that will listen for the opening of a new window
		// to clear intro part
		BrandingIntroductionListener brandingIntroductionListener = new BrandingIntroductionListener();

		// At this point, there should be no active window
		final IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
		// If a window already exists, the welcome page is handled at once; otherwise the listener
		// waits for the first window.
		if (activeWorkbenchWindow != null) {
			// Just in case there's already one.
			brandingIntroductionListener.windowOpened(activeWorkbenchWindow);
		} else {
			// Else, wait for the window opening to show the introduction
			workbench.addWindowListener(brandingIntroductionListener);
		}

		// Runs on the UI thread after startup, since the shell, the editor registry and the UI
		// preference stores have to be touched from the display thread.
		workbench.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {

				final IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
				// Exactly one window is expected; with zero or several windows, all preference
				// setup below is skipped.
				if (windows.length != 1) {
					Activator.getDefault().logError(String.format("MicroEJ Packaging Product: %s IWorkbenchWindow found (expected 1)", windows.length));
					return;
				}

				final IWorkbenchWindow window = windows[0];

				// Maximize JDE window frame
				window.getShell().setMaximized(true);

				// Configure ECLIPSE JAVA DEVELOPMENT ENVIRONMENT PREFERENCES.
				setJDTPreferences();

				// Configure ECLIPSE WORKBENCH PREFERENCES.
				try {
					// Each step that uses internal Eclipse classes or optional plug-ins sits in
					// its own catch-all block, so a missing bundle or changed internal API skips
					// only that step and the rest still run.
					setInternalWorkbenchPreferences();
				} catch (Throwable t) {
					// ignore
				}

				try {
					setInternalRunDebugPreferences();
				} catch (Throwable t) {
					// ignore
				}

				try {
					setInternalJDTPreferences();
				} catch (Throwable t) {
					// ignore
				}

				try {
					setInternalIDEPreferences();
				} catch (Throwable t) {
					// ignore
				}

				try {
					setAntPreferences();
				} catch (Throwable t) {
				    // ignore
				}

				try {
					// Configure file associations
					setDefaultFileAssociations();
				} catch (Throwable t) {
					// ignore
				}

				try {
					disableUpdateSites();
				} catch (Throwable t) {
					// ignore
				}

				try {
					setAutomaticUpdates();
				} catch (Throwable t) {
				    // ignore
				}

				// set Ant view preference
				try {
					setAntViewPreferences();
				} catch (Throwable t) {
				    // ignore
				}

			}

			private void setInternalJDTPreferences() {
				IDialogSettings settings = JavaPlugin.getDefault()
						.getDialogSettingsSection(PackageExplorerPart.class.getName());
				// 0 = flat layout
				// 1 = same as IWorkbenchConstants.HIERARCHICAL_LAYOUT
				// 2 = same as IWorkbenchConstants.FLAT_LAYOUT
				settings.put("layout", 1);
			}

			private void setInternalIDEPreferences() {
				IPreferenceStore idePreferences = org.eclipse.ui.internal.ide.IDEWorkbenchPlugin.getDefault()
						.getPreferenceStore();

				// The saved Problems view filter group, enabled and with workbench scope, replaces
				// the stored value for that view.
				String newMementoStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							 + "<filterGroups>"
							+ "<filterGroup IMemento.internal.id=\"com.fenreren.microej.rcp.filter\" name=\"MicroEJ Default\" enabled=\"true\" scope=\"2\">"
								+ "<fieldFilter "
								+ "IMemento.internal.id=\"org.eclipse.ui.ide.severityAndDescriptionField\" containsModifier=\"CONTAINS\" containsText=\"\" selectedSeverities=\"6\"/>"
							+ "</filterGroup>"
							+ "</filterGroups>"; 

				// Problems view filter settings
				String varName = "org.eclipse.ui.internal.views.markers.CachedMarkerBuilder"	+ "org.eclipse.ui.views.ProblemView";
				idePreferences.putValue(varName, newMementoStr);
			}

			/**
			 * Configure ECLIPSE JAVA DEVELOPMENT ENVIRONMENT PREFERENCES.
			 */
			private void setJDTPreferences() {
				// Autocomplete preferences without GUI (it is actually hidden at
				// Java->Editor->Content Assist)
				final IPreferenceStore jdtPreferences = PreferenceConstants.getPreferenceStore();
				jdtPreferences.setValue(PreferenceConstants.CODEASSIST_FILL_ARGUMENT_NAMES, true);
				jdtPreferences.setValue(PreferenceConstants.CODEASSIST_GUESS_METHOD_ARGUMENTS, true);
			}

			/**
			 * Configure ECLIPSE WORKBENCH PREFERENCES (Visible at General tab: Run in
			 * Background)
			 */
			private void setInternalWorkbenchPreferences() throws CoreException {

				final IResource resource = ResourcesPlugin.getWorkspace().getRoot();
				// Sets the default encoding of the whole workspace to UTF-8; the null monitor
				// means no progress reporting.
				if (resource instanceof IContainer) { // actually, it's the root
					((IContainer) resource).setDefaultCharset("UTF-8", null);
				}

				IPreferenceStore wbPreferences = org.eclipse.ui.internal.WorkbenchPlugin.getDefault()
						.getPreferenceStore();
				// Run in background
				wbPreferences.setValue("RUN_IN_BACKGROUND", true);
			}

			/**
			 * Configure Run/Debug preferences
			 */
			private void setInternalRunDebugPreferences() {
				IPreferenceStore debugPreferences = org.eclipse.debug.internal.ui.DebugUIPlugin.getDefault()
						.getPreferenceStore();

				// Disable context switching
				debugPreferences.setValue("org.eclipse.debug.ui.UseContextualLaunch", false);

				final ArrayList<String> filteredLaunches = new ArrayList<>();

				final ArrayList<String> wellKnownLaunches = new ArrayList<>();
				wellKnownLaunches.add("org.eclipse.ant.AntLaunchConfigurationType"); //$NON-NLS-1$
				wellKnownLaunches.add("org.eclipse.ui.externaltools.ProgramLaunchConfigurationType"); //$NON-NLS-1$
				wellKnownLaunches.add("org.eclipse.cdt.launch.applicationLaunchType"); //$NON-NLS-1$
				wellKnownLaunches.add("org.eclipse.jdt.junit.launchconfig"); //$NON-NLS-1$
				wellKnownLaunches.add("org.eclipse.debug.core.groups.GroupLaunchConfigurationType"); //$NON-NLS-1$
				wellKnownLaunches.add("org.eclipse.jdt.launching.remoteJavaApplication");

				// MicroEJ-specific
				wellKnownLaunches.add("com.fenreren.microEJ.workbench.MicroEJLaunchConfigurationType"); //$NON-NLS-1$
				wellKnownLaunches.add("com.fenreren.microEJ.workbench.MicroEJToolConfigurationType"); //$NON-NLS-1$
				wellKnownLaunches.add("com.fenreren.microEJ.workbench.TestsuiteLaunchConfigurationType"); //$NON-NLS-1$

				wellKnownLaunches.add("org.eclipse.ant.AntLaunchConfigurationType"); //$NON-NLS-1$
				ILaunchConfigurationType[] types = DebugPlugin.getDefault().getLaunchManager()
						.getLaunchConfigurationTypes();
				// Any launch type whose id matches none of the listed ids is added to the filter,
				// which hides it from the Run and Debug dialogs.
				for (int i = types.length; --i >= 0;) {
					ILaunchConfigurationType type = types[i];
					String id = type.getIdentifier();
					boolean found = false;
					for (Iterator iterator = wellKnownLaunches.iterator(); iterator.hasNext();) {
						String wellknown = (String) iterator.next();
						// Uses String.matches, so each listed id is a regular expression; its dots
						// match any character.
						if (id.matches(wellknown)) {
							found = true;
						}
					}
					if (!found) {
						filteredLaunches.add(id);
					}
				}

				// Build the comma-separated list of filtered launch types
				StringBuilder sb = new StringBuilder();
				// Walks backwards so the joined list has no trailing comma; for example ids a and
				// b give "b,a", and an empty list gives an empty string.
				for (int i = filteredLaunches.size(); --i >= 0;) {
					sb.append(filteredLaunches.get(i));
					if (i > 0) {
						sb.append(',');
					}
				}
				// Filter Launchers (Run and Debug Dialog)
				debugPreferences.setValue("org.eclipse.debug.ui.PREF_FILTER_LAUNCH_TYPES", true);
				debugPreferences.setValue("org.eclipse.debug.ui.PREF_FILTER_TYPE_LIST",
						sb.toString());

				// Console Preferences -> Limit console output
				debugPreferences.setValue("Console.limitConsoleOutput", false);

				// Debug Preferences -> Terminate/Restart behavior
				debugPreferences.setValue("org.eclipse.debug.ui.RelaunchAndTerminateLaunchAction", true);

			}

			/**
			 * Configure ANT preferences
			 */
			private void setAntPreferences() {

				AntCorePreferences preferences = AntCorePlugin.getPlugin().getPreferences();

				Property sonarProperty = new Property("skip.sonar", "true");

				Property[] properties = new Property[] { sonarProperty };

				// Replaces all custom Ant properties with this single one.
				preferences.setCustomProperties(properties);

				preferences.updatePluginPreferences();
			}

			/**
			 * Configure ECLIPSE FILE ASSOCIATION PREFERENCES.
			 */
			private void setDefaultFileAssociations() {
				setFileAssociation("md", WIKI_TEXT_EDITOR_ID);

				// IVY
				setFileAssociation("ivy", IVY_EDITOR_ID);
				// Matches only files named ivysettings.xml, unlike the other mappings, which match
				// any name with the given extension.
				setFileAssociation("ivysettings", "xml", IVY_SETTINGS_EDITOR_ID);

				// ANT
				setFileAssociation("microejTool", ANT_EDITOR_ID); // MicroEJ Tool
				setFileAssociation("microejLaunch", ANT_EDITOR_ID); // new file extension for Launches

				// JDT
				setFileAssociation("list", JDT_PROPERTIES_FILE_EDITOR_ID); // Source Bundle List
				setFileAssociation("bundles", JDT_PROPERTIES_FILE_EDITOR_ID); // Bundle List
				setFileAssociation("launch", XML_EDITOR_ID); // new file extension for Launches
				setFileAssociation("microejTask", ANT_EDITOR_ID); // MicroEJ task
				setFileAssociation("options", JDT_PROPERTIES_FILE_EDITOR_ID); // Build options file
				setFileAssociation("ant", ANT_EDITOR_ID);

				// TEXT EDITOR (JDT)
				setFileAssociation("txt", TEXT_EDITOR_ID);
				setFileAssociation("ini", JDT_PROPERTIES_FILE_EDITOR_ID);
				setFileAssociation("kf", JDT_PROPERTIES_FILE_EDITOR_ID); // Kernel - feature file

				setFileAssociation("ilink", XML_EDITOR_ID);
				setFileAssociation("ni",XML_EDITOR_ID);
				setFileAssociation("lscf",XML_EDITOR_ID);
			}

			/**
			 * Configure ANT View preferences
			 */
			private void setAntViewPreferences() {

				final IPreferenceStore antPreferences = AntUIPlugin.getDefault().getPreferenceStore();

				antPreferences.setValue("ignoreAll", true);
			}

			/**
			 * @see {@link #setFileAssociation(String, String, String)}. Default with wildcard preference ("*").
			 * @param fileExt      the extension for the file path
			 * @param mappedIdEditor identifier mapped to the extension
			 */
			private void setFileAssociation(String fileExt, String mappedIdEditor) {
				setFileAssociation("*", fileExt, mappedIdEditor);
			}

			/**
			 * Registers a new File Association to the Editor Registry if the
			 * mappedIdEditor editor can be found.
			 * 
			 * @param fileName     the name of the file path
			 * @param fileExt      the extension for the file path
			 * 
			 * @param mappedIdEditor identifier of the editor for the file association
			 */
			private void setFileAssociation(String fileName, String fileExt, String mappedIdEditor) {

				EditorRegistry editorRegistry = (EditorRegistry) PlatformUI.getWorkbench().getEditorRegistry();

				EditorDescriptor editor = (EditorDescriptor) editorRegistry.findEditor(mappedIdEditor);
				// An association is skipped silently when its editor is not installed.
				if (editor != null) {
					FileEditorMapping fme = new FileEditorMapping(fileName, fileExt);
					fme.addEditor(editor);
					fme.setDefaultEditor(editor);

					IFileEditorMapping[] mappings = editorRegistry.getFileEditorMappings();
					// The existing mappings are copied and the new one is added last; an existing
					// mapping for the same name and extension is not removed first.
					FileEditorMapping[] newMapping = new FileEditorMapping[mappings.length + 1];

					for (int i = 0; i < mappings.length; i++) {
						// The cast assumes every registered mapping is the internal
						// FileEditorMapping class.
						newMapping[i] = (FileEditorMapping) mappings[i];
					}

					newMapping[mappings.length] = fme;

					editorRegistry.setFileEditorMappings(newMapping);
				}
			}

			/**
			 * Disable plug-ins repositories
			 * 
			 */
			private void disableUpdateSites() {

				IProvisioningAgent agent = getProvisioningAgent();
				if (agent == null) {
					// There is no provisioning agent available so don't do anything
					return;
				}

				// Get repositories managers
				IMetadataRepositoryManager manager = (IMetadataRepositoryManager) agent
						.getService(IMetadataRepositoryManager.SERVICE_NAME);
				IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent
						.getService(IArtifactRepositoryManager.SERVICE_NAME);

				// Set plug-ins repositories as disabled
				disableAllRepositories(manager);
				disableAllRepositories(artifactManager);
			}

			/**
			 * Provides a provisioning agent
			 * 
			 * @return a provisioning agent
			 */
			private IProvisioningAgent getProvisioningAgent() {

				// Get provisioning agent provider
				ServiceReference<?> agentProviderServiceReference = Activator.getDefault().getBundle()
						.getBundleContext()
						.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
				if (agentProviderServiceReference == null) {
					return null;
				}
				IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) Activator.getDefault().getBundle()
						.getBundleContext().getService(agentProviderServiceReference);

				// Create a provisioning agent
				try {
					// A null location asks for the agent of the currently running system.
					return agentProvider.createAgent(null);

				} catch (ProvisionException e) {
					Activator.getDefault().logError(e.toString(), e);
					return null;
				}
			}

			/**
			 * Sets all repositories to disabled.
			 *
			 * @param manager
			 *            repository manager
			 */
			private void disableAllRepositories(IRepositoryManager<?> manager) {
				// Get all known repository URIs
				URI[] knownRepositories = manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);

				// And disable
				for (URI repository : knownRepositories) {
					// Affects both metadata and artifact repositories, and both enabled and
					// disabled ones, because REPOSITORIES_ALL is used.
					if (manager.isEnabled(repository))
						manager.setEnabled(repository, false);
				}
			}

			/**
			 * Enable automatic updates on startup
			 */
			private void setAutomaticUpdates() {

			    // Update plug-ins automatically
			    IEclipsePreferences node = InstanceScope.INSTANCE.getNode("org.eclipse.equinox.p2.ui.sdk.scheduler");
			    // Turns on the p2 update scheduler and makes it check for updates at each startup.
			    node.putBoolean("enabled", true);
			    node.put("schedule", "on-startup");
			}
		});

	}

}
