/*
 * Reports naming-convention violations in Simulink models as findings. initialize must run first:
 * it builds one SubjectNamePattern per block category, optional regexes for system identifiers and
 * global library paths, and the set of ignored block types. analyzeModel then walks all blocks
 * depth first and skips ignored types. analyzeBlock picks a check by block type, and a failed
 * check raises a finding through createFindingForBlock. The pattern chosen depends on whether a
 * block sits directly under the model, whether the model is a library, and whether it holds a
 * BuildInfo reference block.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.naming_convention.SubExpressionBasedNamingConventionAnalysisUtils.SubjectNamePattern;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.bouncycastle.util.Strings;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks every Simulink file to find naming convention violations.
 */
@SimulinkFindingAnalysis(name = "Simulink naming", description = "Marks names that violate the naming conventions.", group = "Simulink Naming Conventions", qualityIndicator = "Code Anomalies")
public class SimulinkNamingConventionAnalysis extends SimulinkFindingAnalysisBase {

	private SubjectNamePattern standardPortNamePattern;
	private SubjectNamePattern rootPortNamePattern;
	private SubjectNamePattern subsystemInstancePattern;
	private SubjectNamePattern signalNamePattern;
	private SubjectNamePattern librarySubsystemNamePattern;
	private SubjectNamePattern globalLibrarySubsystemNamePattern;
	/**
	 * This stays null when the global library path parameter is empty, and then
	 * isInGlobalLibraryPath returns false.
	 */
	private Pattern globalLibraryPathPattern;
	private Set<String> ignoredBlockTypes;

	/**
	 * Compiled from the "$SYS" sub-expression. When that key is absent it stays null, and
	 * checkReferenceName then never creates a finding.
	 */
	private Pattern systemIdentifierPattern;
	private boolean enableReferenceCheck;

	public void initialize(Map<String, String> parameters) throws SolmeRioException {
		Map<String, String> subExpressionMap = SubExpressionBasedNamingConventionAnalysisUtils
				.parseSubExpressions(parameters.get("Sub Expressions"));

		standardPortNamePattern = buildPattern("Port-Name Pattern (standard)", parameters, subExpressionMap);
		rootPortNamePattern = buildPattern("Port-Name Pattern (Root Ports)", parameters, subExpressionMap);
		subsystemInstancePattern = buildPattern("Subsystem Instance Pattern", parameters, subExpressionMap);
		signalNamePattern = buildPattern("Signal-Name Pattern", parameters, subExpressionMap);
		librarySubsystemNamePattern = buildPattern("Library Subsystem Pattern", parameters, subExpressionMap);
		globalLibrarySubsystemNamePattern = buildPattern("Global Library Subsystem Pattern", parameters,
				subExpressionMap);

		if (subExpressionMap.containsKey("$SYS")) {
			systemIdentifierPattern = Pattern.compile(subExpressionMap.get("$SYS"));
		}
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing parameter
		// or any other text disables reference checks.
		enableReferenceCheck = Boolean.valueOf(parameters.get("Enable checking of reference blocks"));
		String globalLibraryPathPattern = parameters.get("Global Library Path Pattern");
		if (!globalLibraryPathPattern.isEmpty()) {
			this.globalLibraryPathPattern = Pattern.compile(globalLibraryPathPattern);
		}

		// The comma-separated list is split and each entry trimmed, so "Gain, Scope" becomes
		// {"Gain", "Scope"}. analyzeModel reads this set, so initialize must be called before it.
		ignoredBlockTypes = new HashSet<>(
				CollectionUtils.map(Arrays.asList(Strings.split(parameters.get("Ignored Block Types"), ',')),
						String::trim));
	}

