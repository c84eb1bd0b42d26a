/*
 * Tests architecture handling on a two-component layered architecture in which ui may depend on
 * data under a deny policy. The first test builds a dependency map, annotates the architecture
 * with the assessment, then creates findings through a type-to-file lookup and checks which file
 * receives the violation. The second test writes the architecture to XML and reads it back,
 * checking components, policy direction and component position.
 */
package com.melnevo.index.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/** Reads an architecture, assesses dependencies against it and creates the violation findings. */
class ArchitectureFindingCreatorTest {

	/** Two components; the user interface may use the data layer, not the other way round. */
	private static final String ARCHITECTURE = "<solmerio-architecture policy=\"deny\" file-based=\"false\">"
			+ "<component name=\"ui\" pos=\"10,10\" dim=\"100,50\"><code-mapping type=\"include\" regex=\"ui\\..*\"/></component>"
			+ "<component name=\"data\" pos=\"10,100\" dim=\"100,50\"><code-mapping type=\"include\" regex=\"data\\..*\"/></component>"
			+ "<allow from=\"ui\" to=\"data\"/></solmerio-architecture>";

	/** Only the dependency against the policy direction yields a finding, in the file of its source type. */
	@Test
	void reverseDependencyIsViolation() throws Exception {
		ArchitectureDefinition architecture = ArchitectureDefinitionReader.read("arch/layers.architecture",
				ARCHITECTURE);
		// The map goes from source type to target types, each target with the locations of the
		// dependency. ui.View to data.Repository is allowed, and data.Repository to ui.View is
		// denied.
		Map<String, ListMap<String, ElementLocation>> dependencies = new HashMap<>();
		dependencies.put("ui.View", ListMap.of("data.Repository",
				List.of(new ElementLocation("src/ui/View.java", "src/ui/View.java"))));
		dependencies.put("data.Repository", ListMap.of("ui.View",
				List.of(new ElementLocation("src/data/Repository.java", "src/data/Repository.java"))));
		// The assessment is written into the architecture before findings are created from it.
		new ArchitectureAnnotater(architecture, dependencies).annotateArchitectureWithResult();

		// Each type maps to the file its finding is filed under.
		ListMap<String, String> typeToFiles = new ListMap<>();
		typeToFiles.add("ui.View", "src/ui/View.java");
		typeToFiles.add("data.Repository", "src/data/Repository.java");
		SetMap<String, IndexFinding> findings = new ArchitectureFindingCreator(architecture,
				ITypeToFileLookup.create(architecture, typeToFiles), dependencies).createFindings();

		// Only the denied dependency yields a finding, and it goes into the source type's file.
		// The message names the target type in backticks.
		assertEquals(0, findings.getCollectionOrEmpty("src/ui/View.java").size());
		assertEquals(1, findings.getCollectionOrEmpty("src/data/Repository.java").size());
		IndexFinding finding = findings.getCollectionOrEmpty("src/data/Repository.java").iterator().next();
		assertTrue(finding.getMessage().contains("`ui.View`"), finding.getMessage());
	}

	/** An architecture written as XML by the editor utilities reads back with the same policies. */
	@Test
	void writtenArchitectureReadsBack() throws Exception {
		ArchitectureDefinition architecture = ArchitectureDefinitionReader.read("a.architecture", ARCHITECTURE);
		String xml = ArchitectureEditorUtils.architectureDefinitionToXML(architecture, "project");

		ArchitectureDefinition readBack = ArchitectureDefinitionReader.read("a.architecture", xml);

		// The two components and the single policy, ui to data, must survive the round trip. The
		// data component's y position is 100, from pos="10,100".
		assertEquals(2, readBack.getSubComponents().size());
		assertEquals("ui", readBack.getSortedPolicies().get(0).getSource().getName());
		assertEquals("data", readBack.getSortedPolicies().get(0).getTarget().getName());
		assertEquals(100, readBack.getComponentByName("data").getPosition().y);
	}
}
