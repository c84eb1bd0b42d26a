package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.cqse.check.framework.typetracker.TypedVariable;
import eu.cqse.check.framework.util.CppLanguageFeatureParser;
import eu.cqse.check.framework.util.tokens.TokenUtils;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A match region implementation for (C-style) methods. Stores names,
 * parameters and a parameter hash.
 */
public class MethodMatchRegion extends MatchRegion {

	/** Serialization Id */
	private static final long serialVersionUID = 4788766517757689604L;

	/** A '#' is used to separate namespaces and names in a simple name. */
	public static final char NAMESPACE_SEPARATOR = '#';

	/**
	 * The simple name of the entity. Not necessarily equal to the prefix of the ID.
	 */
	protected final String simpleName;

	/**
	 * The name of the parent entity, or "entire file" if the parent is null.
	 */
	protected final String parentName;

	/**
	 * The names and order of the parameters, if known.
	 */
	private final List<TypedVariable> parameters;

	/**
	 * Whether the method has children.
	 */
	protected final boolean hasChildren;

	/**
	 * Hash value of the full type names of parameter types.
	 */
	private final String parameterHash;

	/** Method call pattern */
	private String fullMethodCallPattern;


	/** Constructor */
	public MethodMatchRegion(long lastChangeTimestamp, TokenElementInfo elementInfo, ShallowEntity entity,
			int[] pathToEntity, String originPath, CounterSet<String> idCounters,
			Map<String, List<IToken>> aliases) {
		super(entity.getStartOffset(), entity.getEndOffset(), lastChangeTimestamp, elementInfo, originPath,
				getIdFromEntity(entity, idCounters, aliases));
		simpleName = getSimpleNameFromEntity(entity);
		parentName = getParentNameFromEntity(entity);
		parameters = getParametersFromEntity(elementInfo, entity);
		content = new MethodMatchRegionContent(entity, pathToEntity, elementInfo.getLanguage());
		contentHash = content.calculateContentHash();
		hasChildren = entity.hasChildren();
		parameterHash = getParameterHash(parameters);
		// The pattern is parent names and method name joined by '#', then '#' and the parameter
		// count, e.g. "A#foo#2".
		this.fullMethodCallPattern = getMethodCall(entity) + NAMESPACE_SEPARATOR + parameters.size();
	}

	/**
	 * Concatenates the name of the method and all parents with {@value #NAMESPACE_SEPARATOR}.
	 */
	private static String getMethodCall(ShallowEntity entity) {
		StringBuilder builder = new StringBuilder();

		builder.append(entity.getName());

		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			// Prepending walks outward, so the outermost parent ends up first.
			builder.insert(0, parent.getName() + NAMESPACE_SEPARATOR);
			parent = parent.getParent();
		}
		return builder.toString();
	}

	/**
	 * Returns the method call pattern. A method call pattern consists of the names
	 * of all parents and the method, followed by the number of parameters.
	 */
	public String getMethodCallPattern() {
		return fullMethodCallPattern;
	}

	/**
	 * Calculates a hash of all parameter types.
	 */
	private static String getParameterHash(List<TypedVariable> parameters) {
		MessageDigest md5 = Digester.getMD5();
		for (TypedVariable parameter : parameters) {
			// Only type names feed the hash, in parameter order; names do not matter.
			md5.update(StringUtils.stringToBytes(parameter.getTypeName()));
		}

		return Digester.createMD5Digest(md5.digest());
	}

	/**
	 * Calculates a unique identifier for a {@link MatchRegion} based on the
	 * hierarchy of entity names and types.
	 */
	private static String getIdFromEntity(ShallowEntity entity, CounterSet<String> idCounters, Map<String, List<IToken>> aliases) {
		StringBuilder builder = new StringBuilder();

		builder.append(entity.getType());

		String namespace = "";
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			namespace = parent.getName() + NAMESPACE_SEPARATOR + namespace;
			parent = parent.getParent();
		}
		builder.append(namespace);

		if (entity.getSubtype() != null) {
			builder.append(entity.getSubtype());
		}

		if (entity.getName() != null) {
			builder.append(entity.getName());
		}

		List<IToken> methodStartTokens = extractStartTokens(entity, aliases);
		for (IToken token : methodStartTokens) {
			// Case-insensitive languages are lowercased so differently cased spellings give the
			// same ID, except for token types that are always case sensitive.
			if (token.getLanguage().isCaseSensitive()
					|| TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES.contains(token.getType())) {
				builder.append(token.getText());
			} else {
				builder.append(token.getText().toLowerCase());
			}
		}

		// Two entities may look the same. We uniquify identifiers by counting
		// how often they occurred before and appending the number to the ID.
		String preliminaryId = builder.toString();
		// The counter is shared across calls, so the first occurrence keeps the plain ID and the
		// second gets "2" appended. IDs therefore depend on the order in which entities are
		// processed.
		int idCount = idCounters.inc(preliminaryId);
		if (idCount > 1) {
			builder.append(idCount);
		}

		return builder.toString();
	}

	/** Extracts the start tokens and resolves any aliases in C++ */
	private static List<IToken> extractStartTokens(ShallowEntity entity, Map<String, List<IToken>> aliases) {
		List<IToken> methodStartTokens = entity.ownStartTokens();
		if (!methodStartTokens.isEmpty() && methodStartTokens.get(0).getLanguage() == ELanguage.CPP) {
			// Resolve any C++ aliases, e.g. macros for calling conventions.
			methodStartTokens = CppLanguageFeatureParser.resolveAliases(methodStartTokens, aliases);
		}

		return methodStartTokens;
	}

	/**
	 * Returns the entity name with slashes replaced by exclamation marks, or the
	 * subtype if the entity has no name.
	 */
	private static String getSimpleNameFromEntity(ShallowEntity entity) {
		if (entity.getName() == null) {
			return entity.getSubtype();
		}
		// Slashes are replaced so the simple name contains no '/'.
		return entity.getName().replace("/", "!");
	}

	/**
	 * Returns the parent entity's name of this entity. Returns `entire file` if the
	 * parent is null.
	 */
	private static String getParentNameFromEntity(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return "entire file";
		}
		return entity.getParent().getName();
	}

	/**
	 * Collects type infos about all parameters.
	 */
	private static List<TypedVariable> getParametersFromEntity(TokenElementInfo elementInfo, ShallowEntity entity) {
		// unsupported languages yield no parameters
		if (!TypeInfoExtractorFactory.supportsLanguage(elementInfo.getLanguage())) {
			// Unsupported languages give an empty list, so the parameter hash is that of empty
			// input and the call pattern ends in "#0".
			return CollectionUtils.emptyList();
		}

		return TypeInfoExtractorFactory.getTypeInfoExtractor(elementInfo.getLanguage(), elementInfo.getShallowEntitiesWithoutPreprocessorTokens()).extract(entity);
	}

	@Override
	public String getSimpleName() {
		return simpleName;
	}

	@Override
	public String getParentName() {
		return parentName;
	}

	/**
	 * Returns type information about all parameters. Guaranteed to not be null,
	 * empty if the file language is not yet supported.
	 */
	public List<TypedVariable> getParameters() {
		return parameters;
	}

	@Override
	public MethodMatchRegionContent getContent() {
		return (MethodMatchRegionContent) content;
	}

	/** Returns if this method has nested entities. */
	public boolean hasChildren() {
		return hasChildren;
	}

	/**
	 * A hash of all parameter types.
	 */
	public String getParameterHash() {
		return parameterHash;
	}
}
