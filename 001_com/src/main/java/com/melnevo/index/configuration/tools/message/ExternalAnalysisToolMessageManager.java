package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * External analysis tool-specific message related behavior
 */
public class ExternalAnalysisToolMessageManager implements IMessageManager {
	/** A mapping of rule ids to readable names (e.g findings descriptions) */
	private Map<String, ExternalFindingsDescription> ruleIdToFindingsDescriptionName;

	private final EAnalysisTool tool;

	/**
	 * Not synchronized, so concurrent initialization or lookup from several threads is unguarded.
	 */
	private final static Map<EAnalysisTool, ExternalAnalysisToolMessageManager> TOOL_TO_MESSAGE_MANAGER = new HashMap<>();

	/**
	 * Constructor.
	 */
	public ExternalAnalysisToolMessageManager(EAnalysisTool tool, List<ExternalFindingsDescription> descriptions) {
		this.tool = tool;
		ruleIdToFindingsDescriptionName = new HashMap<>();
		for (ExternalFindingsDescription description : descriptions) {
			// If two descriptions share a type id, the later one wins.
			ruleIdToFindingsDescriptionName.put(description.getTypeId(), description);
		}
	}

	/**
	 * Returns the finding group name for the given rule. Depending on the tool
	 * it may differ.
	 */
	public String createFindingsGroupNameFor(ExternalFindingsDescription description) {
		CCSMAssert.isNotNull(description, "Unexpected findings description of value null.");
		// For custom tools the readable name is used as the group name; all other tools use the
		// type id.
		if (tool == EAnalysisTool.CUSTOM) {
			return description.getName();
		}
		return description.getTypeId();
	}

	/**
	 * Initializes the message manager associated with the given {@link EAnalysisTool}. This creates a mapping of rule
	 * names or ids to readable names so it can return the desired name for a rule name.
	 */
	public static void initializeMessageManagerFor(EAnalysisTool tool, List<ExternalFindingsDescription> descriptions) {
		// This replaces any manager already registered for the tool.
		TOOL_TO_MESSAGE_MANAGER.put(tool, new ExternalAnalysisToolMessageManager(tool, descriptions));
	}

	/**
	 * Returns the initialized instance for the given {@link EAnalysisTool}.
	 */
	public static ExternalAnalysisToolMessageManager getInstance(EAnalysisTool tool, List<ExternalFindingsDescription> descriptions) {
		// Once a tool is registered, later descriptions passed here are ignored. Use
		// initializeMessageManagerFor to refresh them.
		if (!TOOL_TO_MESSAGE_MANAGER.containsKey(tool)) {
			initializeMessageManagerFor(tool, descriptions);
		}
		return TOOL_TO_MESSAGE_MANAGER.get(tool);
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingCategoryName() {
		return tool.getName();
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// An unknown rule id gives a null description, which fails the not-null assertion.
		return createFindingsGroupNameFor(ruleIdToFindingsDescriptionName.get(ruleId));
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasRule(String ruleId) {
		return ruleIdToFindingsDescriptionName.get(ruleId) != null;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableNameFor(String ruleId) {
		// An unknown rule id throws a NullPointerException, so check hasRule first.
		return ruleIdToFindingsDescriptionName.get(ruleId).getName();
	}
}
