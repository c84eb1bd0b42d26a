/*
 * Reports merge request analysis results to Bitbucket Cloud as a commit status: it builds a client
 * helper from the repository name and the global installation and access token indices, summarizes
 * the added findings into a status with a details link, and posts it on the latest revision of the
 * connector's log.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class BitbucketCloudMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase {

	@Override
	protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
									  MergeRequestAnnotationInput input) throws StorageException {
		// Both indices the helper reads are opened from this global partition.
		SchemaAwareStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();

		BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(getRepositoryName(schedulingParams.connector),
				globalPartition.openGlobalIndex(BitbucketCloudInstallationIndex.class, null),
				globalPartition.openGlobalIndex(AccessTokenIndex.class, null));

		CommitStatus status = createCommitStatus(input, schedulingParams.linkProvider);
		try {
			// Posting failures are logged, not rethrown, so the method returns normally after a
			// failed vote; a StorageException from resolving the installation still propagates.
			clientHelper.postNewCommitStatus(status,
					schedulingParams.latestLogForConnector.getRevision());
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	public static CommitStatus createCommitStatus(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) {
		// Only the count of added findings for voting reaches the status, together with the merge
		// request details link.
		return BitbucketUtils.buildCommitStatus(
				input.getAddedFindingsForVoting().size(), input.createMergeRequestDetailsLink(linkProvider));
	}

	@Override
	protected void addInlineComments(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments) {
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Ties this trigger to the BITBUCKET connector type.
		return ERepositoryConnector.BITBUCKET;
	}
}
