package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface describing the Gerrit REST API endpoints used by Melnevo. This
 * uses the Retrofit library to create an implementation capable of executing
 * the described REST calls.
 */
public interface IGerritRestApi {

	/** Content type header used by Retrofit calls. */
	String CONTENT_TYPE_JSON_HEADER = "content-type: application/json";

	/** Accept header used by Retrofit calls. */
	String ACCEPT_JSON_HEADER = "accept: application/json";

	/** Queries gerrit for all projects on the configured instance. */
	@GET("a/projects/")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<ResponseBody> getProjects();

	/**
	 * Queries Gerrit for the changes matching the query using the pagination
	 * specified in the S parameter.
	 *
	 * @param query   the query string, already encoded
	 * @param options the options to parameterize the results returned. Some
	 *                fields will only be populated if the appropriate option is
	 *                specified.
	 * @param S       the number of changes to skip.
	 */
	@GET("a/changes/")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<List<ChangeInfo>> queryChanges(@Query(value = "q", encoded = true) String query,
			@Query(value = "o", encoded = true) String options, @Query(value = "S", encoded = true) int S);

	/**
	 * Retrieves a change with labels and detailed labels
	 *
	 * @param changeId use either change number or id, e.g. 1234
	 */
	@GET("a/changes/{changeId}")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<ChangeInfo> getChange(@Path("changeId") String changeId);

	/**
	 * Retrieves a change with labels, detailed labels, detailed accounts, reviewer
	 * updates, and messages.
	 *
	 * @param changeId use either change number or id, e.g. 1234
	 */
	@GET("a/changes/{changeId}/detail")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<ChangeInfo> getChangeDetail(@Path("changeId") String changeId);

	/**
	 * Uploads a new review for a change. Can be used to post a code review by
	 * posting a vote (range -2, +2).
	 *
	 * @param changeId    use either change number or id, e.g. 1234
	 * @param commitHash  the git commit hash from which the change originated,
	 *                    e.g. 'current'
	 * @param reviewInput the parameters needed to create a review for a change
	 */
	@POST("a/changes/{changeId}/revisions/{commitHash}/review")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<ReviewInfo> uploadReview(@Path("changeId") String changeId, @Path("commitHash") String commitHash,
			@Body ReviewInput reviewInput);

	/**
	 * Lists the files that were modified, added or deleted in a revision.
	 *
	 * @param changeId    use either change number or id, e.g. 1234
	 * @param commitHash  the git commit hash from which the change originated,
	 *                    e.g. 'current'
	 */
	@GET("a/changes/{changeId}/revisions/{revision}/files/")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<Map<String, FileInfo>> getChangedFiles(@Path("changeId") String changeId,
			@Path("revision") String commitHash);
}
