/*
 * Holds the user-editable settings of the Simulink naming convention check and turns them into a
 * project trigger for SimulinkNamingConventionAnalysisRunner. The constructor registers the naming
 * finding with a short description. configureProject later swaps that descriptor for one that
 * lists the configured sub expressions, and only then are the findings written. All settings are
 * then copied into a string map, which is serialized and Base64-encoded into the trigger's
 * SerializedParameterMap block parameter for the runner to decode. addFindingsToAnalysisGroups
 * puts the option of each annotated field into one analysis group.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

import static com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionConstants.*;

import com.melnevo.index.simulink.analysis.SimulinkAnalysisConfigurationBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for the Simulink Naming Conventions Analysis
 * Make individual parameters visible in melnevo by putting an @ConfigExposed annotation on the parameter field.
 * The parameter name and description are specified in SimulinkNamingConventionConstants
 */
@SuppressWarnings("unused")
public class SimulinkNamingConventionAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {

	/** Human-Readable category */
	/* package */ static final String SIMULINK_CHECK_CATEGORY = "Simulink Checks";

	/** Name of the analysis group that holds the naming convention options. */
	public static final String SIMULINK_NAMING_CONVENTIONS_ANALYSIS_GROUP = "Simulink Naming Conventions";

	/**
	 * The default defines only $AlphaNum, which every default pattern below uses as $AlphaNum+.
	 * Further definitions go one per line, because the list is joined with newlines and
	 * configureProject splits it by lines again.
	 */
	@ConfigExposed(name = SUB_EXPRESSIONS_PARAMETER_NAME, description = SUB_EXPRESSIONS_PARAMETER_DESCRIPTION,
			visibility = EConfigVisibility.DEFAULT, multilineText = true)
	public String subExpressions =
			StringUtils.concat(Arrays.asList(
					"$AlphaNum=[a-z|A-Z|0-9]"
			), "\n");

	/**
	 * Reaches the analysis as the text "true" or "false" via Boolean.toString in
	 * buildParameterMap.
	 */
	@ConfigExposed(name = ENABLE_REFERENCE_BLOCK_CHECK_NAME, description = ENABLE_REFERENCE_BLOCK_CHECK_DESCRIPTION,
			visibility = EConfigVisibility.DEFAULT)
	public Boolean enableReferenceBlockCheck = true;

	@ConfigExposed(name = SIGNAL_NAME_PATTERN_PARAMETER_NAME, description = SIGNAL_NAME_PATTERN_PARAMETER_DESCRIPTION,
			visibility = EConfigVisibility.DEFAULT)
	public String signalNamePattern = "$AlphaNum+";

	@ConfigExposed(name = STANDARD_PORT_NAME_PATTERN_PARAMETER_NAME,
			description = STANDARD_PORT_NAME_PATTERN_PARAMETER_DESCRIPTION, visibility = EConfigVisibility.DEFAULT)
	public String standardPortNamePattern = "$AlphaNum+";

	@ConfigExposed(name = ROOT_PORT_NAME_PATTERN_PARAMETER_NAME,
			description = ROOT_PORT_NAME_PATTERN_PARAMETER_DESCRIPTION, visibility = EConfigVisibility.DEFAULT)
	public String rootPortNamePattern = "$AlphaNum+";

	@ConfigExposed(name = SUBSYSTEM_INSTANCE_PATTERN_PARAMETER_NAME,
			description = SUBSYSTEM_INSTANCE_PATTERN_PARAMETER_DESCRIPTION, visibility = EConfigVisibility.DEFAULT)
	public String subsystemInstanceNamePattern = "$AlphaNum+";

	/**
	 * Empty by default, so no block type is listed as ignored.
	 */
	@ConfigExposed(name = IGNORED_BLOCK_TYPES_PARAMETER_NAME, description = IGNORED_BLOCK_TYPES_PARAMETER_DESCRIPTION,
			visibility = EConfigVisibility.DEFAULT)
	public String ignoredBlockTypes = "";

	@ConfigExposed(name = LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME,
			description = LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_DESCRIPTION, visibility = EConfigVisibility.DEFAULT)
	public String librarySubsystemNamePattern = "$AlphaNum+";

	@ConfigExposed(name = GLOBAL_LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME,
			description = GLOBAL_LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_DESCRIPTION, visibility = EConfigVisibility.DEFAULT)
	public String globalLibrarySubsystemNamePattern = "$AlphaNum+";

	/**
	 * Unlike the other patterns, an empty value here is documented to match no path at all.
	 */
	@ConfigExposed(name = GLOBAL_LIBRARY_PATH_PATTERN_NAME,
			description = GLOBAL_LIBRARY_PATH_PATTERN_DESCRIPTION, visibility = EConfigVisibility.DEFAULT)
	public String globalLibraryPathPattern = "$AlphaNum+";


	/**
	 * Registers the finding as disabled (EFindingEnablement.OFF), both in the findingAnalyses
	 * pairs and as a descriptor of its own. The field defaults above are already set when this
	 * body runs, because field initializers execute before it.
	 */
	public SimulinkNamingConventionAnalysisConfiguration() {
		// process all ConfigExposed annotations and create parameters for them:
		autoExpose();

		// The following FindingDescriptor only partially describes the finding: it does *not*
		// contain the sub expressions defined above. Its description is enriched with them
		// in configureProject
		FindingDescriptor namingConventionFindingDescriptor = new FindingDescriptor("Simulink naming",
				EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.SIMULINK),
				EFindingEnablement.OFF,
				"Violation of the Simulink naming conventions.");

