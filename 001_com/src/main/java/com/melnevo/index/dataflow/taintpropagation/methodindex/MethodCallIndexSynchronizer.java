/*
 * Recomputes the outgoing call edges of ABAP methods whose code changed, or which call a changed
 * or deleted method, and writes them to a forward call index and its inverse. process first fills
 * methodLookup from every signature in the method index, keyed by the part after the last '.'. It
 * then picks the methods to update from the delta and the inverse index, finds each one's shallow
 * entity in its file's token element, and parses every statement with the ABAP call recognizer.
 * Each call name is resolved through methodLookup. Stale inverse edges are dropped before the
 * forward values are replaced and the inverse index is rebuilt.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.abap.AbapMethodCallRecognizer;
import eu.cqse.check.framework.util.abap.AbapMethodCallRecognizer.MethodCallInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.DependencyIndexBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds and updates the {@link MethodCallIndex} for ABAP. It computes the method calls
 * for each method in the dirty files.
 */
@ASolmeRioProcessor
public class MethodCallIndexSynchronizer extends SolmeRioProcessorBase {
	/**
	 * Set together with methodDelta by setMethodIndex; process reads all signatures, the delta
	 * keys and the file of each method from them.
	 */
	private MethodIndex methodIndex;
	private KeyDelta methodDelta;

	/**
	 * Maps a caller signature to the signatures it calls.
	 */
	@ASolmeRioFieldParameter(parameter = "method-calls", attribute = "rw-index", description = "The method call index to write to.")
	public MethodCallIndex callIndex;

	/**
	 * Maps a called signature to its callers; getInverseCalls reads it to find methods affected by
	 * a change.
	 */
	@ASolmeRioFieldParameter(parameter = "inverse-method-calls", attribute = "rw-index", description = "The inverse method call index to write the to")
	public MethodCallIndex inverseCallIndex;

	/**
	 * Supplies the token element, with shallow entities, for each uniform path.
	 */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index")
	public TokenElementIndex contentIndex;

	@ASolmeRioParameter(name = "methods", minOccurrences = 1, maxOccurrences = 1, description = "The method index")
	public void setMethodIndex(@ASolmeRioAttribute(name = "r-index", description = "The index") MethodIndex methodIndex,
							   @ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta methodDelta) {
		this.methodIndex = methodIndex;
		this.methodDelta = methodDelta;
	}

	/**
	 * Contains a mapping from a un-resolved method name to the fully resolved method signatures.
	 */
	private final SetMap<String, String> methodLookup = new SetMap<>();

	@Override
	public Void process() throws SolmeRioException {
		// Collect method signatures for lookup later on
		for (String methodSignature : methodIndex.getAllMethods()) {
			// A signature ending in ".run" is filed under "run", so a call can later be resolved
			// by its bare name to every signature that has it.
			methodLookup.add(MethodIndex.getMethodName(methodSignature), methodSignature);
		}

		// Only keys with the method prefix are kept, with that prefix stripped; file keys in the
		// same delta are ignored.
		List<String> addedOrChangedMethods = MethodIndex.getMethodKeysFromDelta(methodDelta.getAddedOrChangedKeysAsStrings());
		List<String> deletedMethods = MethodIndex.getMethodKeysFromDelta(methodDelta.getDeletedKeysAsStrings());

		// Also includes callers of changed or deleted methods, because their resolved targets may
		// now differ.
		List<String> methodsToUpdate = getMethodsToUpdate(deletedMethods, addedOrChangedMethods);
		PairList<String, ArrayList<String>> updatedValues = computeUpdatedValues(methodsToUpdate);

		// Both deleted and recomputed methods lose their old outgoing edges, so the inverse index
		// must forget them before new edges are added.
		Set<String> modifiedOrDeletedMethods = new HashSet<>(deletedMethods);
		modifiedOrDeletedMethods.addAll(methodsToUpdate);
		DependencyIndexBase.removeInverseDependencies(callIndex, inverseCallIndex, new ArrayList<>(modifiedOrDeletedMethods));

		callIndex.removeValues(deletedMethods);
		inverseCallIndex.removeValues(deletedMethods);
		callIndex.setValues(updatedValues);
		// The inverse index is rebuilt only from the freshly computed caller entries.
		DependencyIndexBase.updateInverseDependencies(inverseCallIndex, updatedValues, callIndex.getAllKeys());

		return null;
	}

