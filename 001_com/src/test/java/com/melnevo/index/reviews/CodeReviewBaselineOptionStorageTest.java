/*
 * Stores a code review baseline date for one project in an in-memory index layer and reads it back
 * through ProjectOptionRegistry. First it checks that an unset option still yields an object, just
 * without a date.
 */
package com.melnevo.index.reviews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

/**
 * Tests that the code review baseline set for a project is read back the way the review rating
 * synchronizer reads it: from the project option index, under the project category.
 */
class CodeReviewBaselineOptionStorageTest {

	@Test
	void storedBaselineIsReadBackUnderProjectCategory() throws Exception {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		ProjectOptionIndex optionIndex = indexLayer.openProjectStorageSystem("project")
				.openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry registry = ProjectOptionRegistry.getInstance();
		// Registers the descriptor under the option's name and class before the option is read or
		// written.
		registry.registerOptionDescriptor(CodeReviewBaselineOption.OPTION_NAME,
				CodeReviewBaselineOption.OPTION_DESCRIPTION, CodeReviewBaselineOption.class, false, false);

		// Before anything is stored, the registry still returns an option; its baseline date is
		// null.
		CodeReviewBaselineOption unset = registry.getOption(ProjectOptionIndex.PROJECT_OPTION_CATEGORY,
				CodeReviewBaselineOption.OPTION_NAME, null, CodeReviewBaselineOption.class, optionIndex);
		assertNull(unset.getBaselineDate());

		CodeReviewBaselineOption option = new CodeReviewBaselineOption();
		option.setBaseline(LocalDate.of(2021, 3, 4));
		registry.putOption(ProjectOptionIndex.PROJECT_OPTION_CATEGORY, CodeReviewBaselineOption.OPTION_NAME, null,
				option, optionIndex);

		// The category is given as the literal "<p>", the way the reader passes it; the stored
		// date only comes back if this names the same category as the constant used in putOption.
		CodeReviewBaselineOption stored = registry.getOption("<p>", CodeReviewBaselineOption.OPTION_NAME, null,
				CodeReviewBaselineOption.class, optionIndex);
		assertEquals(LocalDate.of(2021, 3, 4), stored.getBaselineDate());
	}
}
