/*
 * Base for tool configurations whose findings come from a rule list supplied by a message manager.
 * The constructor hands the manager's finding category name to the parent, then registers one
 * finding per rule. Descriptor name, enablement, analysis group and findings group all come from
 * the manager, while the language comes from the subclass's getSupportedLanguage.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

public abstract class RuleBasedToolConfigurationBase extends ToolConfigurationBase {

	private final RuleBasedMessageManagerBase messageManager;

	/** @param analysisGroupSuffix The suffix for the analysis groups. Can be <code>null</code>. */
	protected RuleBasedToolConfigurationBase(RuleBasedMessageManagerBase messageManager, EAnalysisTool tool,
			String analysisGroupSuffix) {
		super(tool, messageManager.getFindingCategoryName(), analysisGroupSuffix);
		this.messageManager = messageManager;
		// Runs during construction, so getSupportedLanguage is called before the subclass
		// constructor body and its field initializers; overrides must not depend on subclass
		// fields.
		registerFindings();
	}

	private void registerFindings() {
		for (Rule rule : messageManager.getRules()) {
			FindingDescriptor findingDescriptor = createFindingDescriptorFor(rule);
			AnalysisGroupDescriptor group = getGroup(messageManager.getAnalysisGroupNameFor(rule));
			String findingsGroupName = messageManager.getFindingsGroupNameFor(rule);
			registerFinding(findingDescriptor, group, findingsGroupName);
		}
	}

	private FindingDescriptor createFindingDescriptorFor(Rule rule) {
		// Each descriptor covers exactly one language, and the rule's description becomes the
		// descriptor text.
		return new FindingDescriptor(messageManager.getFindingsDescriptorNameFor(rule), tool,
				EnumSet.of(getSupportedLanguage(rule)), messageManager.getFindingEnablementFor(rule),
				rule.description);
	}

	/** Returns the supported language for the given rule. */
	protected abstract ELanguage getSupportedLanguage(Rule rule);

}
