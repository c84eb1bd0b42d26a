package com.melnevo.index.connectors;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.MelnevoServer;

import java.io.File;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;

/**
 * The server in a storage folder with the sample analysis profile and a base URL, on which a test creates projects
 * with a connector to a stand-in. The licence stays in force: the test registers the connector's descriptor itself, as
 * the bundle context of a licensed instance would.
 */
public class StandInProjectServer implements AutoCloseable {

	/** The server. */
	private final MelnevoServer server;

	/** Starts the server in the storage folder. */
	public StandInProjectServer(File storageDirectory) throws Exception {
		server = new MelnevoServer(storageDirectory);
		server.start();
		server.loadFile(new File("samples/sample.tsanalysisprofile"));
		BaseUrlOption baseUrl = new BaseUrlOption();
		baseUrl.baseUrl = "http://127.0.0.1:8080/";
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				BaseUrlOption.OPTION_NAME, null, baseUrl, server.getIndexLayer().openGlobalStorageSystem()
						.openGlobalIndex(ServerOptionIndex.class, null));
	}

	/** Returns the server. */
	public MelnevoServer getServer() {
		return server;
	}

	/**
	 * Stores the account, registers the connector's descriptor and creates the project with that connector through
	 * the project's creation code (which validates the connector against its server).
	 */
	public void createProject(String projectId, Class<? extends ConnectorDescriptorBase> descriptor, String type,
			ExternalCredentials account, Map<String, String> options) throws Exception {
		server.getIndexLayer().openGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class, null)
				.setExternalCredentials(account);
		ConfigRegistry.getInstance().addConnectorDescriptor(descriptor);
		ProjectConfiguration configuration = new ProjectConfiguration(projectId, projectId, "Sample Java profile");
		ConnectorConfiguration connector = new ConnectorConfiguration(type);
		connector.setOptionValue("Account", account.credentialsName);
		options.forEach(connector::setOptionValue);
		configuration.addConnector(connector);
		new ProjectCreator(server.getIndexLayer(), new SpecificationLoader(), Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER).createProject(configuration);
	}

	/** Stops the server. */
	@Override
	public void close() throws Exception {
		server.stop();
	}
}
