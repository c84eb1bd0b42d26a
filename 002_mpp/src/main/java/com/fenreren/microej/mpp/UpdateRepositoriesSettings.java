package com.fenreren.microej.mpp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.model.ElementUtils;
import org.eclipse.equinox.internal.p2.ui.model.MetadataRepositoryElement;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.ProvisioningListener;
import org.eclipse.equinox.internal.provisional.p2.repository.RepositoryEvent;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.osgi.service.prefs.BackingStoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Initializes the p2 update repositories and automatic update check at startup.
 */
@SuppressWarnings("restriction")
public class UpdateRepositoriesSettings {

    /** Preference node of the automatic update scheduler. */
    private static final String PI_UPDATE_SCHEDULER = "org.eclipse.equinox.p2.ui.sdk.scheduler"; //$NON-NLS-1$

    private static final String PI_CONFIG_INI = "com.fenreren.microej.mpp.product"; //$NON-NLS-1$
    private static final String P2_REPOSITORY_URL = PI_CONFIG_INI + "/P2_REPOSITORY_URL"; //$NON-NLS-1$
    private static final String LOC_CONFIG_INI = String.format("platform:/plugin/%s/config.ini", PI_CONFIG_INI); //$NON-NLS-1$
    private static final String LOC_REPOSITORIES_XML = String.format("platform:/meta/%s/p2-repositories.xml", "com.fenreren.microej.mpp"); //$NON-NLS-1$ //$NON-NLS-2$

    /** Update repositories initialized flag. */
    private static final String PREF_P2_REPOSITORIES_INITIALIZED = "microej.p2.repositories.initialized"; //$NON-NLS-1$

    /** General custom repository name. */
    private static final String P2_REPOSITORY_NAME = "The %s Updates"; //$NON-NLS-1$

    /** General properties. */
    private static final String PROP_ENABLED = "enabled"; //$NON-NLS-1$
    private static final String PROP_NAME = "name"; //$NON-NLS-1$
    private static final String PROP_SCHEDULE = "schedule"; //$NON-NLS-1$

    /** Automatic update frequency constants. */
    private static final String ON_STARTUP = "on-startup"; //$NON-NLS-1$

    /** Repositories XML file locations. */
    private static final String ELT_REPOSITORIES = "repositories"; //$NON-NLS-1$
    private static final String ELT_REPOSITORY = "repository"; //$NON-NLS-1$

    /** File locations. */
    private URI repositoriesFileURI;
    private URI microEJUpdateURI;

    /**
     * Configures the automatic update check and the user update sites.
     */
    public static void configure() {
        UpdateRepositoriesSettings configuration = new UpdateRepositoriesSettings();
        // The update schedule is set first and does not depend on the repository setup below.
        configuration.checkAutomaticUpdatesOnStartup();
        configuration.configureUserRepositories();
    }

    private static MetadataRepositoryElement newElement(String name, URI uri, boolean enabled) {
        MetadataRepositoryElement element = new MetadataRepositoryElement(null, uri, enabled);
        element.setNickname(name);
        return element;
    }

    private static Element createRepositoryNode(IMetadataRepositoryManager metaManager, Document document, Element root, URI uri, boolean enabled) {
        Element repository = document.createElement(ELT_REPOSITORY);
        root.appendChild(repository);
        repository.setAttribute(PROP_NAME, getRepositoryName(metaManager, uri));
        repository.setAttribute(PROP_ENABLED, String.valueOf(enabled));
        repository.appendChild(document.createCDATASection(uri.toString()));
        return repository;
    }

    private static String getRepositoryName(IMetadataRepositoryManager manager, URI uri) {
        String name = manager.getRepositoryProperty(uri, IRepository.PROP_NICKNAME);
        // Falls back to the name property when the nickname is null or only whitespace; the result
        // can still be null.
        if ((name == null) || name.matches("\\s*")) { //$NON-NLS-1$
            name = manager.getRepositoryProperty(uri, PROP_NAME);
        }
        return name;
    }

    /**
     * Reset the plugin user preferences for metadata repositories (update sites).
     */
    private void configureUserRepositories() {
        try {
            ProvisioningUI ui = ProvisioningUI.getDefaultUI();
            IMetadataRepositoryManager metaManager = ProvUI.getMetadataRepositoryManager(ui.getSession());
            int visibilityFlags = ui.getRepositoryTracker().getMetadataRepositoryFlags();

            try {
                // Check if a file is already available
                Document document = readUserRepositories();
                if (document == null) {
                    // No file yet: build it from the manager's current sites with the product site
                    // first, then load it back so the manager takes on the states that were just
                    // written.
                    document = saveUserRepositories(metaManager, visibilityFlags, true);
                }
                loadUserRepositories(document, ui);
            } finally {
                // Runs in finally so later repository events still rewrite the file even when
                // reading, creating or loading the file failed.
                watchMetadataRepositoryPreferences(ui, metaManager, visibilityFlags);
            }
        } catch (IllegalArgumentException | IOException e) {
            Activator.getDefault().logError(e.getMessage(), e);
        }
    }

