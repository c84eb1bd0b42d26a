/*
 * Checks that the mapping synchronizer turns the components of an assessed architecture into
 * mappings from component paths to the files that declare their matched types, and drops those
 * mappings when the architecture is deleted. Each test fills an in-memory type index and
 * assessment index, then runs a freshly built synchronizer through the synchronize helper. The
 * helper wires in the shared indices and a key delta of changed and deleted architecture paths.
 * Results are read back from the mapping index, which lives for the whole test, so a second
 * synchronize sees what the first one wrote.
 */
package com.melnevo.index.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

/**
 * Tests that the {@link ArchitectureMetricsMappingIndexSynchronizer} maps the components of an assessed architecture
 * to the files of their matched types, and removes the mappings of deleted architectures.
 */
class ArchitectureMetricsMappingIndexSynchronizerTest {

	/**
	 * Assessment key of the architecture under test; the expected mapping keys contain its folder
	 * arch, as in -architectures-/arch/Root/Core.
	 */
	private static final String ARCHITECTURE = "arch/main.architecture";

	private TypeIndex typeIndex;

	private ArchitectureAssessmentIndex assessmentIndex;

	private MetricsToArchitectureMetricsMappingIndex mappingIndex;

	@BeforeEach
	void setUp() throws Exception {
		// New in-memory stores for each test keep the results of one test out of the next.
		typeIndex = new TypeIndex(new InMemoryStore());
		typeIndex.setTypesForFile("src/a/A.java", List.of("a.A"));
		// B.java declares two types, so a component matching only b.B.Inner still resolves to
		// src/b/B.java.
		typeIndex.setTypesForFile("src/b/B.java", List.of("b.B", "b.B.Inner"));
		assessmentIndex = new ArchitectureAssessmentIndex(new InMemoryStore());
		mappingIndex = new MetricsToArchitectureMetricsMappingIndex(new InMemoryStore());
	}

	/**
	 * Builds a component with a fixed position and size and the NONE stereotype; only the name and
	 * the matched types vary between tests.
	 */
	private static ArchitectureComponentInfo component(String name, Map<String, String> matchedTypes) {
		return new ArchitectureComponentInfo(name, new Point(0, 0), new Dimension(10, 10), matchedTypes,
				EStereotype.NONE, Collections.emptyList());
	}

	private void synchronize(List<String> changed, List<String> deleted) throws Exception {
		ArchitectureMetricsMappingIndexSynchronizer synchronizer = new ArchitectureMetricsMappingIndexSynchronizer();
		// The indices are assigned straight to the fields before process runs; the assessment
		// index is passed together with the delta that says which keys to handle.
		synchronizer.metricsToArchitectureMetricsIndex = mappingIndex;
		synchronizer.typeIndex = typeIndex;
		synchronizer.setAssessmentIndex(assessmentIndex,
				new KeyDelta(changed.stream().map(StorageKey::new).toList(),
						deleted.stream().map(StorageKey::new).toList()));
		synchronizer.process();
	}

	/** Type-based components are mapped to the files declaring their types; empty ones get a placeholder. */
	@Test
	void mapsComponentsToFilesOfMatchedTypes() throws Exception {
		ArchitectureComponentInfo root = component("Root", Collections.emptyMap());
		// Core matches a.A and b.B.Inner, which the type index resolves to A.java and B.java,
		// giving one expected mapping per file.
		root.addSubComponent(component("Core", Map.of("a.A", "a.A", "b.B.Inner", "b.B.Inner")));
		// Empty matches nothing, so its only expected mapping is the --NO_MAPPING-- value; Root
		// itself has no entry in the expected set.
		root.addSubComponent(component("Empty", Collections.emptyMap()));
		assessmentIndex.setValue(ARCHITECTURE, new ArchitectureAssessmentInfo(root, Collections.emptyList(), false,
				EFindingCreationType.NONE, Collections.emptySet()));

		synchronize(List.of(ARCHITECTURE), List.of());

		List<String> expected = MetricsToArchitectureMetricsMappingIndex
				.createMappings("-architectures-/arch/Root/Core", List.of("src/a/A.java", "src/b/B.java"));
		expected.addAll(MetricsToArchitectureMetricsMappingIndex.createMappings("-architectures-/arch/Root/Empty",
				List.of("--NO_MAPPING--")));
		// Comparing sorted sets makes the check independent of the order in which the index
		// returns the mappings.
		assertEquals(new TreeSet<>(expected),
				new TreeSet<>(mappingIndex.getAllMappingsForArchitecture(ARCHITECTURE)));
	}

	/** Deleting the architecture removes all of its mappings. */
	@Test
	void deletedArchitectureLosesItsMappings() throws Exception {
		ArchitectureComponentInfo root = component("Root", Map.of("a.A", "a.A"));
		assessmentIndex.setValue(ARCHITECTURE, new ArchitectureAssessmentInfo(root, Collections.emptyList(), false,
				EFindingCreationType.NONE, Collections.emptySet()));
		synchronize(List.of(ARCHITECTURE), List.of());
		// One matched type declared in one file yields exactly one mapping.
		assertEquals(1, mappingIndex.getAllMappingsForArchitecture(ARCHITECTURE).size());

		// The second delta lists the key only as deleted, and the shared mapping index must then
		// hold nothing for it.
		synchronize(List.of(), List.of(ARCHITECTURE));
		assertTrue(mappingIndex.getAllMappingsForArchitecture(ARCHITECTURE).isEmpty());
	}

	/** File-based architectures keep only the matched files that the type index knows. */
	@Test
	void fileBasedArchitectureKeepsKnownFiles() throws Exception {
		ArchitectureComponentInfo root = component("Root",
				Map.of("src/a/A.java", "src/a/A.java", "lib/External.java", "lib/External.java"));
		// The true flag marks the architecture as file-based, so the matched entries are file
		// paths rather than type names.
		assessmentIndex.setValue(ARCHITECTURE, new ArchitectureAssessmentInfo(root, Collections.emptyList(), true,
				EFindingCreationType.NONE, Collections.emptySet()));
		synchronize(List.of(ARCHITECTURE), List.of());
		assertEquals(MetricsToArchitectureMetricsMappingIndex.createMappings("-architectures-/arch/Root",
				List.of("src/a/A.java")), mappingIndex.getAllMappingsForArchitecture(ARCHITECTURE));
	}
}
