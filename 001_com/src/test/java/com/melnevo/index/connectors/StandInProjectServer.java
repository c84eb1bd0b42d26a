package com.melnevo.index.connectors;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.MelnevoServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;

/**
 * The server in a storage folder with the sample analysis profile, a base URL and a working directory, on which a
 * test creates projects with a connector to a stand-in. The licence stays in force: the test registers the
 * connector's descriptor itself, as the bundle context of a licensed instance would.
 */
public class StandInProjectServer implements AutoCloseable {

	/** The server. */
	private final MelnevoServer server;

	/** Starts the server in the folder (storage and working directory below it). */
	public StandInProjectServer(File directory) throws Exception {
		server = new MelnevoServer(new File(directory, "storage"));
		server.start();
		server.loadFile(new File("samples/sample.tsanalysisprofile"));
		ServerOptionIndex options = server.getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
		BaseUrlOption baseUrl = new BaseUrlOption();
		baseUrl.baseUrl = "http://127.0.0.1:8080/";
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				BaseUrlOption.OPTION_NAME, null, baseUrl, options);
		MelnevoWorkingDirectoryOption workingDirectory = new MelnevoWorkingDirectoryOption();
		workingDirectory.workingDirectory = new File(directory, "work").getAbsolutePath();
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				MelnevoWorkingDirectoryOption.OPTION_NAME, null, workingDirectory, options);
	}

	/** Returns the server's index layer. */
	public IndexLayer getIndexLayer() {
		return server.getIndexLayer();
	}

	/**
	 * Stores the account, registers the connector's descriptor and creates the project with that connector through
	 * the project's creation code (which validates the connector against its server).
	 */
	public void createProject(String projectId, Class<? extends ConnectorDescriptorBase> descriptor, String type,
			ExternalCredentials account, Map<String, String> options) throws Exception {
		server.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(account);
		ConfigRegistry.getInstance().addConnectorDescriptor(descriptor);
		ProjectConfiguration configuration = new ProjectConfiguration(projectId, projectId, "Sample Java profile");
		ConnectorConfiguration connector = new ConnectorConfiguration(type);
		connector.setOptionValue("Account", account.credentialsName);
		options.forEach(connector::setOptionValue);
		configuration.addConnector(connector);
		new ProjectCreator(server.getIndexLayer(), new SpecificationLoader(), Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER).createProject(configuration);
	}

	/** Writes the files (path, content, path, content, ...) into the work tree and commits them at the given time. */
	public static RevCommit commit(Git git, long time, String message, String... pathsAndContents) throws Exception {
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			File file = new File(git.getRepository().getWorkTree(), pathsAndContents[i]);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), pathsAndContents[i + 1], StandardCharsets.UTF_8);
		}
		git.add().addFilepattern(".").call();
		PersonIdent author = new PersonIdent("Alice", "alice@example.com", new Date(time), TimeZone.getTimeZone("UTC"));
		return git.commit().setMessage(message).setAuthor(author).setCommitter(author).call();
	}

	/** Stops the server. */
	@Override
	public void close() throws Exception {
		server.stop();
	}
}
