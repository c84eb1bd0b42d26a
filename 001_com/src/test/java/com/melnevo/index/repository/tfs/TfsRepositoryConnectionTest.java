package com.melnevo.index.repository.tfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.tfs.core.standin.TfvcStandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The TFS connection, set up from the options of the connector's descriptor (behind the licence gate: the test creates
 * the descriptor itself), lists a changeset's changes and the files of the branch path below the branch suffix
 * against the TFVC stand-in.
 */
class TfsRepositoryConnectionTest {

	/** Changes and files of a changeset are those below the branch suffix ("src") of the branch "main". */
	@Test
	void changesAndFilesBelowBranchSuffix(@TempDir Path directory) throws Exception {
		// Changeset 1 adds two sources under "src" and a file under "doc", which lies outside the
		// branch suffix.
		writeChangeset(directory, 1, "add file $/P/main/src/A.java\nadd file $/P/main/src/B.java\n"
				+ "add file $/P/main/doc/readme.txt\n", "P/main/src/A.java", "P/main/src/B.java", "P/main/doc/readme.txt");
		// Changeset 2 edits A, deletes B and adds C and a file outside "src"; the deleted file
		// gets no content.
		writeChangeset(directory, 2, "edit file $/P/main/src/A.java\ndelete file $/P/main/src/B.java\n"
				+ "add file $/P/main/src/C.java\nadd file $/P/main/doc/notes.txt\n", "P/main/src/A.java",
				"P/main/src/C.java", "P/main/doc/notes.txt");
		// Port 0 lets the server take a free port.
		TfvcStandInServer server = new TfvcStandInServer(directory.toFile(), 0);
		server.start();
		try (IRepositoryConnection connection = configureConnector(server.getUri() + "/tfs").createConnection()) {
			CommitTreeRevision second = new CommitTreeRevision("2", "main");
			// Changes of revision 2 relative to revision 1 on the branch "main".
			RepositoryChangeSet changes = connection.getChangeSet(second, new CommitTreeRevision("1", "main"));

			// Paths are relative to "$/P/main/src"; doc/notes.txt is not listed because it lies
			// outside the suffix.
			assertEquals(List.of("C.java"), changes.getPaths(ERepositoryChangeType.ADD));
			assertEquals(List.of("A.java"), changes.getPaths(ERepositoryChangeType.EDIT));
			assertEquals(List.of("B.java"), changes.getPaths(ERepositoryChangeType.DELETE));
			// The crawl at revision 2 holds A and C: B was deleted and "doc" is outside the
			// suffix.
			assertEquals(Set.of("A.java", "C.java"), connection.crawl(second));
			List<byte[]> contents = connection.getContent(List.of("B.java", "C.java"), second);
			// Contents come in the order of the requested paths; the deleted B yields null in its
			// place.
			assertNull(contents.get(0));
			assertEquals("class X {}\n", new String(contents.get(1), StandardCharsets.UTF_8));
		} finally {
			server.stop();
		}
	}

	/**
	 * The connector's validation, as a project's creation runs it, takes the settings that reach the branch path
	 * and refuses a wrong password or a branch path suffix that the default branch does not have with the reason.
	 */
	@Test
	void validationRefusesWrongPasswordAndBranchPathSuffix(@TempDir Path directory) throws Exception {
		writeChangeset(directory, 1, "add file $/P/main/src/A.java\n", "P/main/src/A.java");
		// Only the password "secret" is accepted for alice.
		Files.writeString(directory.resolve("users.properties"), "alice=secret\n");
		TfvcStandInServer server = new TfvcStandInServer(directory.toFile(), 0);
		server.start();
		try {
			String url = server.getUri() + "/tfs";
			// Correct settings must pass without an exception.
			ConnectorUtils.validateConnector(createDescriptor(createIndexLayer(url, "secret"), "src"));
			// Each pair holds a text the refusal must contain and a descriptor with one wrong
			// setting.
			for (Pair<String, TfsRepositoryConnectorDescriptor> refusal : List.of(
					new Pair<>("Could not access the TFS server", createDescriptor(createIndexLayer(url, "wrong"), "src")),
					new Pair<>("Invalid branch path suffix: sources", createDescriptor(createIndexLayer(url, "secret"), "sources")))) {
				ProjectConfigurationException exception = assertThrows(ProjectConfigurationException.class,
						() -> ConnectorUtils.validateConnector(refusal.getSecond()));
				assertTrue(exception.getMessage().contains(refusal.getFirst()), exception.getMessage());
			}
		} finally {
			server.stop();
		}
	}

