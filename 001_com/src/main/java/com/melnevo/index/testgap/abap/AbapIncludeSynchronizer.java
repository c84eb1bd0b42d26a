package com.melnevo.index.testgap.abap;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.languages.abap.AbapShallowParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.block.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/** The synchronizer is responsible for maintaining the {@link AbapIncludeIndex} when the source code changes. */
public class AbapIncludeSynchronizer extends AnalysisStepBase {

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The old content index. */
	@IndexAccess(mode = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "content")
	private TokenElementIndex oldContentIndex;

	/** The current content index. */
	@IndexAccess(mode = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The changes to the content index. */
	@DeltaSource(index = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The include index. */
	@IndexAccess(mode = EIndexAccessMode.READ_WRITE)
	private AbapIncludeIndex includeIndex;

	/** A path lookup index to resolve include targets. */
	@IndexAccess(mode = EIndexAccessMode.READ_ONLY)
	private PathLookupIndex lookupIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Deletions are read from the previous revision, because the current content index no
		// longer holds deleted paths.
		for (String path : contentDelta.getDeletedKeysAsStrings()) {
			TokenElementInfo element = oldContentIndex.getValue(path);
			// Only ABAP elements take part in the include graph; other languages are skipped.
			if (element.getLanguage() == ELanguage.ABAP)
				includeIndex.removeIncludes(path);
		}

		// Added or changed elements have their whole outbound set replaced, so includes that were
		// dropped lose their edges too.
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			TokenElementInfo element = contentIndex.getValue(path);
			if (element.getLanguage() == ELanguage.ABAP)
				updateIncludes(element);
		}
	}

	/** Updates the abap includes defined by the given element, if necessary. */
	private void updateIncludes(TokenElementInfo element) throws StorageException {
		List<String> includes = new ArrayList<>();
		ShallowEntity.traverse(element.getShallowEntitiesWithoutPreprocessorTokens(), e -> addInclude(e, includes));

		Set<String> targets = new HashSet<>();
		for (String name : includes) {
			// Names are upper-cased when collected and then formatted, so the lookup key matches
			// the stored object name.
			name = AbapUtils.formatAbapIdentifier(name);
			// Include names that cannot be resolved to a path are silently left out of the edge
			// set.
			lookupObject(name).ifPresent(targets::add);
		}
		includeIndex.storeIncludes(element.getUniformPath(), targets);
	}

	/** Adds the include's object name to the given list, if it is valid. Returns whether to continue traversal. */
	private static boolean addInclude(ShallowEntity entity, List<String> includes) {
		// Returning true lets traversal go on into child entities that may hold include
		// statements.
		if (hasWrongType(entity))
			return true;

		List<IToken> tokens = entity.ownStartTokens();
		// The second start token is the include name unless its type is filtered, for example a
		// keyword that follows INCLUDE; returning false stops descending into this statement.
		if (tokens.size() >= 2 && !AbapShallowParser.INCLUDE_FILTER_TOKEN_TYPES.contains(tokens.get(1).getType())) {
			includes.add(tokens.get(1).getText().toUpperCase());
			return false;
		}

		return true;
	}

	/** @return Whether the entity is not an include statement. */
	private static boolean hasWrongType(ShallowEntity entity) {
		EShallowEntityType type = entity.getType();
		if (type != EShallowEntityType.META && type != EShallowEntityType.STATEMENT)
			return true;

		return !entity.getSubtype().equals("include");
	}

	/**
	 * Looks up the given object name, and returns one matching include path.
	 */
	private Optional<String> lookupObject(String name) throws StorageException {
		// A direct lookup of name plus ".abap" comes first; the suffix search with a closing
		// parenthesis is used only for names matching the generated-program pattern.
		Optional<Pair<String, List<String>>> lookupResult = lookupIndex.lookupPath(name + ".abap");
		List<String> paths = new ArrayList<>();
		if (lookupResult.isPresent()) {
			paths = lookupResult.get().getSecond();
		} else if (AbapUtils.GENERATED_BW_PROGRAM_NAME.matcher(name).matches()) {
			paths = lookupIndex.lookupSuffix(name + ").abap");
		}

		// Paths that do not parse are logged and dropped instead of failing the whole update.
		paths.removeIf(path -> !isPossibleIncludeTarget(path));
		if (paths.isEmpty()) {
			return Optional.empty();
		}

		if (paths.size() > 1) {
			LOGGER.error("Found multiple paths for object '" + name + "', although ABAP object names should be unique: "
					+ paths.toString() + ". File layout seems corrupted. Please issue a support request.");
		}
		// When several paths match, an arbitrary one is used after the error is logged.
		return Optional.of(CollectionUtils.getAny(paths));
	}

	/** @return whether the given abap path is an include target. */
	private static boolean isPossibleIncludeTarget(String path) {
		try {
			ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(path);
			return parsedPath.isPossibleIncludeTarget();
		} catch (SolmeRioException e) {
			LOGGER.error("Path " + path + " does not refer to a valid ABAP file path.", e);
			return false;
		}
	}
}
