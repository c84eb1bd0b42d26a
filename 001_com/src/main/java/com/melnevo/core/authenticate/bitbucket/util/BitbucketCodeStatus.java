package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Review status of a participant of a Bitbucket Server pull request. */
public class BitbucketCodeStatus {

	/** The review status sent to the server. */
	public static class CodeStatus {

		/** Status: "APPROVED", "NEEDS_WORK" or "UNAPPROVED". */
		@JsonProperty("status")
		private final String status;

		/** Whether the participant approves. */
		@JsonProperty("approved")
		private final boolean approved;

		/** Constructor. */
		public CodeStatus(String status, boolean approved) {
			this.status = status;
			this.approved = approved;
		}

		/** @see #status */
		public String getStatus() {
			return status;
		}

		/** @see #approved */
		public boolean isApproved() {
			return approved;
		}
	}

	/** The possible review states. */
	public enum ECodeStatus {

		/** The pull request is approved. */
		APPROVED(true),

		/** The pull request needs work. */
		NEEDS_WORK(false),

		/** No decision. */
		UNAPPROVED(false);

		/** Whether the state approves. */
		private final boolean approved;

		/**
		 * The flag is fixed per constant; only APPROVED carries true.
		 */
		ECodeStatus(boolean approved) {
			this.approved = approved;
		}

		/** Returns the status to send for this state. */
		public CodeStatus getStatus() {
			// The status string sent is the constant's name, so renaming a constant changes what
			// the server receives.
			return new CodeStatus(name(), approved);
		}
	}
}
