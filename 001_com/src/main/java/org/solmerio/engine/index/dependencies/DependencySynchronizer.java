package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Computes the dependencies of files on files and of types on types from the names the files reference and the
 * types of the {@link TypeIndex}. A referenced name resolves to the type with that qualified name (the longest
 * qualified prefix of a chain such as {@code a.b.C.method}); a simple name to the type with that simple name that is
 * imported (its qualified name or its package occurs in the file), lies in the same package or namespace, or is the
 * only type of that name. C/C++ include directives additionally resolve to the included files.
 * <p>
 * Recomputed are the changed files, the files that depended on changed or deleted files and, when types were added,
 * all files (as any of them may use the new types).
 */
@ASolmeRioProcessor(description = "Synchronizes the file and type dependencies of the changed files.")
public class DependencySynchronizer extends ContentIndexInputProcessorBase<Object> {

	/** The declared types. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The types declared per file.")
	public TypeIndex typeIndex;

	/** The types added or removed by the latest type update. */
	@ASolmeRioFieldParameter(parameter = "type-delta", attribute = "r-index", description = "The types added or removed by the latest update.")
	public TypeDeltaIndex typeDeltaIndex;

	/** The files each file depends on. */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "rw-index", description = "The files each file depends on.")
	public DependencyListIndex dependencyIndex;

	/** The files that depend on each file. */
	@ASolmeRioFieldParameter(parameter = "inverse-dependencies", attribute = "rw-index", description = "The files that depend on each file.")
	public DependencyListIndex inverseDependencyIndex;

	/** The dependencies of the types of each file. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "rw-index", description = "The type dependencies per file.")
	public TypeDependencyIndex typeDependencyIndex;

	/** Whether imported types that are not declared in the project become type dependencies. */
	@ASolmeRioFieldParameter(parameter = "third-party-dependencies", attribute = "include", optional = true, description = "Whether dependencies on third-party types are recorded.")
	public boolean includeThirdPartyDependencies = false;

	/** Whether C/C++ include directives match file paths case-sensitively. */
	@ASolmeRioFieldParameter(parameter = "perform-case-sensitive-header-resolution", attribute = "include", optional = true, description = "Whether includes are resolved case-sensitively.")
	public boolean performCaseSensitiveHeaderResolution = true;

	/** Whether all types of a qualified chain are dependencies, not only the innermost (longest) one. */
	@ASolmeRioFieldParameter(parameter = "include-intermediary-types-in-call-chain", attribute = "include", optional = true, description = "Whether the intermediary types of call chains are dependencies.")
	public boolean includeIntermediaryTypesInCallChain = false;

	/** The files of each type (loaded per run). */
	private ListMap<String, String> filesByType;

	/** The qualified types by simple name (loaded per run). */
	private final Map<String, List<String>> typesBySimpleName = new HashMap<>();

	/** All files known to the type index (loaded per run). */
	private Set<String> allFiles;

	@Override
	public Object process() throws SolmeRioException {
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		// Must run before any name or include is resolved, as resolve and resolveIncludes read
		// these per-run fields.
		loadTypes();

		Set<String> pathsToUpdate = new TreeSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		// Reads the dependents of deleted and changed files before the removals below. After those
		// removals, the dependents of deleted files could no longer be found.
		for (ArrayList<String> dependents : inverseDependencyIndex.getValues(contentDelta.getAllKeysAsStrings())) {
			if (dependents != null) {
				pathsToUpdate.addAll(dependents);
			}
		}
		// Any file may use a newly added type, so every file of the type index is recomputed. This
		// can be the whole project.
		if (!typeDeltaIndex.getAddedTypes().isEmpty()) {
			pathsToUpdate.addAll(allFiles);
		}
		// Deleted files are not recomputed, even when they were dependents of other changed files.
		pathsToUpdate.removeAll(deletedPaths);

		// Must run before the forward values are removed on the next line, because the cleanup
		// reads them.
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex, deletedPaths);
		dependencyIndex.removeValues(deletedPaths);
		// Files that depended on the deleted files were queued above and get recomputed.
		inverseDependencyIndex.removeValues(deletedPaths);
		typeDependencyIndex.removeValues(deletedPaths);

		List<String> paths = new ArrayList<>(pathsToUpdate);
		// Removes the old contributions of every recomputed path from the inverse index before new
		// forward values are written. This keeps dependents that are no longer valid from
		// lingering.
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex, paths);
		PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();
		List<TokenElementInfo> elements = contentIndex.getValues(paths);
		for (TokenElementInfo element : elements) {
			// an element without shallow entities (not parseable or filtered completely) has no dependencies
			if (element == null || element.getShallowEntitiesWithoutPreprocessorTokens() == null) {
				continue;
			}
			Map<String, ShallowEntity> declaredTypes = TypeExtractionUtils.extractTypes(element);
			fileDependencies.add(element.getUniformPath(), computeFileDependencies(element, declaredTypes));
			typeDependencies.add(element.getUniformPath(), computeTypeDependencies(element, declaredTypes));
		}
		dependencyIndex.setValues(fileDependencies);
		typeDependencyIndex.setValues(typeDependencies);
		// Only dependencies that are files of the type index get inverse entries.
		DependencyIndexBase.updateInverseDependencies(inverseDependencyIndex, fileDependencies,
				new ArrayList<>(allFiles));
		return null;
	}

	private void loadTypes() throws StorageException {
		filesByType = typeIndex.getTypeFileLookupMap();
		typesBySimpleName.clear();
		for (String type : filesByType.getKeys()) {
			// Several qualified types may share one simple name. All of them are kept for
			// resolveSimpleName to choose from.
			typesBySimpleName.computeIfAbsent(getSimpleName(type), key -> new ArrayList<>()).add(type);
		}
		allFiles = typeIndex.getAllFiles();
	}

	private static String getSimpleName(String type) {
		int dot = type.lastIndexOf('.');
		int colons = type.lastIndexOf("::");
		// The later of the last "." and the last "::" wins. "a.b::C" gives "C", and "ns::a.C"
		// gives "C".
		if (colons >= 0 && colons + 1 > dot) {
			return type.substring(colons + 2);
		}
		return type.substring(dot + 1);
	}

	private static String getQualifier(String type) {
		int dot = type.lastIndexOf('.');
		int colons = type.lastIndexOf("::");
		if (dot < 0 && colons < 0) {
			return "";
		}
		// Everything before the last separator. "a.b.C" gives "a.b", "ns::C" gives "ns", and a
		// name without a separator gives "".
		return type.substring(0, Math.max(dot, colons));
	}

	private ArrayList<String> computeFileDependencies(TokenElementInfo element,
			Map<String, ShallowEntity> declaredTypes) {
		IFileDependencyFilteringStrategy strategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(element.getLanguage());
		Set<String> dependencies = new TreeSet<>();
		for (String type : resolveAll(element, element.getTokens(), declaredTypes.keySet())) {
			// The set drops duplicate files, so the strategy's single remove takes out the file's
			// own path completely.
			Set<String> candidates = new LinkedHashSet<>(filesByType.getCollectionOrEmpty(type));
			dependencies.addAll(strategy.filterDependencies(element.getUniformPath(), candidates));
		}
		if (element.getLanguage() == ELanguage.CPP) {
			dependencies.addAll(resolveIncludes(element));
		}
		// Removed again because an include or a strategy without self-filtering may still yield
		// the file itself.
		dependencies.remove(element.getUniformPath());
		return new ArrayList<>(dependencies);
	}

	private ArrayList<TypeDependencies> computeTypeDependencies(TokenElementInfo element,
			Map<String, ShallowEntity> declaredTypes) {
		ArrayList<TypeDependencies> result = new ArrayList<>();
		Set<String> names = getReferencedNames(element);
		List<String> ownQualifiers = getQualifiers(declaredTypes.keySet());
		// Computed once per file and then added to every type the file declares. The location is
		// the file as a whole.
		List<String> thirdPartyImports = includeThirdPartyDependencies ? getUnresolvedImports(element, names)
				: new ArrayList<>();
		for (Map.Entry<String, ShallowEntity> declaredType : declaredTypes.entrySet()) {
			TypeDependencies dependencies = new TypeDependencies(declaredType.getKey());
			for (TypeExtractionUtils.Reference reference : TypeExtractionUtils
					.extractReferences(declaredType.getValue().includedTokens(), element.getLanguage())) {
				// Only references inside the tokens of this declared type count for it.
				for (String type : resolve(reference.getName(), names, ownQualifiers)) {
					// A type is never recorded as its own dependency.
					if (!type.equals(declaredType.getKey())) {
						dependencies.add(type,
								TypeExtractionUtils.createLocation(element.getUniformPath(), reference.getToken()));
					}
				}
			}
			for (String imported : thirdPartyImports) {
				dependencies.add(imported, new ElementLocation(
						element.getUniformPath(), element.getUniformPath()));
			}
			result.add(dependencies);
		}
		return result;
	}

	/** Returns the types that the references of the tokens resolve to. */
	private Set<String> resolveAll(TokenElementInfo element, List<IToken> tokens, Collection<String> declaredTypes) {
		Set<String> names = getReferencedNames(element);
		List<String> ownQualifiers = getQualifiers(declaredTypes);
		Set<String> result = new LinkedHashSet<>();
		for (TypeExtractionUtils.Reference reference : TypeExtractionUtils.extractReferences(tokens,
				element.getLanguage())) {
			result.addAll(resolve(reference.getName(), names, ownQualifiers));
		}
		return result;
	}

	private static Set<String> getReferencedNames(TokenElementInfo element) {
		Set<String> names = new HashSet<>();
		for (TypeExtractionUtils.Reference reference : TypeExtractionUtils.extractReferences(element.getTokens(),
				element.getLanguage())) {
			names.add(reference.getName());
		}
		return names;
	}

	private static List<String> getQualifiers(Collection<String> types) {
		List<String> qualifiers = new ArrayList<>();
		for (String type : types) {
			qualifiers.add(getQualifier(type));
		}
		return qualifiers;
	}

	/** Resolves a referenced name (see the class comment). */
	private List<String> resolve(String name, Set<String> namesInFile, List<String> ownQualifiers) {
		// "::" is used if it occurs anywhere in the name, otherwise ".". A name that mixes both is
		// split only at "::".
		String separator = name.contains("::") ? "::" : ".";
		String[] segments = name.split(Pattern.quote(separator));
		List<String> result = new ArrayList<>();
		String prefix = "";
		for (String segment : segments) {
			// Every growing prefix that is a known type is collected. For "a.b.C.m" with type
			// "a.b.C", the prefixes "a", "a.b", "a.b.C" and "a.b.C.m" are tried, and only "a.b.C"
			// matches.
			prefix = prefix.isEmpty() ? segment : prefix + separator + segment;
			if (filesByType.containsCollection(prefix)) {
				result.add(prefix);
			}
		}
		// The first segment is tried as a simple name only when no prefix is a qualified type.
		if (result.isEmpty()) {
			resolveSimpleName(segments[0], namesInFile, ownQualifiers).ifPresent(result::add);
		}
		// Without intermediaries only the longest match is kept. With types "a.Outer" and
		// "a.Outer.Inner", the name "a.Outer.Inner" yields only "a.Outer.Inner".
		if (!includeIntermediaryTypesInCallChain && result.size() > 1) {
			return result.subList(result.size() - 1, result.size());
		}
		return result;
	}

	private Optional<String> resolveSimpleName(String simpleName, Set<String> namesInFile,
			List<String> ownQualifiers) {
		List<String> candidates = typesBySimpleName.get(simpleName);
		if (candidates == null) {
			return Optional.empty();
		}
		for (String candidate : candidates) {
			String qualifier = getQualifier(candidate);
			// The first candidate in index order wins if its qualified name or its package occurs
			// in the file, or if it shares a package with a type of the file.
			if (namesInFile.contains(candidate) || ownQualifiers.contains(qualifier)
					|| (!qualifier.isEmpty() && namesInFile.contains(qualifier))) {
				return Optional.of(candidate);
			}
		}
		// A simple name that is unique in the project resolves even without an import. An
		// ambiguous name without a hint resolves to nothing.
		if (candidates.size() == 1) {
			return Optional.of(candidates.get(0));
		}
		return Optional.empty();
	}

	/** Returns the names of import-like declarations that resolve to no type of the project. */
	private List<String> getUnresolvedImports(TokenElementInfo element, Set<String> namesInFile) {
		List<String> result = new ArrayList<>();
		String separator = TypeExtractionUtils.getQualifierSeparator(element.getLanguage());
		for (ShallowEntity entity : element.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (!isImport(entity)) {
				continue;
			}
			List<String> parts = new ArrayList<>();
			for (IToken token : entity.includedTokens()) {
				if (token.getType().getTokenClass() == ETokenClass.IDENTIFIER) {
					parts.add(token.getText());
				}
			}
			String imported = String.join(separator, parts);
			// With no own qualifiers, a same-package match cannot count here. An import counts as
			// third-party when no prefix is a project type and its first segment resolves to none.
			if (!imported.isEmpty() && resolve(imported, namesInFile, new ArrayList<>()).isEmpty()) {
				result.add(imported);
			}
		}
		return result;
	}

	private static boolean isImport(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.META || entity.getSubtype() == null) {
			return false;
		}
		String subtype = entity.getSubtype().toLowerCase(Locale.ROOT);
		// Substring match, case-insensitive. Any META subtype that contains "import" or "using"
		// counts.
		return subtype.contains("import") || subtype.contains("using");
	}

	/** Resolves the include directives of a C/C++ file to the known files whose path ends with the included path. */
	private Set<String> resolveIncludes(TokenElementInfo element) {
		Set<String> result = new TreeSet<>();
		// Rebuilt for every file. Paths that normalize to the same key (possible in
		// case-insensitive mode) are grouped, so all of them are added.
		Map<String, List<String>> filesByNormalizedPath = new LinkedHashMap<>();
		for (String file : allFiles) {
			filesByNormalizedPath.computeIfAbsent(normalizePath(file), key -> new ArrayList<>()).add(file);
		}
		for (IToken token : element.getRawTokens()) {
			String text = token.getText().trim();
			// Whitespace is removed before the check, so "# include" also counts.
			if (!text.startsWith("#") || !text.replaceAll("\\s", "").startsWith("#include")) {
				continue;
			}
			String included = extractIncludedPath(text);
			if (included == null) {
				continue;
			}
			String normalizedInclude = normalizePath(included);
			for (Map.Entry<String, List<String>> entry : filesByNormalizedPath.entrySet()) {
				String path = entry.getKey();
				// The include must match the whole path or a suffix that starts at a slash.
				// "b/c.h" matches "a/b/c.h" but not "a/xb/c.h".
				if (path.equals(normalizedInclude) || path.endsWith("/" + normalizedInclude)) {
					result.addAll(entry.getValue());
				}
			}
		}
		return result;
	}

	private String normalizePath(String path) {
		String normalized = path.replace('\\', '/');
		// Backslashes always become slashes. Lowercasing happens only when case-insensitive
		// resolution is configured.
		if (!performCaseSensitiveHeaderResolution) {
			normalized = normalized.toLowerCase(Locale.ROOT);
		}
		return normalized;
	}

	private static String extractIncludedPath(String directive) {
		// Quotes are tried before angle brackets. A directive with neither, or without the closing
		// character, yields null and is skipped.
		int start = directive.indexOf('"');
		char end = '"';
		if (start < 0) {
			start = directive.indexOf('<');
			end = '>';
		}
		if (start < 0) {
			return null;
		}
		int stop = directive.indexOf(end, start + 1);
		if (stop < 0) {
			return null;
		}
		return directive.substring(start + 1, stop).trim();
	}
}
