package com.melnevo.index.simulink.tracing;

import com.google.common.annotations.VisibleForTesting;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.comments.utils.CommentUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A data structure that maps lines in the given C source file to the corresponding tracelinks as specified in the
 * comments of the source file.
 */
public class SimulinkSourceFileMapper {

	/**
	 * Allows alphanumeric characters, whitespace and '-' and '_'
	 */
	private static final String CODE_LINK_ELEMENT_REGEX = "[ A-Za-z0-9_-]+";

	/**
	 * Matches the target code link in comments. This already excludes the apostrophes. Extracts the path in capture
	 * group 1.
	 * <p>
	 * Relative code links start with the project (without preceding "/"), where only the actual element name (without
	 * prefix) up to the last preceding ":"/"/" should be captured since directly referencing the file is ambiguous.
	 * Absolute code links (with leading "/" or ":") however should always be a valid element, so the path should be
	 * included up to the last "/" or ":" as it is.
	 * <p>
	 * In the context of the TracelinkAbbreviationIndexSynchronizer, an abbreviation may be contain in the tracelink. To
	 * match those as well, the first part of the path has to be handled separately (always enclosed by '&lt;' and
	 * '&gt;').
	 * <p>
	 * Note that the use of the last element as desribed above means that references to elements further up the
	 * hierarchy than direct parents are not supported.
	 */
	public static final Pattern CODE_LINK_PATTERN = Pattern.compile(
			"'((<" + CODE_LINK_ELEMENT_REGEX + ">|" + CODE_LINK_ELEMENT_REGEX + ")" +
					"([/:]" + CODE_LINK_ELEMENT_REGEX + ")+)'");

	private static final Set<String> IF_SUBTYPES = CollectionUtils.asHashSet("if", "else", "else if");

	private final List<TracingBeacon> beacons = new ArrayList<>();

	/**
	 * @param sourceElement
	 *            the source element to read tracing links from.
	 * @param modelNameAndPath
	 *            the model name and uniform path of the model for which the trace links should be read from the source
	 *            element.
	 */
	public SimulinkSourceFileMapper(TokenElementInfo sourceElement, Pair<String, String> modelNameAndPath,
			SimulinkModelInfoIndex modelInfoIndex, TracelinkAbbreviationIndex tracelinkAbbreviationIndex,
			ILogger logger) throws StorageException {
		String uniformPath = modelNameAndPath.getSecond();
		ElementLocation baseLocation = new ElementLocation(uniformPath, uniformPath);
		// The base beacon starts at line 0 and never ends, so every line is covered by at least
		// one beacon and the backward walk in resolveLocationsForLine always stops at index 0 at
		// the latest.
		beacons.add(new TracingBeacon(0, Integer.MAX_VALUE, Collections.singletonList(baseLocation)));

		List<ShallowEntity> entities = sourceElement.getShallowEntitiesWithoutPreprocessorTokens();
		for (IToken comment : CommentUtils.getCommentTokens(sourceElement.getTokens())) {
			// Extract all trace links for the current file and map them to uniform path location objects containing
			// model name & uniform path.
			List<String> targetIds = extractTargetIds(comment.getText(), modelNameAndPath.getFirst(),
					tracelinkAbbreviationIndex, logger);
			if (targetIds.isEmpty()) {
				continue;
			}
			// Each link resolves to a model location, or to the base location of the traced model
			// when it cannot be resolved uniquely.
			List<ElementLocation> targetLocations = CollectionUtils.mapWithException(targetIds,
					targetId -> resolveElementLocation(targetId, baseLocation, modelInfoIndex));

			// decide which line range the current tracelink should cover
			int startLine = comment.getLineNumber() + 1;
			int endLine = Integer.MAX_VALUE;
			// The entity is looked up for the line after the comment, matching startLine, so the
			// link covers from there to the end of the innermost enclosing entity; outside any
			// entity it runs to the end of the file.
			Optional<ShallowEntity> innermostEntity = ShallowEntityTraversalUtils
					.findEntityForLine(comment.getLineNumber() + 1, entities);
			if (innermostEntity.isPresent()) {
				endLine = innermostEntity.get().getEndLine();
				// A comment directly inside an if/else block describes the whole branch, so its
				// range is widened back to the statement's start line.
				if (isFirstCommentInIfStatement(comment, innermostEntity.get())) {
					startLine = innermostEntity.get().getStartLine();
				}
			}
			beacons.add(new TracingBeacon(startLine, endLine, targetLocations));
		}
	}

