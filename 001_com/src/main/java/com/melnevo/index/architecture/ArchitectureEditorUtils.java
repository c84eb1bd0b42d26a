/*
 * Converts architectures between the editor's exchange formats and ArchitectureDefinition.
 * architectureDefinitionToXML writes a definition as XML text into memory.
 * deserializeArchitectureDefinition parses ArchitectureInfo JSON and rebuilds the definition
 * through writeArchitectureDefinition. Rebuilding creates the whole component tree first and only
 * then resolves policies by component name, so policies depend on the components already being
 * present.
 */
package com.melnevo.index.architecture;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Utility class for methods that help in the process of giving feedback to the
 * architecture editor.
 */
public class ArchitectureEditorUtils {

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Converts a given {@link ArchitectureDefinition} to textual architecture
	 * definition format in XML representation.
	 */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, String projectName) {
		// The whole XML document is built in memory before it is turned into a string.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ArchitectureXMLWriter writer = new ArchitectureXMLWriter(stream, architecture, projectName);
		writer.writeArchitecture();
		writer.close();
		try {
			// Decodes the bytes as UTF-8. If that encoding is reported unsupported, the error is
			// logged and the platform default charset is used instead.
			return stream.toString(FileSystemUtils.UTF8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(FileSystemUtils.UTF8_ENCODING + " encoding not supported", e);
			return stream.toString();
		}
	}

	/**
	 * Retrieves the architecture definition represented by the given JSON of an
	 * {@link ArchitectureInfo} as {@link ArchitectureDefinition}.
	 */
	public static ArchitectureDefinition deserializeArchitectureDefinition(String architectureInfoJson)
			throws SolmeRioException {
		ArchitectureInfo architectureData = JsonUtils.deserializeFromJsonWithNullCheck(architectureInfoJson,
						ArchitectureInfo.class);
		return writeArchitectureDefinition(architectureData);
	}

	/** Writes the values stored in the {@link ArchitectureInfo} to a {@link ArchitectureDefinition}. */
	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo data) throws SolmeRioException {
		// The four author and date fields of the info are bundled into one creation and
		// modification record.
		ArchitectureDefinition architecture = new ArchitectureDefinition(data.getName(), data.isFileBased(),
				data.getFindingCreation(), data.getScopeIncludePattern(),
				data.getScopeExcludePattern(), new ArchitectureCreationModificationInfo(data.getCreatedBy(),
						data.getCreationDate(), data.getLastModifiedBy(), data.getModificationDate()));

		architecture.addConstraints(data.getConstraints());

		// All components must be added before the policy loop below, which finds components by
		// name.
		for (ArchitectureComponentInfo componentData : data.getComponents()) {
			architecture.addSubComponent(createComponent(componentData));
		}

		for (ArchitecturePolicyInfo policyData : data.getPolicies()) {
			// Source and target are looked up by the names stored in the policy info, so these
			// names must match component names.
			ComponentNode from = architecture.getComponentByName(policyData.getSource());
			ComponentNode to = architecture.getComponentByName(policyData.getTarget());

			DependencyPolicy policy = new DependencyPolicy(from, to, policyData.getPolicyType(),
					policyData.getPoints());
			// Only the tolerated dependencies of the policy info are carried over to the new
			// policy.
			for (ArchitectureAssessmentInfo.TypeDependencyInfo toleratedDependency : policyData
					.getToleratedDependencies()) {
				policy.addToleratedTypeDependency(
						new TypeDependency(toleratedDependency.getFrom(), toleratedDependency.getTo()));
			}
			// The policy is only registered with its components; it is not added to the
			// architecture separately.
			policy.registerWithComponents();
		}
		return architecture;

	}

	/**
	 * Builds one component and, recursively, its subcomponents, copying position, dimension,
	 * stereotype, description and code mappings.
	 */
	private static ComponentNode createComponent(ArchitectureComponentInfo data) {
		ComponentNode component = new ComponentNode(data.getName(), data.getPosition(), data.getDimension(),
				data.getStereotype());
		component.setDescription(data.getComment());

		for (String[] mappingData : data.getCodeMappings()) {
			// Each mapping is a pair of mapping type and regex. The type is upper-cased before
			// valueOf, so "include" maps to INCLUDE. Any other valid type is treated as an
			// exclude, and a name that is not an ECodeMappingType makes valueOf throw
			// IllegalArgumentException.
			if (ECodeMappingType.valueOf(mappingData[0].toUpperCase()) == ECodeMappingType.INCLUDE) {
				component.addIncludeRegex(mappingData[1]);
			} else {
				component.addExcludeRegex(mappingData[1]);
			}
		}

		// Subcomponents may be null, for example when the JSON omits them; the component is then a
		// leaf.
		if (data.getSubComponents() != null) {
			for (ArchitectureComponentInfo subComponent : data.getSubComponents()) {
				component.addSubComponent(createComponent(subComponent));
			}
		}

		return component;
	}
}
