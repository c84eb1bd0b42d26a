package com.melnevo.index.repository.sap.abapsystem;

/**
 * Each constant fixes whether Code Inspector runs and whether unmodified exports are archived;
 * only INCREMENT counts as an incremental export.
 */
public enum EUpdateMode {

	/** Initial export which includes only master data without code inspector results */
	INITIAL(false, true),

	/** Incremental version which imports additional parts and code inspector results */
	INCREMENT(true, true),

	/** Full version which re-imports all master data and code inspector results */
	FULL(true, false),

	/**
	 * Full export without code inspector results that is archived like an
	 * INITIAL export
	 */
	RECOVERY(false, true);

	/**
	 * Whether this export should trigger the Code Inspector. If false, only
	 * master data is exported
	 */
	public final boolean enableCodeInspector;

	/** Whether unmodified exports are archived. */
	public final boolean archiveUnmodifiedExports;

	private EUpdateMode(boolean enableCodeInspector, boolean archiveUnmodifedExports) {
		this.enableCodeInspector = enableCodeInspector;
		this.archiveUnmodifiedExports = archiveUnmodifedExports;
	}

	/** Returns true for {@link EUpdateMode#INCREMENT} and false for other update modes */
	public boolean isIncrementalExport() {
		return this == INCREMENT;
	}

	/** Returns false for {@link EUpdateMode#INCREMENT} and true for other update modes */
	public boolean isFullExport() {
		// RECOVERY and INITIAL also count as full exports, even though they skip Code Inspector.
		return this != INCREMENT;
	}
}