	/** Builds the sub expression pattern. */
	public static SubjectNamePattern buildPattern(String patternName, Map<String, String> analysisParameters,
			Map<String, String> subExpressionMap) {
		// Looks up the parameter whose key equals the pattern name, then lets the shared utility
		// expand sub-expressions from the map into a pattern.
		return SubExpressionBasedNamingConventionAnalysisUtils.buildPattern(patternName,
				analysisParameters.get(patternName), subExpressionMap);
	}

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// The BuildInfo check is done once per model, because it decides the port pattern for
		// every top-level port.
		boolean modelHasBuildInfoBlock = hasBuildInfoBlock(model);
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (!ignoredBlockTypes.contains(block.getType())) {
				analyzeBlock(block, model, modelHasBuildInfoBlock);
			}
		}
	}

	private void analyzeBlock(SimulinkBlock block, SimulinkModel model, boolean modelHasBuildInfoBlock) {
		boolean isTopLevelBlock = block.getParent() == model;
		switch (block.getType()) {
		case "SubSystem":
			// Top-level subsystems of a library use one of the library patterns. Every other
			// subsystem, including nested ones inside libraries, uses the instance pattern.
			if (isTopLevelBlock && model.isLibrary()) {
				if (isInGlobalLibraryPath(uniformPath)) {
					checkBlockName(block, globalLibrarySubsystemNamePattern);
				} else {
					checkBlockName(block, librarySubsystemNamePattern);
				}
			} else {
				checkBlockName(block, subsystemInstancePattern);
			}
			break;
		case "Inport":
		case "Outport":
			if (isTopLevelBlock && modelHasBuildInfoBlock) {
				// top level ports in a model with a BuildInfo block must be root ports
				checkBlockName(block, rootPortNamePattern);
			} else {
				checkBlockName(block, standardPortNamePattern);
			}
			break;
		case "Reference":
			checkReferenceName(block);
			break;
		case "SignalSpecification":
			checkBlockName(block, signalNamePattern);
			break;
		default:
			// do nothing
			break;
		}
	}

	private void checkReferenceName(SimulinkBlock block) {
		if (!enableReferenceCheck) {
			return;
		}

		// From a Reference Block's referenced block info:
		// "/<system-name>/<block-name>"
		String referencedBlockName = block.getReferencedBlockInfo().getBlockName();
		// The leading slash makes the first element empty. For example, "/ABC_Y__S_R/Gain" gives
		// ["", "ABC_Y__S_R", "Gain"], so index 1 holds the system name, and names with fewer parts
		// are skipped.
		String[] referenceParts = referencedBlockName.split("/");
		if (referenceParts.length >= 2) {
			String referencedSubsystemName = referenceParts[1];
			// remove all variant parts like "_Y__S_R"
			String subsystemName = StringUtils.getFirstPart(referencedSubsystemName, '_');
			// A finding is raised only when the shortened system name fully matches $SYS and the
			// block name does not start with that name plus an underscore.
			if (systemIdentifierPattern != null && systemIdentifierPattern.matcher(subsystemName).matches()
					&& !block.getName().startsWith(subsystemName + "_")) {
				createFindingForBlock(block,
						block.getName() + " must begin with \"" + subsystemName
								+ "_\" because it references " + referencedBlockName);
			}
		}
	}

	/** Whether the given path is within the "global" library path */
	private boolean isInGlobalLibraryPath(String uniformPath) {
		// find() accepts a match anywhere in the path rather than requiring the whole path to
		// match.
		return globalLibraryPathPattern != null && globalLibraryPathPattern.matcher(uniformPath).find();
	}

	/**
	 * Checks if given model has a BuildInfo reference block.
	 */
	private static boolean hasBuildInfoBlock(SimulinkModel model) {
		// The lookup uses the fixed path "<model name>/BuildInfo", and a block found there counts
		// only if its type is Reference.
		SimulinkBlock buildInfo = model.getBlock(model.getName() + "/BuildInfo");
		return buildInfo != null && "Reference".equals(buildInfo.getType());
	}

	/**
	 * Checks the block's name against the given pattern and adds a finding if
	 * it is violated.
	 */
	private void checkBlockName(SimulinkBlock block, SubjectNamePattern blockNamePattern) {
		String name = block.getName();
		// checkName returns a violation message, or an empty Optional when the name conforms, so a
		// finding is created only when a message is present.
		Optional<String> message = SubExpressionBasedNamingConventionAnalysisUtils.checkName(name, blockNamePattern);
		if (message.isPresent()) {
			createFindingForBlock(block, message.get());
		}
	}

	@Override
	protected String getFindingIndexPartition() {
		// Every finding of this analysis goes to the fixed "Simulink Checks" partition.
		return "Simulink Checks";
	}
}
