/*
 * Writes an ArchitectureDefinition as XML by filling in the hooks of ArchitectureWriterBase: root
 * attributes, component attributes with layout data, code mappings, descriptions, policy edge
 * points, tolerated dependencies and an export comment. Each hook emits output through the base
 * helpers addAttribute, openElement/closeElement, addText and addComment, reading from the
 * inherited architecture field. Within this class, the project name is only used in the export
 * comment.
 */
package com.melnevo.index.architecture;

import java.awt.Dimension;
import java.awt.Point;
import java.io.OutputStream;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.ArchitectureWriterBase;
import org.solmerio.engine.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.EArchitectureIOAttribute;
import org.solmerio.engine.architecture.format.EArchitectureIOElement;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * This writer extends ArchitectureWriterBase to provide functionality for
 * writing architectures as XML.
 */
public class ArchitectureXMLWriter extends ArchitectureWriterBase {

	/** Project name. */
	protected final String projectName;

	/** Constructor. */
	public ArchitectureXMLWriter(OutputStream outputStream, ArchitectureDefinition arch, String projectName) {
		super(outputStream, arch);
		this.projectName = projectName;
	}

	/** Writes the attributes of the architecture root element. */
	protected void writeArchitectureAttributes() {
		addAttribute(EArchitectureIOAttribute.XMLNS, "http://solmerio.cs.tum.edu/ns/architecture");
		// The root policy attribute is written as deny here, whatever the definition holds.
		addAttribute(EArchitectureIOAttribute.POLICY, "deny");
		addAttribute(EArchitectureIOAttribute.FILE_BASED, architecture.isFileBased());
		addAttribute(EArchitectureIOAttribute.FINDING_CREATION, architecture.getFindingCreation());
		addAttribute(EArchitectureIOAttribute.SCOPE_INCLUDE, architecture.getScopeIncludePattern());
		addAttribute(EArchitectureIOAttribute.SCOPE_EXCLUDE, architecture.getScopeExcludePattern());

		// The creator and creation date are written as a pair, and only when a creator is set, so
		// a creation date without a creator is dropped.
		if (architecture.getCreationAndModificationInfo().getCreatedBy() != null) {
			addAttribute(EArchitectureIOAttribute.CREATED_BY,
					architecture.getCreationAndModificationInfo().getCreatedBy());
			addAttribute(EArchitectureIOAttribute.CREATION_DATE,
					architecture.getCreationAndModificationInfo().getCreationDate());
		}

		// In the same way, the modification date is only written when a last modifier is set.
		if (architecture.getCreationAndModificationInfo().getLastModifiedBy() != null) {
			addAttribute(EArchitectureIOAttribute.LAST_MODIFIED_BY,
					architecture.getCreationAndModificationInfo().getLastModifiedBy());
			addAttribute(EArchitectureIOAttribute.MODIFICATION_DATE,
					architecture.getCreationAndModificationInfo().getModificationDate());
		}

	}

	/** Returns the root element type of the written architecture. */
	protected EArchitectureIOElement getArchitectureType() {
		return EArchitectureIOElement.SOLMERIO_ARCHITECTURE;
	}

	/** {@inheritDoc} */
	@Override
	protected void writeComponentAttributes(ComponentNode component) {
		// The base attributes come first; this override only appends layout and stereotype
		// attributes.
		super.writeComponentAttributes(component);
		Dimension dimension = component.getDimension();
		// Size and position are each written as one comma-joined pair, e.g. width 200 and height
		// 80 give "200,80".
		addAttribute(EArchitectureIOAttribute.DIM, dimension.width + "," + dimension.height);

		Point position = component.getPosition();
		addAttribute(EArchitectureIOAttribute.POS, position.x + "," + position.y);

		// The NONE stereotype is omitted; any other value is written as its lower-cased name.
		if (component.getStereotype() != EStereotype.NONE) {
			addAttribute(EArchitectureIOAttribute.STEREOTYPE, component.getStereotype().toString().toLowerCase());
		}
	}

	/** This writes code mappings into the xml file. */
	protected void writeCodeMappings(ComponentNode component) {
		// Each mapping becomes its own empty element carrying only a type and a regex attribute.
		for (CodeMapping mapping : component.getCodeMappings()) {
			openElement(EArchitectureIOElement.CODE_MAPPING);
			addAttribute(EArchitectureIOAttribute.TYPE, mapping.getType());
			addAttribute(EArchitectureIOAttribute.REGEX, mapping.getRegex());
			closeElement(EArchitectureIOElement.CODE_MAPPING);
		}
	}

	/** Writes the description of the component as comment element, if present. */
	protected void writeComment(ComponentNode component) {
		// An empty description produces no comment element at all.
		if (!component.getDescription().equals("")) {
			openElement(EArchitectureIOElement.COMMENT);
			addText(component.getDescription());
			closeElement(EArchitectureIOElement.COMMENT);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void writePolicyAttributes(DependencyPolicy policy) throws AssertionError {
		super.writePolicyAttributes(policy);
		// Points are joined as x,y pairs with a trailing comma, e.g. (1,2) and (3,4) give
		// "1,2,3,4," before trimming.
		StringBuilder points = new StringBuilder();
		for (Point point : policy.getPoints()) {
			String pointString = point.x + "," + point.y;
			points.append(pointString + ",");
		}
		// With no points the builder stays empty and no attribute is written; otherwise the last
		// trailing comma is removed, giving "1,2,3,4".
		if (points.length() > 1) {
			points.deleteCharAt(points.length() - 1);
			addAttribute(EArchitectureIOAttribute.POINTS, points.toString());
		}
	}

	/** Writes all tolerated dependencies into the xml file. */
	protected void writeDependencies(DependencyPolicy policy) {
		// Each tolerated dependency is written as one dependency from its source to its target.
		Set<TypeDependency> toleratedDependencies = policy.getToleratedDependencies();
		if (!toleratedDependencies.isEmpty()) {
			for (TypeDependency typeDependency : toleratedDependencies) {
				writeDependency(typeDependency.getSource(), typeDependency.getTarget());
			}
		}
	}

	/** This writes export information. */
	protected void writeExportInformation() {
		String name = "Architecture: " + architecture.getName();
		String project = "Project: " + projectName;
		String exportedAt = "Exported at: " + DateUtils.getNow();
		// The leading and trailing newlines put each line of export information on its own line
		// inside the XML comment.
		String exportInformation = "\n" + name + "\n" + project + "\n" + exportedAt + "\n";

		addComment(exportInformation);
	}

}
