package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.BidirectionalMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Work item tracking of the Azure DevOps (TFS) REST API. */
public interface IWorkItemRestClient {

	/** Returns the definitions of all work item fields. */
	@GET("_apis/wit/fields")
	Call<FieldDefinitions> getFieldDefinitions();

	/**
	 * Runs the given WIQL query and returns the IDs of the matching work items.
	 * Dates in the query are compared with their time.
	 */
	@POST("_apis/wit/wiql?timePrecision=true")
	Call<WiqlQueryResult> getWorkItemIds(@Body WiqlQuery query);

	/**
	 * Returns the work items with the given comma separated IDs (at most 200)
	 * with the given comma separated fields (reference names).
	 */
	@GET("_apis/wit/workitems")
	Call<WorkItemList> getWorkItems(@Query("ids") String ids, @Query("fields") String fields);

	/** Returns the work items with the given comma separated IDs with all fields and their relations. */
	@GET("_apis/wit/workitems?$expand=relations")
	Call<WorkItemList> getWorkItemsWithRelations(@Query("ids") String ids);

	/**
	 * Returns a page of revisions of the work item, skipping the given number of
	 * revisions; the expand option (e.g. "relations") may be null.
	 */
	@GET("_apis/wit/workitems/{id}/revisions")
	Call<WorkItemList> getWorkItemRevision(@Path("id") String id, @Query("$skip") int skip,
			@Query("$expand") String expandOption);

	/** The field definitions. */
	class FieldDefinitions {

		/** The fields. */
		@JsonProperty("value")
		private List<FieldDefinition> fields = new ArrayList<>();

		/** Returns a map from the (display) name of each field to its reference name. */
		public BidirectionalMap<String, String> getNameToReferenceNameMapping() {
			BidirectionalMap<String, String> mapping = new BidirectionalMap<>();
			// An explicit "value": null in the response replaces the initial empty list, and this
			// check turns it into an empty mapping.
			if (fields != null) {
				for (FieldDefinition field : fields) {
					mapping.put(field.name, field.referenceName);
				}
			}
			return mapping;
		}
	}

	/** Definition of a field. */
	class FieldDefinition {

		/** Display name, e.g. "Title". */
		@JsonProperty("name")
		private String name;

		/** Reference name, e.g. "System.Title". */
		@JsonProperty("referenceName")
		private String referenceName;
	}

	/** A WIQL query. */
	class WiqlQuery {

		/** The query text. */
		@JsonProperty("query")
		private final String query;

		/** Constructor. */
		public WiqlQuery(String query) {
			this.query = query;
		}
	}

	/** Result of a WIQL query. */
	class WiqlQueryResult {

		/** References to the matching work items. */
		@JsonProperty("workItems")
		private List<WorkItemReference> workItems = new ArrayList<>();

		/** Returns the IDs of the matching work items in query order. */
		public List<String> getWorkItemIds() {
			List<String> ids = new ArrayList<>();
			if (workItems != null) {
				for (WorkItemReference workItem : workItems) {
					// The numeric ID becomes decimal text, for example 42 gives "42". This matches
					// the comma-separated IDs that getWorkItems expects.
					ids.add(String.valueOf(workItem.id));
				}
			}
			return ids;
		}
	}

	/** Reference to a work item. */
	class WorkItemReference {

		/** ID of the work item. */
		@JsonProperty("id")
		private long id;
	}

	/** A list of work items (or of revisions of one). */
	class WorkItemList {

		/** The work items. */
		@JsonProperty("value")
		private List<TfsWorkItem> workItems = new ArrayList<>();

		/** @see #workItems */
		public List<TfsWorkItem> getWorkItems() {
			// An explicit "value": null gives a new empty list. Otherwise the deserialized list
			// itself is returned, so changing it changes this object.
			if (workItems == null) {
				return new ArrayList<>();
			}
			return workItems;
		}
	}
}
