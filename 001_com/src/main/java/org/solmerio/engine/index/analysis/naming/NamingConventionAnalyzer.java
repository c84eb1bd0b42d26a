package org.solmerio.engine.index.analysis.naming;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Checks the names of modules, types, methods, parameters, attributes, variables and constants of the files of one
 * language against naming convention patterns (a name is valid if it matches any pattern of its kind; an empty or
 * missing pattern list allows all names). Subclasses adapt the recognition of elements to their language.
 */
public class NamingConventionAnalyzer {

	/** The category of the findings. */
	public static final String FINDING_CATEGORY = "Naming";

	/** The language of the analyzed files. */
	private final ELanguage language;

	/** Patterns for module names. */
	public PatternList modulePattern;

	/** Patterns for type names. */
	public PatternList typePattern;

	/** Patterns for method names. */
	public PatternList methodPattern;

	/** Patterns for parameter names. */
	public PatternList methodParameterPattern;

	/** Patterns for attribute names. */
	public PatternList attributePattern;

	/** Patterns for global variable names. */
	public PatternList globalVariablePattern;

	/** Patterns for local variable names. */
	public PatternList localVariablePattern;

	/** Patterns for constant names. */
	public PatternList constantPattern;

	/** The findings of the last analysis by uniform path. */
	private ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor. */
	public NamingConventionAnalyzer(ELanguage language) {
		this.language = language;
	}

	/** Analyzes the elements (null entries are skipped); the findings replace those of the last analysis. */
	public void performAnalysis(List<TokenElementInfo> elements) {
		// A new map rather than clearing the old one, so a map returned earlier by getFindings
		// keeps the earlier results.
		findings = new ListMap<>();
		for (TokenElementInfo element : elements) {
			if (element == null || element.getLanguage() != language) {
				continue;
			}
			List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
			// Elements without shallow entities produce no findings.
			if (entities != null) {
				analyzeEntities(element, entities, false, false);
			}
		}
	}

	/** Returns the findings of the last analysis by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	private void analyzeEntities(TokenElementInfo element, List<ShallowEntity> entities, boolean inType,
			boolean inMethod) {
		for (ShallowEntity entity : entities) {
			EShallowEntityType type = entity.getType();
			if (type == EShallowEntityType.MODULE) {
				check(element, entity, ENamingConventionTokenClass.MODULES, modulePattern);
				// Modules keep the context of their parent, so their members count as attributes
				// only if the module lies inside a type.
				analyzeEntities(element, entity.getChildren(), inType, inMethod);
			} else if (type == EShallowEntityType.TYPE) {
				check(element, entity, ENamingConventionTokenClass.TYPES, typePattern);
				// Entering a type resets inMethod, so attributes of a type nested in a method are
				// checked as attributes, not as local variables.
				analyzeEntities(element, entity.getChildren(), true, false);
			} else if (type == EShallowEntityType.METHOD) {
				if (!isConstructorOrDestructor(entity)) {
					check(element, entity, ENamingConventionTokenClass.METHODS, methodPattern);
				}
				// Parameters are checked for constructors and destructors too; only the method
				// name itself is exempt.
				checkParameters(element, entity);
				analyzeEntities(element, entity.getChildren(), inType, true);
			} else if (type == EShallowEntityType.ATTRIBUTE) {
				// A constant is checked against the constant patterns whether it is a type member
				// or global.
				if (isConstant(entity)) {
					check(element, entity, ENamingConventionTokenClass.CONSTANTS, constantPattern);
				} else if (inType) {
					check(element, entity, ENamingConventionTokenClass.ATTRIBUTES, attributePattern);
				} else {
					check(element, entity, ENamingConventionTokenClass.GLOBAL_VARIABLES, globalVariablePattern);
				}
			} else {
				// Other entities are only checked as local variables inside methods, but their
				// children are still visited so declarations in nested blocks are found.
				if (inMethod && isLocalVariable(entity)) {
					check(element, entity, isConstant(entity) ? ENamingConventionTokenClass.CONSTANTS
							: ENamingConventionTokenClass.LOCAL_VARIABLES,
							isConstant(entity) ? constantPattern : localVariablePattern);
				}
				analyzeEntities(element, entity.getChildren(), inType, inMethod);
			}
		}
	}

	/** Returns whether the method is a constructor or destructor (whose names are given by their type). */
	protected boolean isConstructorOrDestructor(ShallowEntity method) {
		// String.valueOf turns a null subtype into "null" instead of throwing.
		String subtype = String.valueOf(method.getSubtype()).toLowerCase();
		return subtype.contains("constructor") || subtype.contains("destructor");
	}

	/** Returns whether the statement declares a local variable. */
	protected boolean isLocalVariable(ShallowEntity statement) {
		return statement.getName() != null
				&& String.valueOf(statement.getSubtype()).toLowerCase().contains("local variable");
	}

	/** Returns whether the attribute or variable is a constant (by subtype or final/const modifiers). */
	protected boolean isConstant(ShallowEntity entity) {
		if (String.valueOf(entity.getSubtype()).toLowerCase().contains("constant")) {
			return true;
		}
		boolean isStatic = false;
		boolean isFinal = false;
		// A const token alone is enough, but static and final must both be present: "static final
		// int MAX" is a constant, "final int max" is not.
		for (IToken token : entity.ownStartTokens()) {
			if (token.getType() == ETokenType.CONST) {
				return true;
			}
			isStatic |= token.getType() == ETokenType.STATIC;
			isFinal |= token.getType() == ETokenType.FINAL;
		}
		return isStatic && isFinal;
	}

