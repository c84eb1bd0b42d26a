package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.w3c.dom.Document;

/** Deletes an old finding without recreating a new one. */
public class FindingDeletion extends FindingReplacement {

	/**
	 * @param name
	 *            The name of the finding to delete.
	 * @param group
	 *            The group name of the finding to delete.
	 */
	public FindingDeletion(String name, String group) {
		this(new FindingMigrationDescription(name, group));
	}

	/** @param oldFinding The description of the finding to delete. */
	public FindingDeletion(FindingMigrationDescription oldFinding) {
		this(Arrays.asList(oldFinding));
	}

	/** @param oldFindings The description of the findings to delete. */
	public FindingDeletion(Collection<FindingMigrationDescription> oldFindings) {
		// The caller's collection is copied into a list, so later changes to it do not affect the
		// migration.
		super(new ArrayList<>(oldFindings), CollectionUtils.emptyList());
	}

	@Override
	public void migrate(Document document) throws MigrationException {
		// Overrides the base flow so createNew is never reached; the empty new-finding list would
		// make it a no-op anyway.
		removeOld(document);
	}
}
