package com.melnevo.index.migration.finding;

/** A finding of an analysis profile that a migration removes or creates: its name and its analysis group. */
public class FindingMigrationDescription {

	/** The name of the finding. */
	private final String name;

	/** The name of the analysis group that holds the finding. */
	private final String group;

	/** Constructor. */
	public FindingMigrationDescription(String name, String group) {
		this.name = name;
		this.group = group;
	}

	/** Returns the name of the finding. */
	public String getName() {
		return name;
	}

	/** Returns the name of the analysis group. */
	public String getGroup() {
		return group;
	}

	@Override
	public String toString() {
		// The group comes first: name "X" in group "G" prints as "G/X". A null part prints as
		// "null".
		return group + "/" + name;
	}
}
