/*
 * Builds a per-project map from uniform file path to a hash of that file's text, for comparing
 * file contents between instances. createComparisonInput reads every entry of the local "content"
 * index at the base class's history access option. createComparisonInputLegacy asks a legacy
 * server for the file list and then fetches each file's content in a separate request. Both routes
 * hash through hashContent, so hashes from either source can be matched for the same text.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Creates file contents comparison contributions.
 */
public class FilePathsComparisonContributor extends ProjectComparisonContributorBase {

	/** Constructor. */
	public FilePathsComparisonContributor(IndexLayer indexLayer, String projectId, String projectAlias,
			long endTimestamp) {
		// The arguments reach the base constructor in a different order than this constructor
		// takes them, with the end timestamp second.
		super(indexLayer, endTimestamp, projectId, projectAlias);
	}

	@Override
	public FilePathsComparisonContribution createComparisonInput() throws StorageException {
		TokenElementIndex contentIndex = getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content", getHistoryAccessOption());
		PairList<String, TokenElementInfo> contentEntries = contentIndex.getAllEntries();
		return new FilePathsComparisonContribution(
				"File Contents", this.projectAlias, hashEntries(contentEntries));
	}

	@Override
	public FilePathsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// The XML response is deserialized into a raw List, and the loop below uses its elements
		// as String paths.
		List<String> allFilePaths = HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromXml(List.class),
						ServiceClientUris.Legacy
								.getProject("project-files", serverDetails, getProjectId()))
		);

		Map<String, String> contentHashes = new HashMap<>();
		// Each file costs one HTTP call, so the run time grows with the number of files. An empty
		// file list yields an empty map, and a repeated path overwrites the earlier hash.
		for (String uniformPath : allFilePaths) {
			TokenElementInfo content = HttpRequest.with(serverDetails,
					HttpRequest.get(IDeserializationFormat.fromXml(TokenElementInfo.class),
							ServiceClientUris.Legacy
									.getProject("content", serverDetails, getProjectId(), uniformPath))
			);
			contentHashes.put(uniformPath, hashContent(content));
		}

		return new FilePathsComparisonContribution(
				"File Contents", this.projectAlias, contentHashes);
	}

	private static Map<String, String> hashEntries(PairList<String, TokenElementInfo> contentEntries) {
		return contentEntries
				.mapSecond(FilePathsComparisonContributor::hashContent).toMap();
	}

	/**
	 * Hashes the text as UTF-8 with 128-bit MurmurHash3 and returns Guava's hex form, a
	 * 32-character string, so equal text always gives equal strings.
	 */
	private static String hashContent(TokenElementInfo tokenInfo) {
		return Hashing.murmur3_128()
				.newHasher()
				.putString(tokenInfo.getText(), Charsets.UTF_8)
				.hash()
				.toString();
	}
}