	/**
	 * uniformPaths lines up by position with methodsToUpdate. A method with no file, or whose
	 * entity cannot be found, gets no entry in the result, so its forward value is not rewritten.
	 */
	private PairList<String, ArrayList<String>> computeUpdatedValues(List<String> methodsToUpdate) throws StorageException {
		PairList<String, ArrayList<String>> result = new PairList<>();
		List<String> uniformPaths = methodIndex.getFilesForMethods(methodsToUpdate);
		// Each distinct file is read once, even when it holds many methods to update.
		Map<String, TokenElementInfo> elementInfoMap = collectTokenElementInfosForPaths(uniformPaths);
		for (int i = 0; i < methodsToUpdate.size(); i++) {
			String method = methodsToUpdate.get(i);
			String uniformPath = uniformPaths.get(i);
			if (uniformPath == null) {
				continue;
			}

			ShallowEntity methodEntity = getMethodEntityFor(method, uniformPath, elementInfoMap);
			if (methodEntity == null) {
				continue;
			}

			Set<String> calledMethods = collectMethodCalls(methodEntity, uniformPath);
			result.add(method, new ArrayList<>(calledMethods));
		}
		return result;
	}

	/**
	 * First tries the name after the last '.', and if no entity matches, the name after the last
	 * '#'. Returns null, with a debug log, when the file has no token element, no shallow
	 * entities, or no matching entity.
	 */
	private ShallowEntity getMethodEntityFor(String method, String uniformPath, Map<String, TokenElementInfo> elementInfoMap) {
		TokenElementInfo tokenElement = elementInfoMap.get(uniformPath);
		if (tokenElement == null) {
			getLogger().debug("Failed to access token element for method: " + method);
			return null;
		} else if (tokenElement.getShallowEntitiesWithPreprocessorTokens() == null) {
			getLogger().debug("Token element has no shallowEntities: " + uniformPath);
			return null;
		}

		ShallowEntity methodEntity = lookupMethodByName(ShallowEntityTraversalUtils.listEntitiesOfType(
				tokenElement.getShallowEntitiesWithPreprocessorTokens(), EShallowEntityType.METHOD),
						StringUtils.getLastPart(method, '.'));
		if (methodEntity == null) {
			methodEntity = lookupMethodByName(ShallowEntityTraversalUtils.listEntitiesOfType(
					tokenElement.getShallowEntitiesWithPreprocessorTokens(), EShallowEntityType.METHOD),
							StringUtils.getLastPart(method, '#'));
		}

		if (methodEntity == null) {
			getLogger().debug("Could not find method entity for method: " + method);
		}
		return methodEntity;
	}

	/**
	 * Null paths are dropped and duplicates merged before the batch read. Results come back by
	 * position in nonNullPaths, and null elements are left out of the map, so getMethodEntityFor
	 * treats those files as missing.
	 */
	private Map<String, TokenElementInfo> collectTokenElementInfosForPaths(List<String> uniformPaths) throws StorageException {
		List<String> nonNullPaths = uniformPaths.stream()
				.filter(path -> path != null)
				.distinct()
				.collect(Collectors.toList());
		List<TokenElementInfo> tokenElements = contentIndex.getValues(nonNullPaths, true);
		Map<String, TokenElementInfo> pathToElementInfo = new HashMap<>();
		for (int i = 0; i < nonNullPaths.size(); i++) {
			if (tokenElements.get(i) != null) {
				pathToElementInfo.put(nonNullPaths.get(i), tokenElements.get(i));
			}
		}
		return pathToElementInfo;
	}

