/*
 * Checks that ProjectValidationUtils.createDummyProject, given a profile and an in-memory global
 * storage, returns an index layer holding a project under DUMMY_PROJECT_ID whose configuration
 * embeds that profile. The test reads everything back through the returned layer: first the
 * project index, then the project configuration.
 */
package com.melnevo.index.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.EnumSet;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Tests that an analysis profile is validated by creating a dummy project with it, as done before a
 * profile is stored.
 */
class ProjectValidationUtilsTest {

	@Test
	void dummyProjectIsCreatedWithTheProfile() throws Exception {
		// This schema-aware store over an in-memory provider is only the live global storage
		// handed in; the assertions never read from it.
		SchemaAwareStorageSystem liveGlobalStorage = new SchemaAwareStorageSystem(
				new InMemoryStorageSystemProvider().openStorageSystem("global"),
				StorageCacheRegistry.createStandaloneCacheProvider());
		// The name and the single language chosen here are exactly what the assertions below
		// expect to find in the dummy project.
		AnalysisProfile profile = new AnalysisProfile("Java profile", EnumSet.of(ELanguage.JAVA),
				EnumSet.of(EAnalysisTool.MELNEVO));

		// Optional.empty() leaves the third argument unset; the returned layer is the only place
		// the dummy project is looked up.
		IndexLayer dummyLayer = ProjectValidationUtils.createDummyProject(new SpecificationLoader(), profile,
				Optional.empty(), liveGlobalStorage);

		// The project is looked up by DUMMY_PROJECT_ID itself, without alias resolution.
		assertNotNull(dummyLayer.openGlobalIndex(ProjectIndex.class)
				.getProjectWithoutAliasResolution(ProjectValidationUtils.DUMMY_PROJECT_ID));
		ProjectConfiguration configuration = ProjectConfigurationUtils
				.getProjectConfiguration(ProjectValidationUtils.DUMMY_PROJECT_ID, dummyLayer);
		// The profile comes back as the configuration's embedded profile, so name and languages
		// must match what was passed in.
		assertEquals("Java profile", configuration.getEmbeddedProfile().getName());
		assertEquals(EnumSet.of(ELanguage.JAVA), configuration.getEmbeddedProfile().getLanguages());
	}
}
