package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Service hook subscriptions of the Azure DevOps REST API. The base URL of the
 * client is the organization (collection) without project.
 */
public interface ISubscriptionRestClient {

	/** Returns all service hook subscriptions. */
	@GET("_apis/hooks/subscriptions")
	Call<ValueList<Subscription>> getSubscriptions();

	/** Creates the given subscription. */
	@POST("_apis/hooks/subscriptions")
	Call<Subscription> createSubscription(@Body Subscription subscription);

	/** Replaces the subscription with the given ID. */
	@PUT("_apis/hooks/subscriptions/{subscriptionId}")
	Call<Subscription> replaceSubscription(@Path("subscriptionId") String subscriptionId,
			@Body Subscription subscription);

	/** A service hook subscription. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	class Subscription {

		/** Status of an active subscription. */
		public static final String STATUS_ENABLED = "enabled";

		/** ID of the subscription, null for new ones. */
		@JsonProperty("id")
		private String id;

		/** Status, e.g. "enabled" or "disabledByUser". */
		@JsonProperty("status")
		private String status;

		/** ID of the publisher, e.g. "tfs". */
		@JsonProperty("publisherId")
		private String publisherId;

		/** Type of the event, e.g. "git.push". */
		@JsonProperty("eventType")
		private String eventType;

		/** Version of the event resource. */
		@JsonProperty("resourceVersion")
		private String resourceVersion;

		/** ID of the consumer, e.g. "webHooks". */
		@JsonProperty("consumerId")
		private String consumerId;

		/** ID of the consumer action, e.g. "httpRequest". */
		@JsonProperty("consumerActionId")
		private String consumerActionId;

		/** Inputs of the publisher that filter the events. */
		@JsonProperty("publisherInputs")
		private PublisherInputs publisherInputs;

		/** Inputs of the consumer. */
		@JsonProperty("consumerInputs")
		private ConsumerInputs consumerInputs;

		/** Constructor for deserialization. */
		protected Subscription() {
		}

		/** Constructor. */
		public Subscription(String status, String publisherId, String eventType, String resourceVersion,
				String consumerId, String consumerActionId, PublisherInputs publisherInputs,
				ConsumerInputs consumerInputs) {
			// The ID stays null for a new subscription, so the NON_NULL inclusion leaves the "id"
			// property out of the request body.
			this.status = status;
			this.publisherId = publisherId;
			this.eventType = eventType;
			this.resourceVersion = resourceVersion;
			this.consumerId = consumerId;
			this.consumerActionId = consumerActionId;
			this.publisherInputs = publisherInputs;
			this.consumerInputs = consumerInputs;
		}

		/** @see #id */
		public String getId() {
			return id;
		}

		/** @see #eventType */
		public String getEventType() {
			return eventType;
		}

		/** Returns whether the subscription is enabled. */
		public boolean isEnabled() {
			// Only the exact, case-sensitive status "enabled" counts. A null status or any other
			// status, such as "disabledByUser", counts as not enabled.
			return STATUS_ENABLED.equals(status);
		}

		/** Returns the publisher inputs (empty ones if the server sent none). */
		public PublisherInputs getPublisherInputs() {
			if (publisherInputs == null) {
				// A new instance is created on each call and is not stored. Its empty strings let
				// callers compare IDs without null checks.
				return new PublisherInputs("", "");
			}
			return publisherInputs;
		}

		/** Returns the consumer inputs (empty ones if the server sent none). */
		public ConsumerInputs getConsumerInputs() {
			if (consumerInputs == null) {
				// A new instance is created on each call and is not stored. Its empty URL lets
				// callers compare without a null check.
				return new ConsumerInputs("");
			}
			return consumerInputs;
		}
	}

	/** Publisher inputs restricting the events to a repository of a project. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	class PublisherInputs {

		/** ID of the repository. */
		@JsonProperty("repository")
		private String repositoryId;

		/** ID of the project. */
		@JsonProperty("projectId")
		private String projectId;

		/** Constructor for deserialization. */
		protected PublisherInputs() {
		}

		/** Constructor. */
		public PublisherInputs(String repositoryId, String projectId) {
			// With NON_NULL inclusion, a null repository or project ID is left out of the JSON, so
			// that filter is not sent at all.
			this.repositoryId = repositoryId;
			this.projectId = projectId;
		}

		/** @see #repositoryId */
		public String getRepositoryId() {
			return repositoryId;
		}

		/** @see #projectId */
		public String getProjectId() {
			return projectId;
		}
	}

	/** Consumer inputs of a web hook. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	class ConsumerInputs {

		/** The URL the events are sent to. */
		@JsonProperty("url")
		private String url;

		/** Constructor for deserialization. */
		protected ConsumerInputs() {
		}

		/** Constructor. */
		public ConsumerInputs(String url) {
			this.url = url;
		}

		/** @see #url */
		public String getUrl() {
			return url;
		}
	}
}
