package com.fenreren.tools.ivy.option;

/**
 * Options of {@link com.fenreren.tools.ivy.IvyEngine#retrieve}: configurations, transitivity,
 * destination pattern and V2 module layout.
 */
public class IvyRetrieveOptions {

	/** all public configurations of the module. */
	public static final String ALL_CONFS = "*(public)"; //$NON-NLS-1$

	/** pattern of a retrieved file, relative to the destination folder. */
	public static final String DEFAULT_RETRIEVE_PATTERN = "[organisation]/[module]/[artifact]-[revision](-[classifier]).[ext]"; //$NON-NLS-1$

	/** name of the module descriptor retrieved next to the artifacts of a V2 module. */
	public static final String V2_MODULE_DESCRIPTOR_PATTERN = "ivy.xml"; //$NON-NLS-1$

	/**
	 * A fresh instance retrieves all public configurations with their dependencies, using the
	 * default pattern and without the descriptor.
	 */
	private String confs = ALL_CONFS;
	private boolean transitive = true;
	/**
	 * Parentheses make the classifier part optional: the sources artifact of complete 1.0.0
	 * becomes complete-1.0.0-sources.jar, a plain jar complete-1.0.0.jar.
	 */
	private String retrievePattern = DEFAULT_RETRIEVE_PATTERN;
	private boolean retrieveAsV2Module = false;

	/**
	 * @return the comma-separated configurations to retrieve
	 */
	public String getConfs() {
		return confs;
	}

	/**
	 * @param confs
	 *            the comma-separated configurations to retrieve
	 */
	public void setConfs(String confs) {
		// Must not be null: IvyEngine.retrieve splits it on commas before anything else.
		this.confs = confs;
	}

	/**
	 * @return true when the dependencies of the module are retrieved too
	 */
	public boolean isTransitive() {
		return transitive;
	}

	public void setTransitive(boolean transitive) {
		this.transitive = transitive;
	}

	/**
	 * @return the pattern of a retrieved file, relative to the destination folder
	 */
	public String getRetrievePattern() {
		return retrievePattern;
	}

	public void setRetrievePattern(String retrievePattern) {
		this.retrievePattern = retrievePattern;
	}

	/**
	 * @return true when the module descriptor is retrieved with the artifacts, as
	 *         {@link #V2_MODULE_DESCRIPTOR_PATTERN}
	 */
	public boolean isRetrieveAsV2Module() {
		return retrieveAsV2Module;
	}

	public void setRetrieveAsV2Module(boolean retrieveAsV2Module) {
		this.retrieveAsV2Module = retrieveAsV2Module;
	}
}