	/** Without retries configured, a failing request is sent once. */
	@Test
	void failingRequestIsNotRepeatedWithoutRetries() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Loopback and port 0, so the server takes a free local port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Length -1 sends the 500 with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			TfsRepositoryConnector connector = configureConnector(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/tfs");
			// Set after the parameters were read, so it overrides the configured retry count.
			connector.retryPolicy.numberOfRetries = 0;
			try (IRepositoryConnection connection = connector.createConnection()) {
				assertThrows(RepositoryException.class, () -> connection.crawl(new CommitTreeRevision("1", "main")));
			}
			// Exactly one request reached the server.
			assertEquals(1, requests.get());
		} finally {
			// Stops without waiting for exchanges to finish.
			server.stop(0);
		}
	}

	/** Writes a changeset of the stand-in: its changes and the contents of its added or edited files. */
	private static void writeChangeset(Path directory, int number, String changes, String... files) throws Exception {
		Path changeset = directory.resolve("changesets/" + number);
		Files.createDirectories(changeset);
		Files.writeString(changeset.resolve("changeset.properties"),
				"owner=alice\ndate=2024-01-0" + number + "T10:00:00Z\ncomment=Changeset " + number + "\n");
		Files.writeString(changeset.resolve("changes.txt"), changes);
		for (String file : files) {
			Path content = changeset.resolve("files/" + file);
			Files.createDirectories(content.getParent());
			// Every added or edited file has the same content, the one the content assertion
			// expects.
			Files.writeString(content, "class X {}\n");
		}
	}

	/** Returns the storage of a server holding the account "tfs" of Alice with the password on the server. */
	private static IndexLayer createIndexLayer(String url, String password) throws Exception {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// Stored under "tfs", the name the "Account" option refers to.
		indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials("tfs", url, "alice", password));
		return indexLayer;
	}

	/**
	 * Returns the descriptor configured as a project's connector (account "tfs", branch analysis of "main" below
	 * "$/P"), initialized as at the project's creation.
	 */
	private static TfsRepositoryConnectorDescriptor createDescriptor(IndexLayer indexLayer, String branchPathSuffix)
			throws Exception {
		TfsRepositoryConnectorDescriptor descriptor = new TfsRepositoryConnectorDescriptor();
		// Options are set by their display names, as a project's configuration gives them.
		for (Pair<String, String> option : List.of(new Pair<>("Account", "tfs"),
				new Pair<>("Repository identifier", "tfs"), new Pair<>("Path suffix", "$/P"),
				new Pair<>("Enable branch analysis", "true"), new Pair<>("Default branch name", "main"),
				new Pair<>(TfsRepositoryConnectorDescriptor.BRANCH_PATH_SUFFIX_OPTION, branchPathSuffix))) {
			descriptor.getOptionByName(option.getFirst()).setValue(option.getSecond());
		}
		descriptor.init(new ConfigurationInitializationContext(indexLayer, Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER));
		return descriptor;
	}

	/**
	 * Configures the descriptor as a project's connector with the account's server, builds the connector's trigger
	 * parameters and returns the connector that reads them.
	 */
	private static TfsRepositoryConnector configureConnector(String url) throws Exception {
		IndexLayer indexLayer = createIndexLayer(url, "secret");
		TfsRepositoryConnectorDescriptor descriptor = createDescriptor(indexLayer, "src");
		TriggerBuilder trigger = new TriggerBuilder(TfsChangeRetriever.class);
		// Writes the descriptor's settings as block parameters of the trigger.
		descriptor.setCommonParameters(trigger);

		// The connector of a new retriever takes the parameters as the retriever's own connector
		// would.
		TfsRepositoryConnector connector = new TfsChangeRetriever().connector;
		for (int i = 0; i < trigger.getBlockParameters().size(); i++) {
			// Each parameter name has the form "parameter.attribute"; a name without a dot would
			// fail on index 1.
			String[] parameter = trigger.getBlockParameters().getFirst(i).split("\\.");
			// Fails when no member reads a parameter, so a setting the connector ignores is
			// noticed.
			assertTrue(setParameter(connector, parameter[0], parameter[1], trigger.getBlockParameters().getSecond(i)),
					"The connector reads no parameter " + parameter[0]);
		}
		// The indexes are set by hand; the in-memory stores start empty.
		connector.externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		connector.uniformPathCasingIndex = new UniformPathCasingIndex(new InMemoryStore());
		connector.repositoryInfoIndex = new TfsRepositoryInfoIndex(new InMemoryStore());
		return connector;
	}

	/**
	 * Sets the value of a trigger parameter on the processor's annotated field or method (or on those of its
	 * parameter objects); returns whether the processor reads the parameter.
	 */
	private static boolean setParameter(Object processor, String parameter, String attribute, String value)
			throws Exception {
		// Walks up to Object, as annotated members may be declared by a superclass.
		for (Class<?> type = processor.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				ASolmeRioFieldParameter annotation = field.getAnnotation(ASolmeRioFieldParameter.class);
				if (annotation != null && annotation.parameter().equals(parameter)
						&& annotation.attribute().equals(attribute)) {
					// Boolean fields get the parsed value; every other field is given the string
					// as it is.
					field.set(processor, field.getType() == boolean.class ? (Object) Boolean.parseBoolean(value) : value);
					return true;
				}
				// Parameter objects are searched recursively; the first member that reads the
				// parameter wins.
				if (field.isAnnotationPresent(ASolmeRioParameterObject.class)
						&& setParameter(field.get(processor), parameter, attribute, value)) {
					return true;
				}
			}
			for (Method method : type.getDeclaredMethods()) {
				ASolmeRioParameter annotation = method.getAnnotation(ASolmeRioParameter.class);
				// Methods are matched by parameter name only, not by attribute, and take the value
				// as their one argument.
				if (annotation != null && annotation.name().equals(parameter)) {
					method.invoke(processor, value);
					return true;
				}
			}
		}
		// No field or method of the type chain reads the parameter.
		return false;
	}
}
