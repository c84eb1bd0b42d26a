package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodLocation;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Updates the method mapping index when an ABAP program changes.
 */
@ASolmeRioProcessor(description = "Updates the ABAP method mapping index when source code has changed.")
public class AbapMethodMappingSynchronizer extends SolmeRioProcessorBase {

	/** The content index. */
	private TokenElementIndex contentIndex;

	/** The changes to the content index. */
	private KeyDelta contentDelta;

	/** The include index, read from the current revision. */
	private AbapIncludeIndex includeIndex;

	/** The include index, read from the previous revision. */
	private AbapIncludeIndex oldIncludeIndex;

	/** Index to write the mapping to. */
	@ASolmeRioFieldParameter(parameter = "abap-method-mappings", attribute = "rw-index", description = "Index containing method mappings.")
	public AbapScovMethodMappingIndex mappingIndex;

	/** Set fields used for include resolution. */
	@ASolmeRioParameter(name = "abap-includes", minOccurrences = 1, maxOccurrences = 1, description = "Index containing include relations.")
	public void setIncludeStoreAndDelta(
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous include index.") AbapIncludeIndex oldIndex,
			@ASolmeRioAttribute(name = "r-index", description = "The current include index.") AbapIncludeIndex newIndex) {
		oldIncludeIndex = oldIndex;
		includeIndex = newIndex;
	}

	/** Set fields used for mapping recalculation. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "Index containing element content.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") TokenElementIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		contentIndex = newIndex;
		contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {
		// Mappings are removed for all deleted, added or changed ABAP files and
		// recalculated for all files that still exist. Files that transitively
		// include one of these (according to the previous include index) contain
		// its content, so they are cleaned and recalculated as well.
		List<String> deletedAbapFiles = onlyAbapPaths(contentDelta.getDeletedKeysAsStrings());
		// Deleted files are kept apart so that they are cleaned but never recalculated.
		HashSet<String> pathsToClean = new HashSet<>(deletedAbapFiles);
		pathsToClean.addAll(onlyAbapPaths(contentDelta.getAddedOrChangedKeysAsStrings()));

		// The loop runs over a copy because pathsToClean grows inside it; the inbound lookup uses
		// the previous include graph, since includers of a deleted include no longer have an edge
		// in the current one.
		for (String path : new ArrayList<>(pathsToClean)) {
			pathsToClean.addAll(oldIncludeIndex.getInboundTransitive(path));
		}

		// clean deleted paths
		for (String path : pathsToClean) {
			try {
				// Mappings are removed by object name, so every key of that object goes, including
				// keys contributed by its includes.
				mappingIndex.removeMappingsByObjectName(pathToObject(path));
			} catch (SolmeRioException e) {
				getLogger().warn("Could not parse ABAP path " + path + ". Skipping path for clean up!", e);
			}
		}

		// insert mappings for paths still existing
		for (String path : CollectionUtils.differenceSet(pathsToClean, deletedAbapFiles)) {
			try {
				mappingIndex.putMappings(getMappings(path));
			} catch (SolmeRioException e) {
				getLogger().warn("Could not process ABAP path " + path + ". Skipping path for update!", e);
			}
		}

		return null;
	}

	/**
	 * @return Method ids and locations of methods declared in the ABAP element specified by the given uniform path.
	 *         Also includes methods from transitively included files.
	 */
	private SetMap<ScovIdFeature, MethodLocation> getMappings(String uniformPath) throws SolmeRioException {
		SetMap<ScovIdFeature, MethodLocation> result = new SetMap<>();

		// The element's own methods and those of all included files are keyed by uniformPath,
		// while each location keeps the file the method really lives in.
		result.addAll(getAndExtract(uniformPath, uniformPath));

		// Outbound edges come from the current include index, so newly added includes are already
		// reflected.
		for (String includedPath : includeIndex.getOutboundTransitive(uniformPath)) {
			result.addAll(getAndExtract(includedPath, uniformPath));
		}

		return result;
	}

	/**
	 * Calculates the associated method mapping for the whole content of the given element.
	 * 
	 * @param elementPath
	 *            The path of the element to read content from.
	 * @param featurePath
	 *            The path the element is (or contains, if it is an include).
	 */
	private SetMap<ScovIdFeature, MethodLocation> getAndExtract(String elementPath, String featurePath)
			throws SolmeRioException {
		SetMap<ScovIdFeature, MethodLocation> mappings = new SetMap<>();

		TokenElementInfo includedElement = contentIndex.getValue(elementPath);
		// Missing content is logged and treated as having no methods, so one inconsistent entry
		// does not abort the update.
		if (includedElement == null) {
			getLogger().error("Could not retrieve content for '" + elementPath
					+ "' - either the content delta or the AbapIncludeIndex contains invalid information.");
			return new SetMap<>();
		}

		List<ShallowEntity> rootEntities = includedElement.getShallowEntitiesWithoutPreprocessorTokens();
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.selectEntities(rootEntities,
				AbapMethodMappingSynchronizer::isNonEmptyMethod);

		for (ShallowEntity method : methods) {
			MethodLocation location = new MethodLocation(elementPath,
					new OffsetBasedRegion(method.getStartOffset(), method.getEndOffset()));
			mappings.add(getFeatureFor(featurePath, method), location);
		}

		return mappings;
	}

	/** @return The abap element name of the file. */
	private static String pathToObject(String uniformPath) throws SolmeRioException {
		return new ParsedAbapElementPath(uniformPath).getElementName().getObjectName();
	}

	/** Returns the associated method id that will be used for mapping. */
	private static ScovIdFeature getFeatureFor(String path, ShallowEntity method) throws SolmeRioException {
		ParsedAbapElementPath abapPath = new ParsedAbapElementPath(path);
		String scovObjectName = AbapUtils.formatNameForSCOV(abapPath);
		return ScovIdFeature.createFrom(scovObjectName, method);
	}

	/** @return Whether the given element denotes a ABAP method declaration containing statements. */
	private static boolean isNonEmptyMethod(ShallowEntity element) {
		// Bare declarations and methods without child statements produce no mapping.
		return element.getType().equals(EShallowEntityType.METHOD)
				&& !"method declaration".equals(element.getSubtype()) && element.hasChildren();
	}

	/** @return All paths referring to an ABAP element. */
	private static List<String> onlyAbapPaths(List<String> uniformPaths) {
		return CollectionUtils.filter(uniformPaths, path -> ELanguage.fromPath(path) == ELanguage.ABAP);
	}
}
