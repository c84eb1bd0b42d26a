package com.melnevo.index.repository.git.github.data;

/**
 * A check run of the GitHub Checks API. The GitHub client writes the fields in snake case (e.g.
 * {@code head_sha}), as the API expects.
 */
public class CheckRun {

	/** The name of the check. */
	private final String name;

	/** The SHA of the commit that is checked. */
	private final String headSha;

	/** The URL of the integrator's page with the details. */
	private String detailsUrl;

	/** One of queued, in_progress and completed. */
	private String status;

	/** The conclusion of a completed check, e.g. success or action_required. */
	private String conclusion;

	/** ISO 8601 time of completion. */
	private String completedAt;

	/** The check's output. */
	private Output output;

	/** Constructor. */
	public CheckRun(String name, String headSha) {
		// Name and head SHA are fixed at creation. All other fields stay null until they are set.
		this.name = name;
		this.headSha = headSha;
	}



	/** @see #detailsUrl */
	public void setDetailsUrl(String detailsUrl) {
		this.detailsUrl = detailsUrl;
	}

	/** @see #status */
	public void setStatus(String status) {
		this.status = status;
	}

	/** @see #conclusion */
	public void setConclusion(String conclusion) {
		// Stored as given; nothing here checks the value against the status or the allowed values.
		this.conclusion = conclusion;
	}

	/** @see #completedAt */
	public void setCompletedAt(String completedAt) {
		this.completedAt = completedAt;
	}

	/** @see #output */
	public Output getOutput() {
		return output;
	}

	/** @see #output */
	public void setOutput(Output output) {
		this.output = output;
	}

	/** The output of a check run: title, summary, text and annotations. */
	public static class Output {

		/** The title of the output. */
		private final String title;

		/** The summary, in Markdown. */
		private String summary;

		/** The details, in Markdown. */
		private String text;

		/** The annotations of lines of code. */
		private CheckRunAnnotation[] annotations;

		/** Constructor. */
		public Output(String title) {
			// The title is fixed; summary, text and annotations are optional and null until set.
			this.title = title;
		}


		/** @see #summary */
		public void setSummary(String summary) {
			this.summary = summary;
		}

		/** @see #text */
		public void setText(String text) {
			this.text = text;
		}

		/** @see #annotations */
		public void setAnnotations(CheckRunAnnotation[] annotations) {
			// The array itself is kept, not a copy, so later changes by the caller show up in this
			// output.
			this.annotations = annotations;
		}
	}

	/** An annotation of a region of a file. */
	public static class CheckRunAnnotation {

		/** The path of the file. */
		private final String path;

		/** The annotation's message. */
		private final String message;

		/** The first line. */
		private int startLine;

		/** The last line. */
		private int endLine;

		/** One of notice, warning and failure. */
		private String annotationLevel;

		/** Constructor. */
		public CheckRunAnnotation(String path, String message) {
			this.path = path;
			this.message = message;
		}

		/** @see #startLine */
		public void setStartLine(int startLine) {
			// Start and end line are not checked against each other, and both are 0 until set.
			this.startLine = startLine;
		}

		/** @see #endLine */
		public void setEndLine(int endLine) {
			this.endLine = endLine;
		}

		/** @see #annotationLevel */
		public void setAnnotationLevel(String annotationLevel) {
			this.annotationLevel = annotationLevel;
		}
	}
}