	private static boolean isFirstCommentInIfStatement(IToken comment, ShallowEntity innermostEntity) {
		// Only statements whose subtype is if, else or else if qualify; everything else keeps the
		// range starting after the comment.
		if (innermostEntity.getType() != EShallowEntityType.STATEMENT ||
				!IF_SUBTYPES.contains(innermostEntity.getSubtype())) {
			return false;
		}
		if (innermostEntity.hasChildren()) {
			List<IToken> ownStartTokens = innermostEntity.ownStartTokens();
			// With children, the comment must sit on the line right after the statement's own head
			// tokens (e.g. head ending on line 10, comment on line 11).
			return !ownStartTokens.isEmpty() && CollectionUtils.getLast(ownStartTokens).getLineNumber() + 1 ==
					comment.getLineNumber();
		} else {
			// Without children, the comment must end on the line just before the statement's last
			// line, i.e. be the only content of the branch body.
			return comment.getLineNumber() + StringUtils.countLines(comment.getText()) ==
					innermostEntity.getEndLine() - 1;
		}
	}

	/**
	 * Resolve the element with the given id to its {@link ElementLocation}. If the id matches a valid embedded library,
	 * it is resolved in the given model info index and its corresponding location in the model returned.
	 * <p>
	 * If the location can not be resolved uniquely, resolve it to the model location instead.
	 */
	public static ElementLocation resolveElementLocation(String targetElementId, ElementLocation baseLocation,
			SimulinkModelInfoIndex modelInfoIndex) throws StorageException {
		Optional<QualifiedNameLocation> qualifiedNameLocation = resolveEmbeddedLibraryPath(targetElementId,
				modelInfoIndex.getModelNamesToPathMap());
		if (qualifiedNameLocation.isPresent()) {
			Optional<ElementLocation> modelLocation = modelInfoIndex.resolve(qualifiedNameLocation.get());
			if (modelLocation.isPresent()) {
				return modelLocation.get();
			}
		}

		return baseLocation;
	}

	/**
	 * Checks if the given path includes an embedded library model, if so replaces the path with a path relative to the
	 * embedded library model, otherwise returns an empty optional.
	 * <p>
	 * Embedded library models are identified by the name pattern "Lib_[Model Name]" or "[Model Name]".
	 */
	@VisibleForTesting
	static Optional<QualifiedNameLocation> resolveEmbeddedLibraryPath(String path,
			Map<String, String> validModelNamesToPaths) {
		String[] pathElements = path.split(UniformPathUtils.SEPARATOR);
		int pathElementsLength = pathElements.length;
		// Traverse path from the end and check for each path element if it represents an embedded library.
		// If there are nested embedded libraries it makes sense to traverse from the end to find the last/most precisely
		// embedded library first.
		for (int i = pathElementsLength - 1; i >= 0; i--) {
			// The "Lib_" prefix is stripped case-insensitively so both naming schemes map to the
			// same model name.
			String pathElement = StringUtils.stripPrefixIgnoreCase(pathElements[i], "Lib_");
			for (String modelName : SimulinkModelInfoIndex.createAlternativeModelNames(pathElement)) {
				if (validModelNamesToPaths.containsKey(modelName)) {
					String modelPath = validModelNamesToPaths.get(modelName);
					// The elements after index i become the path inside the library model; if the
					// match is the last element, the path names the model itself.
					return Optional.of(new QualifiedNameLocation(
							SimulinkModelInfoIndex
									.makePath(modelName, ArrayUtils.subarray(pathElements, i + 1, pathElementsLength)),
							modelPath, modelPath));
				}
			}
		}
		return Optional.empty();
	}

	/** Returns all ids of tracing elements found in the given comment text. */
	private static List<String> extractTargetIds(String commentText, String modelName,
			TracelinkAbbreviationIndex tracelinkAbbreviationIndex, ILogger logger) throws StorageException {
		List<String> resolvedLinks = new ArrayList<>();
		Matcher matcher = CODE_LINK_PATTERN.matcher(commentText);
		while (matcher.find()) {
			Optional<String> codeLink = resolveCodeLink(matcher.group(1), modelName, tracelinkAbbreviationIndex);
			if (codeLink.isPresent()) {
				resolvedLinks.add(codeLink.get());
			} else {
				// Only abbreviated links can be absent here; that link is skipped and the other
				// links in the same comment are kept.
				logger.warn("Encountered abbreviated path " + matcher.group(1)
						+ " for model " + modelName +
						", which can not be resolved using the abbreviation index.");
			}
		}
		return resolvedLinks;
	}

