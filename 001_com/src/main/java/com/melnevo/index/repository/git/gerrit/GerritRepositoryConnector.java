package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/** Connector for {@link GerritRepositoryConnection}s. */
@ASolmeRioProcessor(description = "Creates a Gerrit repository connection.")
public class GerritRepositoryConnector extends GitRepositoryConnector {

    /** Name of enclosing parameter for minimum-creation-date-and-revision. */
    public static final String MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER_NAME = "minimum-creation-date-and-revision";

    /** Name of enclosing parameter for Gerrit. */
    public static final String GERRIT_PROJECT_PARAMETER_NAME = "gerrit";

    /** Name of attribute for the Gerrit project. */
    public static final String GERRIT_PROJECT_ATTRIBUTE_NAME = "project";

    /** Name of the Gerrit project. */
    @ASolmeRioFieldParameter(parameter = GERRIT_PROJECT_PARAMETER_NAME, attribute = GERRIT_PROJECT_ATTRIBUTE_NAME, description = "The name of the Gerrit project to analyze.")
    public String projectName;

    /**
     * Gerrit changes that were created before the given date or revision will not get indexed.
     */
    @ASolmeRioFieldParameter(parameter = MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER_NAME, attribute = "value", optional = true)
    public String minimumCreationDateOrRevision;

    /** Read timeout in seconds. */
    @ASolmeRioFieldParameter(optional = true, parameter = "read", attribute = "timeout", description = "Read timeout (seconds, default = 300).")
    public int readTimeoutSeconds = 360;

    /**
     * The number of ref batches in which indexing will happen. It will also affect when the index is
     * pushed to the server. E.g. 3 means 4 times including synchronization.
     */
    @ASolmeRioFieldParameter(parameter = "ref-batches", attribute = "value", optional = true)
    public int numberOfRefBatches = 1;

    /**
     * The authentication mode for the Gerrit REST client. The default is basic authentication.
     */
    @ASolmeRioFieldParameter(optional = true, parameter = "authentication", attribute = "mode", description = "Read timeout (seconds, default = 300).")
    public ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

    /** List of strings representing Gerrit session cookies. */
    private final List<String> cookieStringList = new ArrayList<>();

    /**
     * Fails before building any URL if no project name is configured. The project name is appended
     * to the URL by the connection, not here.
     */
    @Override
    public IRepositoryConnection createConnection() throws RepositoryException {
        ExternalCredentials externalCredentials = getExternalCredentials();

        if (StringUtils.isEmpty(projectName)) {
            throw new RepositoryException("No project given, cannot create Gerrit connection!");
        }

        try {
            // pathSuffix comes from the base connector. The result always ends with "/", so the
            // connection's project-name append yields a single separator.
            URI repositoryURL = GerritRepositoryConnector.getRepositoryURL(externalCredentials, pathSuffix);

            return new GerritRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
                    testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
                    branchPatternSupport, repositoryURL, externalCredentials.username, externalCredentials.password,
                    getWorkingDirectory(),
                    projectId, projectName, gitInfoIndex, includeSubModules, subModuleRecursionDepth, numberOfRefBatches,
                    getPrivateKeyOption(), authenticationMode, cookieStringList, minimumCreationDateOrRevision);
        } catch (URISyntaxException e) {
            throw new RepositoryException("Could not create Git repository connection", e);
        }

    }

    /** Adds a cookie string to the list. */
    @ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
    public void addCookie(
            @ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
        cookieStringList.add(cookieString);
    }

    /** Return the repository URL of the given external credentials configuration. */
    public static URI getRepositoryURL(ExternalCredentials externalCredentials, String pathSuffix)
            throws RepositoryException {
        // Builds the base URL the same way as plain Git connections, then only adds the trailing
        // slash.
        URI baseUrl = GitRepositoryConnector.getRepositoryURL(externalCredentials.uri, pathSuffix);
        String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");
        try {
            return new URI(projectUrl);
        } catch (URISyntaxException e) {
            throw new RepositoryException(e);
        }
    }
}
