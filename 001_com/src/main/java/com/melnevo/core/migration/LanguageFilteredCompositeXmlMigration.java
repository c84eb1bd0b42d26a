package com.melnevo.core.migration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Applies its migrations only to a document all of whose languages lie in the given set (also where it names
 * no language): the migrated entries no longer apply to these languages, while other languages still use them.
 */
public class LanguageFilteredCompositeXmlMigration implements IXmlMigration {

	/** The migrations to apply, in order. */
	private final List<IXmlMigration> migrations;

	/** The names of the languages to which the migrations apply. */
	private final Set<String> languages;

	/** Constructor. */
	public LanguageFilteredCompositeXmlMigration(List<? extends IXmlMigration> migrations, Set<String> languages) {
		// Both collections are copied, so later changes by the caller do not alter which
		// migrations run or for which languages.
		this.migrations = new ArrayList<>(migrations);
		this.languages = new HashSet<>(languages);
	}

	@Override
	public void migrate(Document document) throws MigrationException {
		// A document naming no language passes, because any set contains the empty set. A single
		// language outside the set skips every migration.
		if (!languages.containsAll(MigrationUtils.getLanguages(document))) {
			return;
		}
		for (IXmlMigration migration : migrations) {
			migration.migrate(document);
		}
	}
}