		// configureProject finds this pair again by the analysis class, so the class must be the
		// same in both places.
		findingAnalyses
				.add(SimulinkNamingConventionAnalysis.class, namingConventionFindingDescriptor);
		addFindingDescriptor(namingConventionFindingDescriptor);
	}

	/**
	 * Rewrites the descriptor before configureFindings, because configureFindings writes whatever
	 * descriptor findingAnalyses holds at that moment. For sub expression lines "A=x" and "B=y",
	 * the new description ends in "SubExpressions:  \n\n\tA=x\n\n\tB=y".
	 */
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(SimulinkNamingConventionAnalysisRunner.class);
		configureMetrics(proxy, triggerBuilder);
		// Empty when no pair is registered for the analysis class, and the short description is
		// then kept.
		Optional<Integer> indexOptional = findingAnalyses.indexOfFirst(SimulinkNamingConventionAnalysis.class);
		if (indexOptional.isPresent()) {
			// rewrite the finding: replace its descriptor by one with a more verbose description
			// that contains the sub-expression definitions.
			String description = "Violation of the Simulink naming conventions.\n"
					+ "SubExpressions:  \n\n"
					+ "\t"
					+ StringUtils.splitLinesAsList(subExpressions).stream().collect(Collectors.joining("\n\n\t"));
			// The stub supplies the name, languages, enablement, mapped category and group, so
			// only the description differs in the replacement.
			FindingDescriptor findingDescriptorStub =
					findingAnalyses.getSecond(indexOptional.get());
			FindingDescriptor newFindingDescriptor = new FindingDescriptor(findingDescriptorStub.getName(),
					EAnalysisTool.MELNEVO, findingDescriptorStub.getLanguages(),
					findingDescriptorStub.getEnablement(),
					description
			);
			newFindingDescriptor.setMappedCategoryAndGroup(findingDescriptorStub.getMappedCategory(),
					findingDescriptorStub.getMappedGroup());
			// Replacing at the same index keeps the analysis class paired with the new descriptor.
			findingAnalyses.setSecond(indexOptional.get(), newFindingDescriptor);
		}

		// write the findings into the configuration
		configureFindings(proxy, triggerBuilder, SIMULINK_CHECK_CATEGORY);

		HashMap<String, String> parameterMap = buildParameterMap();
		try {
			// StorageUtils serializes the map to bytes and Base64 turns them into one string. The
			// runner reads it under the same parameter and attribute names and reverses both
			// steps.
			triggerBuilder.addBlockParameter("SerializedParameterMap", "value",
					Base64.getEncoder().encodeToString(StorageUtils.serialize(parameterMap)));
		} catch (StorageException e) {
			// A serialization failure aborts project configuration before any trigger is created.
			throw new ProjectConfigurationException(
					"IO Exception while serializing parameter to pass them to analysis.", e
			);
		}

		// Called last, once metrics, findings and the block parameter are on the builder.
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Keys are the display names from SimulinkNamingConventionConstants and values are the raw
	 * field text. Sub expressions are neither parsed nor injected here.
	 */
	HashMap<String, String> buildParameterMap() {
		HashMap<String, String> parameterMap = new HashMap<>();
		parameterMap.put(SUB_EXPRESSIONS_PARAMETER_NAME, subExpressions);
		parameterMap.put(ROOT_PORT_NAME_PATTERN_PARAMETER_NAME, rootPortNamePattern);
		parameterMap.put(STANDARD_PORT_NAME_PATTERN_PARAMETER_NAME, standardPortNamePattern);
		parameterMap.put(SUBSYSTEM_INSTANCE_PATTERN_PARAMETER_NAME, subsystemInstanceNamePattern);
		parameterMap.put(SIGNAL_NAME_PATTERN_PARAMETER_NAME, signalNamePattern);
		parameterMap.put(LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME, librarySubsystemNamePattern);
		parameterMap.put(GLOBAL_LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME, globalLibrarySubsystemNamePattern);
		parameterMap.put(IGNORED_BLOCK_TYPES_PARAMETER_NAME, ignoredBlockTypes);
		parameterMap.put(GLOBAL_LIBRARY_PATH_PATTERN_NAME, globalLibraryPathPattern);
		parameterMap.put(ENABLE_REFERENCE_BLOCK_CHECK_NAME, Boolean.toString(enableReferenceBlockCheck));
		return parameterMap;
	}

	@Override
	protected void addFindingsToAnalysisGroups(PairList<AnalysisGroupDescriptor, String> groups) {
		super.addFindingsToAnalysisGroups(groups);

		// Insert the options of all ConfigExposed fields into the naming conventions group,
		// which is placed below "Code Anomalies"

		AnalysisGroupDescriptor simulinkNamingGroup =
				getOrCreateAnalysisGroup(groups, SIMULINK_NAMING_CONVENTIONS_ANALYSIS_GROUP, "Code Anomalies");
		// getDeclaredFields returns only fields declared on the runtime class, not inherited ones,
		// and Java does not fix their order. The order of the options in the group is therefore
		// not guaranteed.
		for (Field field : this.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(ConfigExposed.class)) {
				simulinkNamingGroup.add(getOptionForField(field.getName()));
			}
		}
	}
}
