package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Stores a list of all {@link CommitAlert}s for a given commit.
 */

@ExportToTypeScript
public class CommitAlerts extends CommitAssociatedObjectBase {

	/**
	 * Bump this when fields change, because entries persist in the compressed commit alert index.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * List of all alerts for this commit.
	 */
	@JsonProperty("alerts")
	private final List<CommitAlert> alerts = new ArrayList<>();

	/**
	 * All checks executed for this commit and thus also encoded in the alerts. All checks listed here might not actually
	 * have results -> no anomalies found.
	 */
	@JsonProperty("executedChecks")
	private final Set<String> executedChecks = new HashSet<>();

	/**
	 * Constructor.
	 *
	 * @param commit : The commit for which the {@link CommitAlerts} applies.
	 */
	public CommitAlerts(CommitDescriptor commit) {
		super(commit);
	}

	/**
	 * @return The number of alerts for this commit.
	 */
	public int getAlertCount() {
		// Zero does not mean the checks were skipped; use hasBeenExecuted to tell an unchecked
		// commit from a clean one.
		return alerts.size();
	}

	/**
	 * @return Returns all alerts for this commit.
	 */
	public UnmodifiableList<CommitAlert> getCommitAlerts() {
		// Returns a read-only view; callers must go through addAlert to add alerts.
		return CollectionUtils.asUnmodifiable(alerts);
	}

	/**
	 * Add an {@link CommitAlert} to this commit.
	 */
	public void addAlert(CommitAlert commitAlert) {
		// Duplicates are kept, and insertion order is preserved.
		alerts.add(commitAlert);
	}

	/**
	 * Check whether the check has been executed.
	 *
	 * @param check : The name of the check to check.
	 * @return True if the check has been executed for this commit.
	 */
	public boolean hasBeenExecuted(String check) {
		// This flag keeps a processor from adding its alerts twice when it runs again on the same
		// commit.
		return executedChecks.contains(check);
	}

	/**
	 * Sets the check as executed for this commit
	 *
	 * @param check : The check / processor to set as executed
	 */
	public void setExecuted(String check) {
		// This is a set, so marking the same check twice has no extra effect.
		executedChecks.add(check);
	}
}