    /**
     * Request the automatic update on startup.
     */
    private void checkAutomaticUpdatesOnStartup() {
        IEclipsePreferences node = DefaultScope.INSTANCE.getNode(PI_UPDATE_SCHEDULER);
        // The flag is only read here and never set in this class, so the schedule is written on
        // every startup unless something else sets it in the default scope.
        if (!node.getBoolean(PREF_P2_REPOSITORIES_INITIALIZED, false)) {
            // Configure unless already done (microej.p2.repositories.initialized)
            // - schedule enabled = true (to check updates at startup)
            // - immediate schedule (check occurs as soon as the Platform is loaded)
            node.putBoolean(PROP_ENABLED, true);
            node.put(PROP_SCHEDULE, ON_STARTUP);
            try {
                // A failed flush is only logged; the values stay in memory for this session.
                node.flush();
            } catch (BackingStoreException e) {
                Activator.getDefault().logWarning(e.getMessage());
            }
        }
    }

    /**
     * Registers a listener on the provisioning event bus that rewrites the user update site knowledge base
     * (p2-repositories.xml) on each repository event.
     * @param ui
     * @param metaManager
     * @param visibilityFlags
     */
    private void watchMetadataRepositoryPreferences(ProvisioningUI ui, IMetadataRepositoryManager metaManager, int visibilityFlags) {
        IProvisioningAgent agent = ui.getSession().getProvisioningAgent();
        IProvisioningEventBus eventBus = (IProvisioningEventBus) agent.getService(IProvisioningEventBus.SERVICE_NAME);
        if (eventBus == null) {
            // No listener to track changes on update sites
            Activator.getDefault().logWarning("No provisioning event bus found ... user repositories watch will be disabled"); //$NON-NLS-1$
        } else {
            eventBus.addListener(new ProvisioningListener() {
                /**
                 * Catch the change event over the update sites and trigger the write of the database.
                 */
                @Override
                public void notify(EventObject o) {
                    if (o instanceof RepositoryEvent) {
                        try {
                            // Runs on every RepositoryEvent and always passes false, so the
                            // product site is not forced back in and disabled sites stay disabled.
                            saveUserRepositories(metaManager, visibilityFlags, false);
                        } catch (IOException e) {
                            Activator.getDefault().logError(e.getMessage(), e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Dump the defined update sites (repositories XML knowledge base).
     * <p>
     * Disabled sites are written after the enabled ones.
     * </p>
     * @param metaManager
     * @param visibilityFlags
     * @param addMejRepo whether the product update site is added first
     */
    private Document saveUserRepositories(IMetadataRepositoryManager metaManager, int visibilityFlags, boolean addMejRepo) throws IOException {
        try {
            URI[] currentlyEnabled = metaManager.getKnownRepositories(visibilityFlags);
            // Adding REPOSITORIES_DISABLED to the same flags returns only the disabled sites, so
            // the two arrays do not overlap and each site is written once.
            URI[] currentlyDisabled = metaManager.getKnownRepositories(visibilityFlags | IRepositoryManager.REPOSITORIES_DISABLED);

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.newDocument();
            Element root = document.createElement(ELT_REPOSITORIES);
            document.appendChild(root);

            // Maintain the URI for avoiding twice the same
            URI mejURI = null;
            // Add the MicroEJ update point to enforce it is accessible
            if (addMejRepo) {
                mejURI = getMicroEJRepositoryURI();
                if (mejURI == null) {
                    // No MicroEJ update URL
                    Activator.getDefault().logWarning(String.format("No %s update URL configured, aborting update configuration", Platform.getProduct().getName())); //$NON-NLS-1$
                } else {
                    Element element = createRepositoryNode(metaManager, document, root, mejURI, true);
                    // Override the name
                    element.setAttribute(PROP_NAME, String.format(P2_REPOSITORY_NAME, Platform.getProduct().getName()));
                }
            }

            // Write the enabled sites
            for (URI uri : currentlyEnabled) {
                // Skips the product site here because it was already written first; mejURI stays
                // null when addMejRepo is false, so nothing is skipped then.
                if ((mejURI == null) || !mejURI.equals(uri)) {
                    // On the first save (addMejRepo true) every other enabled site is written as
                    // disabled, so only the product site stays enabled. Later saves from the event
                    // listener keep the enabled state as the manager reports it.
                    createRepositoryNode(metaManager, document, root, uri, addMejRepo == false);
                }
            }

            // Write the disabled sites
            for (URI uri : currentlyDisabled) {
                if ((mejURI == null) || !mejURI.equals(uri)) {
                    createRepositoryNode(metaManager, document, root, uri, false);
                }
            }

            /*
             * Dump the document in the file (p2-repositories.xml for the master p2 database)
             * using a direct file access.
             */

            URI uri = getRepositoriesXmlLocation();
            Path path = Paths.get(uri);
            DOMSource source = new DOMSource(document);

            // The metadata area may not exist yet on a fresh workspace; the writer below fails
            // without the parent directory.
            if (!Files.isDirectory(path.getParent())) {
                Files.createDirectories(path.getParent());
            }

            // Replaces any existing file; try-with-resources closes the writer even when transform
            // throws.
            try (Writer writer = Files.newBufferedWriter(path)) {
                StreamResult result = new StreamResult(writer);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform(source, result);
            }
            return document;
        } catch (ParserConfigurationException | TransformerException e) {
            // Parser and transformer failures are wrapped so callers handle a single IOException
            // type.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads the user update site in the plugin-wide knowledge base (p2-repositories.xml).
     * @throws IOException when an error occurs
     */
    private Document readUserRepositories() throws IOException {
        URI uri = getRepositoriesXmlLocation();
        Path path = Paths.get(uri);
        Document document = null;
        // A missing file (or a non-regular one) yields null, which the caller treats as first run.
        if (Files.isRegularFile(path)) {
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(false);
                builderFactory.setValidating(false);
                builderFactory.setIgnoringComments(true);
                // No DOCTYPE, hence no external entities, in the repositories file
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
                builderFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();

                // Parsed from the URI string rather than the Path; any parse error becomes an
                // IOException.
                document = builder.parse(uri.toString());
            } catch (ParserConfigurationException | SAXException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return document;
    }

    /**
     * Loads the user update sites from file. The preferences are updated accordingly.
     * @param repositories
     */

    private static void loadUserRepositories(Document repositories, ProvisioningUI ui) {
        List<MetadataRepositoryElement> elements = new ArrayList<>();
        NodeList childNodes = repositories.getElementsByTagName(ELT_REPOSITORY);

        int repositoriesCount = childNodes.getLength();
        for (int i = 0; i < repositoriesCount; i++) {
            // getElementsByTagName returns only elements, so the cast always holds.
            Element node = (Element) childNodes.item(i);

            // Extract name and enabled state
            String name = node.getAttribute(PROP_NAME);
            // Any value other than "true" (case ignored), including a missing attribute, gives
            // disabled.
            Boolean enabled = Boolean.valueOf(node.getAttribute(PROP_ENABLED));

            // Get the uri to process and remove the ...[CDATA[ and its closing ]]
            // Use a regex to select data except the trailing spaces (note the searched string is surrounded by (...))
            String uri = node.getTextContent().replaceAll("^\\s*[CDATA[\\s*(.+)\\s*]]\\s*$", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
            elements.add(newElement(name, URI.create(uri), enabled));
        }
        // Applies the full list to the manager; sites missing from the list are treated as
        // removed.
        ElementUtils.updateRepositoryUsingElements(ui, elements.toArray(new MetadataRepositoryElement[elements.size()]));
    }

    /**
     * Returns the p2 repositories database (p2-repositories.xml).
     * @throws IOException
     */
    private URI getRepositoriesXmlLocation() throws IOException {
        // Resolved once and cached per instance; an instance lives for one configure() call plus
        // its listener.
        if (repositoriesFileURI == null) {
            // From the bundle
            URL url = FileLocator.resolve(new URL(LOC_REPOSITORIES_XML));
            // Converts the platform URL to a file URL so that Paths.get can use it.
            url = FileLocator.toFileURL(url);
            try {
                repositoriesFileURI = URIUtil.toURI(url);
            } catch (URISyntaxException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return repositoriesFileURI;
    }

    /**
     * Opens the config.ini and get the update repository location.
     * @throws IOException
     */
    private URI getMicroEJRepositoryURI() throws IOException {
        // A missing key leaves the field null, so the file is read again on the next call and null
        // is returned.
        if (microEJUpdateURI == null) {
            URL iniURL = FileLocator.resolve(new URL(LOC_CONFIG_INI));
            try (InputStream reader = iniURL.openStream()) {
                Properties props = new Properties();
                props.load(reader);
                // Get MicroEJ repository URI
                String uriStr = props.getProperty(P2_REPOSITORY_URL);
                if (uriStr == null) {
                    Activator.getDefault().logWarning(Platform.getProduct().getName() + " Update repository not defined"); //$NON-NLS-1$
                } else {
                    // URI.create throws IllegalArgumentException for a malformed value, which
                    // configureUserRepositories catches and logs.
                    microEJUpdateURI = URI.create(uriStr);
                }
            }
        }
        return microEJUpdateURI;
    }
}
