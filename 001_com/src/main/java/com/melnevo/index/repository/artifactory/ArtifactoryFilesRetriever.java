/*
 * Collects the names of all entries inside the newest archives on the default branch. fetchFiles
 * builds a client and a throwaway repository info from the connector options. It searches items
 * matching the name and path patterns and keeps archives whose path resolves to the default
 * branch. Of those, only the ones sharing the highest timestamp are kept. The zip entries of each
 * remaining archive are then walked. The repository info is backed by in-memory indexes and
 * tolerates extraction failures, so nothing is persisted. Repository and storage errors both
 * surface as bad requests.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.IFilesRetriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * {@link IFilesRetriever} for Artifactory. Collects the file paths contained in the latest archives on the
 * default branch.
 */
public class ArtifactoryFilesRetriever implements IFilesRetriever {

	private final ExternalCredentialsIndex externalCredentialsIndex; 

	public ArtifactoryFilesRetriever(ExternalCredentialsIndex externalCredentialsIndex) {
		this.externalCredentialsIndex = externalCredentialsIndex;
	}

	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username,
									 ExternalCredentials credentials,
									 ConnectorConfiguration connectorConfiguration,
									 String projectId)
			throws ServiceException {
		String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");
		SimpleArtifactoryClient client = new SimpleArtifactoryClient(credentials.uri, credentials.username,
				credentials.password, publicContextPath);
		ArtifactoryRepositoryInfo info = createArtifactoryRepositoryInfo(connectorConfiguration, credentials);

		try {
			String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
			List<SimpleArtifactoryClient.ItemData> archiveFiles =
					client.findItems(info.repositoryName, info.getNameSearchPatterns(),
							info.getPathSearchPatterns(), 0L);
			List<String> archivePaths = getLatestArchivePathsOnBranch(archiveFiles, info, defaultBranchName);
			return extractFilePathsFromArchives(client, info, archivePaths);
		} catch (RepositoryException | StorageException e) {
			// Both failure kinds are reported as a bad request carrying the underlying message,
			// since they usually stem from the supplied configuration or credentials.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	private static List<String> extractFilePathsFromArchives(SimpleArtifactoryClient client,
															 ArtifactoryRepositoryInfo info,
															 List<String> archivePaths)
			throws StorageException, RepositoryException {
		List<String> filePaths = new ArrayList<>();
		// Entry names from all archives are appended into one list in archive order. Names that
		// occur in several archives therefore appear once per archive.
		for (String path : archivePaths) {
			client.forEachZipEntryInArchive(info.repositoryName, path,
					(zis, zipEntry) -> filePaths.add(zipEntry.getName()));
		}
		return filePaths;
	}

	/**
	 * From all archives present in Artifactory, collects the paths to the archives with the latest timestamp on the
	 * default branch
	 */
	private static List<String> getLatestArchivePathsOnBranch(List<SimpleArtifactoryClient.ItemData> archiveFiles,
															  ArtifactoryRepositoryInfo info,
															  String defaultBranchName) throws RepositoryException {
		List<String> archivePaths = new ArrayList<>();
		// Keeps every archive that ties for the maximum timestamp. For example, timestamps 5, 3,
		// 5, 7 yield [first] after 5, skip 3, give [first, third] after the second 5, then 7
		// clears the list to [fourth]. Starting at 0 means archives with negative timestamps are
		// never kept.
		long latestTimestamp = 0;
		for (SimpleArtifactoryClient.ItemData archiveFile : archiveFiles) {
			String fullPath = archiveFile.getFullPath();
			Optional<String> pathBranch = info.determineBranchName(fullPath, defaultBranchName);
			// Archives whose branch cannot be determined, or that belong to another branch, are
			// ignored.
			if (pathBranch.isPresent() && pathBranch.get().equals(defaultBranchName)) {
				Optional<Pair<String, Long>> revisionAndTimestamp = ArtifactoryRepositoryConnection
						.determineRevisionAndTimestamp(info, fullPath, archiveFile, defaultBranchName);

				// Archives for which no revision and timestamp can be derived are skipped rather
				// than failing the whole listing.
				if (!revisionAndTimestamp.isPresent()) {
					continue;
				}

				long currentTimestamp = revisionAndTimestamp.get().getSecond();
				if (currentTimestamp < latestTimestamp) {
					continue;
				}

				if (currentTimestamp > latestTimestamp) {
					archivePaths.clear();
					latestTimestamp = currentTimestamp;
				}

				archivePaths.add(fullPath);
			}
		}
		return archivePaths;
	}

	/**
	 * Fills the info in order: raw options, then search patterns, then completeInfo with
	 * credentials and the path suffix. Extraction failures are tolerated. Empty in-memory stores
	 * replace the persistent foreign commit tree and archive indexes, so the listing writes no
	 * project state.
	 */
	private ArtifactoryRepositoryInfo createArtifactoryRepositoryInfo(ConnectorConfiguration connectorConfiguration,
																	  ExternalCredentials credentials) {
		ArtifactoryRepositoryInfo info = new ArtifactoryRepositoryInfo();
		initializeRepositoryInfoFromConnectorOptions(info, connectorConfiguration);
		addNameAndPathSearchPatterns(info, connectorConfiguration);
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		info.completeInfo(credentials, pathSuffix, externalCredentialsIndex);
		info.ignoreExtractionFailures = true;
		info.foreignCommitTreeIndex = new CommitTreeIndex(new InMemoryStore());
		info.archiveIndex = new ArtifactoryArchiveIndex(new InMemoryStore());
		return info;
	}

	/** Extracts options of the connector configuration and uses them to initialize the repository information */
	private static void initializeRepositoryInfoFromConnectorOptions(ArtifactoryRepositoryInfo info,
																	  ConnectorConfiguration connectorConfiguration) {
		info.repositoryName = connectorConfiguration.getOptionValue("Repository");
		info.branchExtractionPattern = connectorConfiguration.getOptionValue("Branch Extraction Pattern");
		info.timestampExtractionPattern = connectorConfiguration.getOptionValue("Timestamp Extraction Pattern");
		info.timestampInterpretation = connectorConfiguration.getOptionValue("Timestamp Interpretation");
		info.prefixExtractionPattern = connectorConfiguration.getOptionValue("Prefix Extraction Pattern");
	}

	/** Adds all name and path search patterns provided in the connector configuration */
	private static void addNameAndPathSearchPatterns(ArtifactoryRepositoryInfo info,
													  ConnectorConfiguration connectorConfiguration) {
		String nameSearchPattern = connectorConfiguration.getOptionValue("Name Search Pattern");
		String pathSearchPattern = connectorConfiguration.getOptionValue("Path Search Pattern");
		// Each option is split on commas and every piece is added unchanged. For example, "*.zip,
		// *.jar" yields "*.zip" and " *.jar", keeping the leading space.
		for (String pattern : nameSearchPattern.split(",")) {
			info.addNameSearchPattern(pattern);
		}
		for (String pattern : pathSearchPattern.split(",")) {
			info.addPathSearchPattern(pattern);
		}
	}
}
