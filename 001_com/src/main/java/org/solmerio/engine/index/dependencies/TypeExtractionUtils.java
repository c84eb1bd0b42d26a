package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Language independent extraction of declared types and of referenced names from the shallow entities and tokens of
 * files. Types are qualified with the enclosing namespaces/modules, the package (from a package declaration) and the
 * enclosing types.
 */
public class TypeExtractionUtils {

	/** A name referenced in a file: a chain of identifiers joined with the qualifier separator. */
	public static class Reference {

		/** The (qualified) name. */
		private final String name;

		/** The first token of the name. */
		private final IToken token;

		private Reference(String name, IToken token) {
			this.name = name;
			this.token = token;
		}

		/** @see #name */
		public String getName() {
			return name;
		}

		/** @see #token */
		public IToken getToken() {
			return token;
		}
	}

	private TypeExtractionUtils() {
		// static utilities
	}

	/** Returns the separator of qualified names in the language. */
	public static String getQualifierSeparator(ELanguage language) {
		// Only C++ uses "::"; every other language uses ".".
		if (language == ELanguage.CPP) {
			return "::";
		}
		return ".";
	}

	/** Returns the qualified names of the types declared in the file, with the declaring entities. */
	public static Map<String, ShallowEntity> extractTypes(TokenElementInfo element) {
		Map<String, ShallowEntity> types = new LinkedHashMap<>();
		String separator = getQualifierSeparator(element.getLanguage());
		String packageName = null;
		// Every package declaration is visited, so the last one wins.
		for (ShallowEntity entity : element.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (isPackageDeclaration(entity)) {
				packageName = joinIdentifiers(entity.includedTokens(), separator);
			}
		}
		collectTypes(element.getShallowEntitiesWithoutPreprocessorTokens(), packageName, separator, types);
		return types;
	}

	private static boolean isPackageDeclaration(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && entity.getSubtype() != null
				&& entity.getSubtype().toLowerCase(Locale.ROOT).contains("package");
	}

	private static void collectTypes(List<ShallowEntity> entities, String qualifier, String separator,
			Map<String, ShallowEntity> types) {
		for (ShallowEntity entity : entities) {
			String childQualifier = qualifier;
			// Nameless types and modules add nothing to the qualifier. Modules qualify nested
			// types but are not recorded; package a.b with class Outer holding class Inner gives
			// "a.b.Outer" and "a.b.Outer.Inner".
			if ((entity.getType() == EShallowEntityType.TYPE || entity.getType() == EShallowEntityType.MODULE)
					&& entity.getName() != null && !entity.getName().isEmpty()) {
				childQualifier = qualify(qualifier, entity.getName(), separator);
				if (entity.getType() == EShallowEntityType.TYPE) {
					// For duplicate names the first declaring entity is kept.
					types.putIfAbsent(childQualifier, entity);
				}
			}
			// Method bodies are not searched, so types local to a method are never collected.
			if (entity.getType() != EShallowEntityType.METHOD) {
				collectTypes(entity.getChildren(), childQualifier, separator, types);
			}
		}
	}

	private static String qualify(String qualifier, String name, String separator) {
		// A null or empty qualifier leaves the name unqualified.
		if (qualifier == null || qualifier.isEmpty()) {
			return name;
		}
		return qualifier + separator + name;
	}

	/** Joins the identifiers of the tokens with the separator (the keywords and delimiters are dropped). */
	private static String joinIdentifiers(List<IToken> tokens, String separator) {
		List<String> parts = new ArrayList<>();
		for (IToken token : tokens) {
			// For example, the tokens of "package a.b;" give "a.b".
			if (token.getType().getTokenClass() == ETokenClass.IDENTIFIER) {
				parts.add(token.getText());
			}
		}
		return String.join(separator, parts);
	}

	/**
	 * Returns the referenced names of the tokens: each maximal chain of identifiers connected by the qualifier
	 * separator (a single identifier is a chain of length one).
	 */
	public static List<Reference> extractReferences(List<IToken> tokens, ELanguage language) {
		String separator = getQualifierSeparator(language);
		List<Reference> references = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			// Non-identifiers, including a separator left over after a chain, are skipped one at a
			// time.
			if (token.getType().getTokenClass() != ETokenClass.IDENTIFIER) {
				i++;
				continue;
			}
			StringBuilder name = new StringBuilder(token.getText());
			int next = i + 1;
			// The separator is matched on token text, so "::" must be one token. The chain grows
			// only while a separator is followed by an identifier: "a . b . c" gives "a.b.c" with
			// token a, "a . b . 1" gives "a.b".
			while (next + 1 < tokens.size() && tokens.get(next).getText().equals(separator)
					&& tokens.get(next + 1).getType().getTokenClass() == ETokenClass.IDENTIFIER) {
				name.append(separator).append(tokens.get(next + 1).getText());
				next += 2;
			}
			references.add(new Reference(name.toString(), token));
			i = next;
		}
		return references;
	}

	/** Returns the location of the token in the file. */
	public static TextRegionLocation createLocation(String uniformPath, IToken token) {
		// The location spans exactly the token; start and end line are both its line number plus
		// one.
		return new TextRegionLocation(uniformPath, uniformPath, token.getOffset(), token.getEndOffset(),
				token.getLineNumber() + 1, token.getLineNumber() + 1);
	}
}