	/**
	 * Returns the name tokens of the parameters of the method: within the first parenthesis of its header, per
	 * parameter (split at commas outside of type arguments in angle brackets) the last identifier before a type
	 * given after a colon or a default value (or the first one, see {@link #isParameterNameFirst()}).
	 */
	protected List<IToken> getParameterNameTokens(ShallowEntity method) {
		List<IToken> result = new ArrayList<>();
		List<IToken> parameterIdentifiers = new ArrayList<>();
		int depth = 0;
		int angleDepth = 0;
		boolean afterDefault = false;
		boolean afterType = false;
		// depth counts parentheses, so tokens inside nested parentheses such as a call in a
		// default value are ignored.
		for (IToken token : method.ownStartTokens()) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN) {
				depth++;
				continue;
			}
			// Tokens before the first parenthesis (modifiers, return type, method name) are not
			// parameters.
			if (depth == 0) {
				continue;
			}
			if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					addParameterName(parameterIdentifiers, result);
					// Only the first parenthesized list is read; later parentheses in the header
					// are ignored.
					break;
				}
			} else if (depth == 1 && !afterDefault && type == ETokenType.LT) {
				angleDepth++;
			} else if (depth == 1 && !afterDefault && angleDepth > 0 && (type == ETokenType.GT
					|| type == ETokenType.RSHIFT || type == ETokenType.URSHIFT)) {
				// ">>" closes two type argument levels and ">>>" three, so "Map<K, List<V>>" ends
				// at depth 0; the floor keeps the depth from going negative.
				angleDepth = Math.max(0, angleDepth - token.getText().length());
			} else if (depth == 1 && angleDepth == 0 && type == ETokenType.COMMA) {
				addParameterName(parameterIdentifiers, result);
				parameterIdentifiers.clear();
				afterDefault = false;
				afterType = false;
			} else if (depth == 1 && type == ETokenType.EQ) {
				afterDefault = true;
			} else if (depth == 1 && angleDepth == 0 && type == ETokenType.COLON) {
				// Identifiers after the colon belong to the type and are not collected.
				afterType = true;
			} else if (depth == 1 && !afterDefault && !afterType && type.isIdentifier()) {
				parameterIdentifiers.add(token);
			}
		}
		return result;
	}

	private void addParameterName(List<IToken> parameterIdentifiers, List<IToken> result) {
		// An empty list such as "()" yields no parameter.
		if (parameterIdentifiers.isEmpty()) {
			return;
		}
		// For "counts : Map<String, Integer>", name-first picks counts; identifiers after the
		// colon were never collected.
		if (isParameterNameFirst()) {
			result.add(parameterIdentifiers.get(0));
		} else {
			result.add(parameterIdentifiers.get(parameterIdentifiers.size() - 1));
		}
	}

	/** Returns whether the name of a parameter precedes its type ("name : Type") instead of following it. */
	protected boolean isParameterNameFirst() {
		return false;
	}

	/** Returns the name to check for the name given in the code (e.g. without qualification or sigils). */
	protected String normalizeName(String name) {
		return name;
	}

	private void checkParameters(TokenElementInfo element, ShallowEntity method) {
		for (IToken token : getParameterNameTokens(method)) {
			checkName(element, normalizeName(token.getText()), token.getOffset(), token.getEndOffset(),
					token.getLineNumber(), ENamingConventionTokenClass.METHOD_PARAMETERS, methodParameterPattern);
		}
	}

	private void check(TokenElementInfo element, ShallowEntity entity, ENamingConventionTokenClass tokenClass,
			PatternList patterns) {
		// Unnamed entities are not checked.
		if (entity.getName() == null || entity.getName().isEmpty()) {
			return;
		}
		IToken nameToken = null;
		// Uses the last start token whose text equals the name, or the first start token if none
		// does, so the finding points at the name where possible.
		for (IToken token : entity.ownStartTokens()) {
			if (nameToken == null || token.getText().equals(entity.getName())) {
				nameToken = token;
			}
		}
		// An entity without start tokens has no position to report.
		if (nameToken == null) {
			return;
		}
		checkName(element, normalizeName(entity.getName()), nameToken.getOffset(), nameToken.getEndOffset(),
				nameToken.getLineNumber(), tokenClass, patterns);
	}

	private void checkName(TokenElementInfo element, String name, int startOffset, int endOffset, int line,
			ENamingConventionTokenClass tokenClass, PatternList patterns) {
		// A null or empty pattern list allows every name, and an empty name is never reported.
		if (patterns == null || patterns.isEmpty() || name.isEmpty() || patterns.matchesAny(name)) {
			return;
		}
		String message = tokenClass.getReadableName() + " name '" + name + "' does not follow the naming convention";
		TextRegionLocation location = new TextRegionLocation(element.getUniformPath(), element.getUniformPath(),
				startOffset, Math.max(startOffset, endOffset - 1), line + 1, line + 1);
		// The language name is used as the group of the finding.
		findings.add(element.getUniformPath(), new IndexFinding(language.name(), FINDING_CATEGORY, message, location));
	}
}
