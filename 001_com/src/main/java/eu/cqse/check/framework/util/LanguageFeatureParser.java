package eu.cqse.check.framework.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Parses language features of C-like languages from shallow entities and tokens: generic exception
 * classes, annotations and variable types.
 */
public class LanguageFeatureParser {

	/** Parser for Java. */
	public static final LanguageFeatureParser JAVA = new LanguageFeatureParser("Exception",
			"java.lang.Exception", "RuntimeException", "java.lang.RuntimeException", "Throwable", "java.lang.Throwable",
			"Error", "java.lang.Error");

	/** Parser for C#. */
	public static final CsLanguageFeatureParser CS = new CsLanguageFeatureParser();

	/** Parser for Objective-C. */
	public static final LanguageFeatureParser OBJECTIVE_C = new LanguageFeatureParser("NSException", "id");

	/** The names of the generic exception classes. */
	private final Set<String> genericExceptionClasses;

	/** Constructor. */
	protected LanguageFeatureParser(String... genericExceptionClasses) {
		// The names are copied into an unmodifiable set.
		this.genericExceptionClasses = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(genericExceptionClasses)));
	}

	/** Returns whether the (simple or qualified) class name denotes a generic exception class. */
	public boolean isGenericExceptionClass(String className) {
		// Exact, case-sensitive text match; no import or alias resolution takes place.
		return genericExceptionClasses.contains(className);
	}

	/**
	 * Returns the annotations of the entity: the annotation entities directly preceding it among its
	 * siblings.
	 */
	public List<ShallowEntity> getAnnotations(ShallowEntity entity) {
		List<ShallowEntity> result = new ArrayList<>();
		// Root entities have no siblings and therefore no annotations.
		if (entity.getParent() == null) {
			return result;
		}
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		int index = siblings.indexOf(entity);
		// The loop walks backward and stops at the first non-annotation. Inserting at 0 keeps
		// source order. An entity not found among its siblings gets none.
		for (int i = index - 1; i >= 0; i--) {
			ShallowEntity sibling = siblings.get(i);
			if (sibling.getType() != EShallowEntityType.META || !"annotation".equals(sibling.getSubtype())) {
				break;
			}
			result.add(0, sibling);
		}
		return result;
	}

	/**
	 * Returns the type of the variable declared by the tokens ("final List<String> x = ..." gives
	 * "List<String>"): the tokens before the variable name, without modifiers.
	 */
	public String getVariableTypeFromTokens(List<IToken> tokens) {
		int end = tokens.size();
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			// Angle-bracket depth keeps the comma in "Map<K, V> m" from ending the declaration.
			if (type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.GT) {
				depth--;
			}
			if (type == ETokenType.EQ || type == ETokenType.SEMICOLON || (type == ETokenType.COMMA && depth == 0)) {
				end = i;
				break;
			}
		}
		// the variable name is the last token before the end
		StringBuilder typeName = new StringBuilder();
		// Stopping at end - 1 drops the name. Tokens join without spaces: "final List<String> x =
		// y" has end 6 and gives "List<String>". Empty input gives "".
		for (int i = 0; i < end - 1; i++) {
			IToken token = tokens.get(i);
			if (isModifier(token.getType())) {
				continue;
			}
			typeName.append(token.getText());
		}
		return typeName.toString();
	}

	/** Returns whether the token type is a declaration modifier. */
	private static boolean isModifier(ETokenType type) {
		// Only these modifiers are dropped; any other token stays in the type text.
		return type == ETokenType.FINAL || type == ETokenType.CONST || type == ETokenType.STATIC
				|| type == ETokenType.READONLY || type == ETokenType.VOLATILE || type == ETokenType.REF;
	}
}
