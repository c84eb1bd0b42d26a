/*
 * Deletes one analysis tool and a set of analysis groups from a configuration given as an XML
 * string, and returns the edited XML as a string. migrate removes each EAnalysisTool element under
 * payload/tools whose text matches the tool name, then runs the shared group removal; the static
 * removeAnalysisGroups overloads run only that group removal. Group removal walks
 * payload/qualityIndicators and each QualityIndicator's groups child, and drops AnalysisGroup
 * elements whose name child is in the given set. Parse, I/O and print failures are wrapped in
 * MigrationException.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigrator;
import com.melnevo.core.migration.MigrationException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** A migrator for a deleted tool. */
public class ToolDeletionMigrator implements IXmlMigrator {

	private final String toolName;
	private final Set<String> analysisGroupNames;

	/** Creates a new {@link ToolDeletionMigrator}. */
	public ToolDeletionMigrator(String toolName, Collection<String> analysisGroupNames) {
		this.toolName = toolName;
		// Copied into a HashSet, so duplicate names collapse and later changes to the caller's
		// collection have no effect.
		this.analysisGroupNames = new HashSet<>(analysisGroupNames);
	}

	@Override
	public String migrate(String xml) throws MigrationException {
		try {
			Document doc = XMLUtils.parse(XMLUtils.toInputSource(xml));

			Element payload = XMLUtils.getNamedChild(doc.getDocumentElement(), "payload");
			Element tools = XMLUtils.getNamedChild(payload, "tools");

			for (Element tool : XMLUtils.getNamedChildren(tools, "org.solmerio.engine.index.configuration.model" +
					".EAnalysisTool")) {
				// Tool names match ignoring case, whereas group names below must match exactly.
				if (toolName.equalsIgnoreCase(tool.getTextContent())) {
					XMLUtils.removeElement(tool);
				}
			}
			removeAnalysisGroups(analysisGroupNames, doc);
			return XMLUtils.print(doc);
		} catch (SAXException | IOException | TransformerException e) {
			throw new MigrationException(e.getMessage(), e);
		}
	}

	/** Removes the elements with the given analysis group names from the given XML. */
	public static String removeAnalysisGroups(String xml, String... analysisGroupNames) throws MigrationException {
		// Varargs convenience; the names become a set before delegating.
		return removeAnalysisGroups(xml, CollectionUtils.asHashSet(analysisGroupNames));
	}

	/** Removes the elements with the given analysis group names from the given XML. */
	public static String removeAnalysisGroups(String xml, Set<String> analysisGroupNames)
			throws MigrationException {
		try {
			Document doc = XMLUtils.parse(XMLUtils.toInputSource(xml));

			removeAnalysisGroups(analysisGroupNames, doc);

			return XMLUtils.print(doc);
		} catch (SAXException | IOException | TransformerException e) {
			throw new MigrationException(e.getMessage(), e);
		}
	}

	private static void removeAnalysisGroups(Set<String> analysisGroupNames, Document doc) {
		Element payload = XMLUtils.getNamedChild(doc.getDocumentElement(), "payload");
		Element qualityIndicators = XMLUtils.getNamedChild(payload, "qualityIndicators");
		for (Element qualityIndicator : XMLUtils.getNamedChildren(qualityIndicators,
				"org.solmerio.engine.index.configuration.instance.QualityIndicator")) {
			Element groups = XMLUtils.getNamedChild(qualityIndicator, "groups");
			for (Element group : XMLUtils
					.getNamedChildren(groups, "org.solmerio.engine.index.configuration.instance.AnalysisGroup")) {
				String groupName = XMLUtils.getNamedChildContent(group, "name");
				// The set lookup is case-sensitive, so the name 'Foo' does not remove a group
				// named 'foo'.
				if (analysisGroupNames.contains(groupName)) {
					XMLUtils.removeElement(group);
				}
			}
		}
	}
}