	/**
	 * Visits every statement entity nested in the method, not only top-level ones. Non-call
	 * statements are skipped, and the targets resolved for all calls are merged into one set.
	 */
	private Set<String> collectMethodCalls(ShallowEntity methodEntity, String uniformPath) {
		Set<String> calledMethods = new HashSet<>();
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(Collections.singleton(methodEntity), EShallowEntityType.STATEMENT)) {
			Optional<MethodCallInfo> methodCallInfo = AbapMethodCallRecognizer.parse(statement.includedTokens());
			if (!methodCallInfo.isPresent()) {
				continue;
			}

			calledMethods.addAll(lookupMethodCall(methodCallInfo.get(), uniformPath));
		}
		return calledMethods;
	}

	/**
	 * The call name is lowercased before lookup, so only signatures whose name part is lowercase
	 * can be found. An unknown name yields an empty set.
	 */
	private Set<String> lookupMethodCall(MethodCallInfo methodCallInfo, String callerUniformPath) {
		Set<String> calledMethods = new HashSet<>();
		Set<String> resolvedMethods = methodLookup.getCollection(methodCallInfo.getMethodName().toLowerCase());
		if (resolvedMethods == null) {
			return calledMethods;
		}

		// For a static call with a container, only the first candidate ending in "Container.name"
		// is added. For example, a call naming CL_X and run keeps only a signature ending
		// "CL_X.run". If none ends that way, nothing is added.
		if (methodCallInfo.isStaticCall() && !methodCallInfo.getMethodContainerName().isEmpty()) {
			for (String resolvedMethod : resolvedMethods) {
				if (resolvedMethod.endsWith(methodCallInfo.getMethodContainerName() + "." + methodCallInfo.getMethodName())) {
					calledMethods.add(resolvedMethod);
					break;
				}
			}
		} else if (methodCallInfo.isFormCall()) {
			// For a form call, candidates in the caller's own file (prefix path plus '#') win.
			// Only if there are none are all same-named candidates used.
			Set<String> targetsInSameFile = CollectionUtils.filterToSet(resolvedMethods,
					potentialTarget -> potentialTarget.startsWith(callerUniformPath + "#"));
			if (!targetsInSameFile.isEmpty()) {
				calledMethods.addAll(targetsInSameFile);
			} else {
				calledMethods.addAll(resolvedMethods);
			}
		} else {
			// Fall back to only using the name of the called method and looking
			// up which methods qualify
			calledMethods.addAll(resolvedMethods);
		}

		return calledMethods;
	}

	/**
	 * A start-of-selection entity matches its own name or the literal name in either case. Any
	 * other entity must match the name exactly and be a method implementation, form or function.
	 * The first match is returned, or null if nothing matches.
	 */
	private static ShallowEntity lookupMethodByName(Collection<ShallowEntity> methods, String name) {
		for (ShallowEntity method : methods) {
			if (method.getSubtype().equals("start-of-selection")
					&& (name.equals(method.getName())
					|| "start-of-selection".equals(name)
					|| "START-OF-SELECTION".equals(name))) {
				return method;
			} else if (name.equals(method.getName()) && (method.getSubtype().equals("method implementation")
					|| method.getSubtype().equals("form") || method.getSubtype().equals("function"))) {
				return method;
			}
		}

		return null;
	}

	/**
	 * Returns all the methods for which calls have to be recomputed because they are either changed or affected by a
	 * change
	 */
	private List<String> getMethodsToUpdate(List<String> deletedMethods, List<String> modifiedMethods) throws StorageException {
		// Add all modified methods
		Set<String> result = new HashSet<>(modifiedMethods);
		// Add all inverse calls
		result.addAll(getInverseCalls(deletedMethods));
		// Deleted methods are removed last, so a deleted method is never recomputed even when it
		// called another changed method.
		result.addAll(getInverseCalls(modifiedMethods));
		// Remove all deleted methods
		result.removeAll(deletedMethods);
		return new ArrayList<>(result);
	}

	/**
	 * Returns a set of method ids that need to be updated when the methods in the given list are changed
	 */
	private Set<String> getInverseCalls(List<String> methodIds) throws StorageException {
		// Each id is cut to its name after the last '.' and widened to every signature with that
		// name, plus the ids themselves. Because calls can resolve by bare name, deleting "A.run"
		// also refreshes callers linked to "B.run".
		Set<String> methodNames = methodIds.stream().map(id -> StringUtils.getLastPart(id, ".")).collect(Collectors.toSet());
		List<String> allMethodIds = methodNames.stream().flatMap(name -> methodLookup.getCollectionOrEmpty(name).stream())
				.distinct().collect(Collectors.toList());
		allMethodIds.addAll(methodIds);
		// Callers of all those signatures are merged into one set.
		return CollectionUtils.unionSetAll(inverseCallIndex.getCalledMethods(allMethodIds));
	}
}
