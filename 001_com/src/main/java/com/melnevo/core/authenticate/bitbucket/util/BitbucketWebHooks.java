package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Web hooks of a Bitbucket Server repository. */
public class BitbucketWebHooks {

	/** A page of web hooks. */
	public static class WebHooks extends BitbucketPagination<WebHook> {
		// the values are the web hooks
	}

	/** A web hook. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class WebHook {

		/** ID of the web hook, null for new ones. */
		@JsonProperty("id")
		private Integer id;

		/** Name of the web hook. */
		@JsonProperty("name")
		private String name;

		/** URL the events are sent to. */
		@JsonProperty("url")
		private String url;

		/** The events, e.g. "repo:refs_changed". */
		@JsonProperty("events")
		private String[] events;

		/** Whether the web hook is active. */
		@JsonProperty("active")
		private boolean active;

		/** Constructor for deserialization. */
		protected WebHook() {
		}

		/** Constructor. */
		public WebHook(String name, String url, String[] events, boolean active) {
			// The ID stays null, so NON_NULL leaves it out of the body of a new hook.
			this.name = name;
			this.url = url;
			this.events = events;
			// active is a primitive, so NON_NULL still always writes it, even when it is false.
			this.active = active;
		}

		/** Returns the ID of the web hook (0 if unknown). */
		public int getId() {
			// 0 stands for a hook that has not been created yet or an answer that carries no ID.
			if (id == null) {
				return 0;
			}
			return id;
		}

		/** @see #name */
		public String getName() {
			return name;
		}

		/** @see #url */
		public String getUrl() {
			return url;
		}

		/** @see #events */
		public String[] getEvents() {
			// Never null, so callers can loop over the result without checking.
			if (events == null) {
				return new String[0];
			}
			return events;
		}

		/** @see #active */
		public boolean isActive() {
			return active;
		}
	}
}