	/**
	 * Resolve the given code link to a uniform path, using the given trace link abbreviation index if necessary.
	 */
	public static Optional<String> resolveCodeLink(String codeLink, String modelName,
			TracelinkAbbreviationIndex tracelinkAbbreviationIndex) throws StorageException {
		// This must run before the project is extracted, so "P:A:B" becomes "P:A/B" and the last
		// element counts as a path segment.
		codeLink = replaceLastColonWithSlash(codeLink);
		String firstPart = UniformPathUtils.extractProject(codeLink);
		if (!firstPart.startsWith("<")) {
			// Only replace an abbreviation if the first part of the link actually is an abbreviation
			return Optional.of(codeLink);
		}
		// The first part starts with "<" and, by CODE_LINK_PATTERN, ends with ">"; both brackets
		// are dropped, so "<r2>" gives "r2".
		String abbreviation = firstPart.substring(1, firstPart.length() - 1);
		return tracelinkAbbreviationIndex.replaceAbbreviation(codeLink, modelName, abbreviation);
	}

	/**
	 * Tracelinks may have the format PROJECT:ELEMENT, but also PROJECT:ELEMENT/[... maybe more]/&lt;DIRECT ELELEMENT>/&lt;ELEMENT INSIDE
	 * USER CODE>.
	 * <p>
	 * This method replaces the last colon with a slash, unless there is a slash anywhere after the colon.
	 */
	private static String replaceLastColonWithSlash(String codeLink) {
		int colonIndex = codeLink.lastIndexOf(':');
		int slashIndex = codeLink.lastIndexOf('/');
		// Also covers the case with no colon: both indexes are -1 or the slash index is higher,
		// and the link is returned unchanged.
		if (slashIndex >= colonIndex) {
			return codeLink;
		}
		return codeLink.substring(0, colonIndex) + "/" + codeLink.substring(colonIndex + 1);
	}

	/**
	 * Resolves the links that are valid for the given line number, i.e. those of the nearest beacon at or before the
	 * line that contains it.
	 */
	public List<ElementLocation> resolveLocationsForLine(int line) {
		CCSMAssert.isFalse(beacons.isEmpty(), "Beacons may not be empty at this point.");
		// The probe beacon compares by start line only, so its end line and null target list are
		// never read.
		int index = Collections.binarySearch(beacons, new TracingBeacon(line, 0, null));
		if (index < 0) {
			// index is equal to (insertionPoint + 1) * -1, where insertionPoint is the index of the first entry
			// with a startLine greater than the line.
			index = -index - 1;

			// starting from the entry with the next lower startLine, walk backwards through the list until we find the
			// first tracing beacon that contains the line
			index = Math.max(0, index - 1);
		}
		// Beacons are added in comment order, which is ascending by start line except where an
		// if-statement comment moves the start back to the statement's first line; the walk then
		// finds the nearest earlier beacon whose range still covers the line, so nested ranges win
		// over the enclosing ones.
		while (!beacons.get(index).containsLine(line)) {
			index--;
		}
		return beacons.get(index).targetLocations;
	}

	public List<String> getAllTargetUniformPaths() {
		// Paths are deduplicated because several beacons may point to the same model, the base
		// location included.
		return beacons.stream().map(beacon -> beacon.targetLocations).flatMap(Collection::stream)
				.map(ElementLocation::getUniformPath).distinct().collect(Collectors.toList());
	}

	/**
	 * Resolve a location in a model to the specified artifact in the file system. If the artifact cannot be resolved to
	 * the file system, the location is unchanged (this includes referenced embedded models).
	 */
	public static ElementLocation correctSimulinkLocation(QualifiedNameLocation location,
			SimulinkModelInfoIndex simulinkModelInfoIndex) {
		String id = location.getQualifiedName();
		// Only the text after the first colon is used as the element id, so a prefix like
		// "PROJECT:" is dropped.
		if (id.contains(":")) {
			id = id.split(":", 2)[1];
		}

		try {
			return resolveElementLocation(id, location, simulinkModelInfoIndex);
		} catch (StorageException e) {
			return new ElementLocation(location.getLocation(), location.getUniformPath());
		}
	}

	/**
	 * A range of lines in the C source file that is mapped to a list of target {@link ElementLocation}s. Beacons are
	 * ordered by their start line to facilitate the location search via binary search.
	 */
	private static class TracingBeacon implements Comparable<TracingBeacon> {

		private final int startLine;
		private final int endLine;
		private final List<ElementLocation> targetLocations;

		public TracingBeacon(int startLine, int endLine, List<ElementLocation> targetLocations) {
			this.startLine = startLine;
			this.endLine = endLine;
			this.targetLocations = targetLocations;
		}

		@Override
		public int compareTo(TracingBeacon other) {
			return Integer.compare(startLine, other.startLine);
		}

		/** Returns true if the given line is contained in this beacon's area. */
		public boolean containsLine(int line) {
			return startLine <= line && line <= endLine;
		}
	}
}
