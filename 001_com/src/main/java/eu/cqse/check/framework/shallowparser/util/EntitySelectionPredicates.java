package eu.cqse.check.framework.shallowparser.util;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Predicates selecting shallow entities, such as trivial getters and setters.
 */
public class EntitySelectionPredicates {

	/**
	 * Selects simple getters: methods named get... or is... (ignoring case) whose body is a single
	 * return of an attribute ("return x;" or "return this.x;").
	 */
	public static Predicate<ShallowEntity> simpleGetterCaseInsensitive() {
		// get(0) is reached only after hasSingleStatement has confirmed exactly one child.
		return entity -> isMethodWithPrefix(entity, "get", "is") && hasSingleStatement(entity)
				&& isReturnOfAttribute(entity.getChildren().get(0).includedTokens());
	}

	/**
	 * Selects simple setters: methods named set... (ignoring case) whose body is a single assignment
	 * to an attribute ("x = y;" or "this.x = y;").
	 */
	public static Predicate<ShallowEntity> simpleSetterCaseInsensitive() {
		return entity -> isMethodWithPrefix(entity, "set") && hasSingleStatement(entity)
				&& isAssignmentToAttribute(entity.getChildren().get(0).includedTokens());
	}

	/** Selects C# property getters that are automatic ("get;") or return an attribute. */
	public static Predicate<ShallowEntity> simpleCSharpGetter() {
		// An automatic accessor has no children; an expression body "get => x;" is rejected by the
		// EQGT check.
		return entity -> isAccessor(entity, "get") && (!entity.hasChildren() && isAutomaticAccessor(entity)
				|| hasSingleStatement(entity) && isReturnOfAttribute(entity.getChildren().get(0).includedTokens()));
	}

	/** Selects C# property setters that are automatic ("set;") or assign "value" to an attribute. */
	public static Predicate<ShallowEntity> simpleCSharpSetter() {
		return entity -> isAccessor(entity, "set") && (!entity.hasChildren() && isAutomaticAccessor(entity)
				|| hasSingleStatement(entity) && isAssignmentToAttribute(entity.getChildren().get(0).includedTokens()));
	}

	/** Returns whether the entity is a method whose name starts with one of the prefixes (any case). */
	private static boolean isMethodWithPrefix(ShallowEntity entity, String... prefixes) {
		if (entity.getType() != EShallowEntityType.METHOD || entity.getName() == null) {
			return false;
		}
		// Lower-casing lets "GetX" and "ISVALID" match; the prefixes are given in lower case.
		String name = entity.getName().toLowerCase(Locale.ROOT);
		for (String prefix : prefixes) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the entity is a property accessor with the given subtype. */
	private static boolean isAccessor(ShallowEntity entity, String subtype) {
		return entity.getType() == EShallowEntityType.METHOD && subtype.equals(entity.getSubtype())
				&& entity.getParent() != null && "property".equals(entity.getParent().getSubtype());
	}

	/** Returns whether the accessor has no body ("get;"). */
	private static boolean isAutomaticAccessor(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		return !tokens.isEmpty() && tokens.get(tokens.size() - 1).getType() == ETokenType.SEMICOLON
				&& tokens.stream().noneMatch(token -> token.getType() == ETokenType.LBRACE
						|| token.getType() == ETokenType.EQGT);
	}

	/** Returns whether the entity has exactly one child statement. */
	private static boolean hasSingleStatement(ShallowEntity entity) {
		return entity.getChildren().size() == 1
				&& entity.getChildren().get(0).getType() == EShallowEntityType.STATEMENT;
	}

	/** Returns whether the tokens are "return [this.]x;". */
	private static boolean isReturnOfAttribute(List<IToken> tokens) {
		if (tokens.isEmpty() || tokens.get(0).getType() != ETokenType.RETURN) {
			return false;
		}
		// For "return this.x;" the rest is "this . x ;": start 2, size 4, so it matches.
		return isAttributeReference(tokens.subList(1, tokens.size()), ETokenType.SEMICOLON);
	}

	/** Returns whether the tokens are "[this.]x = y;". */
	private static boolean isAssignmentToAttribute(List<IToken> tokens) {
		int assignment = -1;
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.EQ) {
				assignment = i;
				break;
			}
		}
		// assignment < 1 rejects an "=" with nothing before it. The target list includes the "="
		// as its end token, e.g. "this.x =" is tokens 0 to 3.
		if (assignment < 1 || !isAttributeReference(tokens.subList(0, assignment + 1), ETokenType.EQ)) {
			return false;
		}
		List<IToken> value = tokens.subList(assignment + 1, tokens.size());
		// The value must be one identifier or the C# "value" keyword followed by ";". "x = value;"
		// matches, "x = a + b;" does not.
		return value.size() == 2
				&& (value.get(0).getType().isIdentifier() || value.get(0).getType() == ETokenType.VALUE)
				&& value.get(1).getType() == ETokenType.SEMICOLON;
	}

	/** Returns whether the tokens are "[this.]x" followed by the given end type. */
	private static boolean isAttributeReference(List<IToken> tokens, ETokenType endType) {
		int start = 0;
		// At most one "this." qualifier is allowed, so "this.a.b" does not count as an attribute
		// reference.
		if (tokens.size() >= 2 && tokens.get(0).getType() == ETokenType.THIS && tokens.get(1).getType() == ETokenType.DOT) {
			start = 2;
		}
		return tokens.size() == start + 2 && tokens.get(start).getType() == ETokenType.IDENTIFIER
				&& tokens.get(start + 1).getType() == endType;
	}
}
