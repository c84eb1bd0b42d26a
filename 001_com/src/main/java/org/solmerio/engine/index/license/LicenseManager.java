package org.solmerio.engine.index.license;

import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Answers whether the licence of the server covers a language, connector or feature. The licence
 * is the one the server was given; without a licence nothing is licensed.
 */
public class LicenseManager {

	/** Name of the licensed item for audit analyses. */
	public static final String AUDIT_ITEM = "audit";

	/** Name of the licensed item for taint analysis. */
	public static final String TAINT_ANALYSIS_ITEM = "taint-analysis";

	/** The single instance. */
	private static final LicenseManager INSTANCE = new LicenseManager();

	/** The licence of the server; {@code null} as no licence was given to the server. */
	private final License license;

	/** Constructor of the instance for a server that was given no licence. */
	private LicenseManager() {
		// License is always null here, so every isLicensed check returns false.
		this.license = null;
	}

	/** Returns the single instance. */
	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/** Returns the licence of the server or {@code null} if it has none. */
	public License getLicense() {
		return license;
	}

	/** Returns whether the language is licensed. */
	public boolean isLicensed(ELanguage language) {
		// The enum constant's name is the licensed item name, so renaming a constant changes what
		// is licensed.
		return isLicensed(language.name());
	}

	/** Returns whether the issue tracker is licensed. */
	public boolean isLicensed(EIssueTracker issueTracker) {
		return isLicensed(issueTracker.name());
	}

	/** Returns whether the repository connector is licensed. */
	public boolean isLicensed(ERepositoryConnector repositoryConnector) {
		return isLicensed(repositoryConnector.name());
	}

	/** Returns whether audit analyses are licensed. */
	public boolean isAuditLicensed() {
		return isLicensed(AUDIT_ITEM);
	}

	/** Returns whether taint analysis is licensed. */
	public boolean isTaintAnalysisLicensed() {
		return isLicensed(TAINT_ANALYSIS_ITEM);
	}

	/** Returns whether the licence covers the item of the given name. */
	private boolean isLicensed(String item) {
		// Null-safe: without a licence nothing is licensed.
		return license != null && license.isLicensed(item);
	}
}
