package eu.cqse.check.framework.util.abap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.typetracker.TypedVariable;

/**
 * Parses ABAP language features: names, method declarations and parameter lists of methods, forms
 * and functions.
 */
public class AbapLanguageFeatureParser {

	/** Keywords starting parameter sections; they become modifiers of the parameters. */
	private static final Set<ETokenType> PARAMETER_SECTION_KEYWORDS = EnumSet.of(ETokenType.IMPORTING,
			ETokenType.EXPORTING, ETokenType.CHANGING, ETokenType.RETURNING, ETokenType.USING, ETokenType.TABLES);

	/** Keywords starting sections without parameters. */
	private static final Set<ETokenType> NON_PARAMETER_SECTION_KEYWORDS = EnumSet.of(ETokenType.RAISING,
			ETokenType.EXCEPTIONS);

	/** Pattern of texts that can be ABAP names (also field symbols and namespaced names). */
	private static final Pattern NAME_PATTERN = Pattern.compile("!?(<[\\w/]+>|[\\w/][\\w/~]*)");

	/** Returns whether the token can be an identifier (ABAP allows most keywords as names). */
	public static boolean isPossiblyIdentifier(IToken token) {
		// ABAP names may be keywords or word operators; the text must also match NAME_PATTERN.
		ETokenClass tokenClass = token.getType().getTokenClass();
		return (tokenClass == ETokenClass.IDENTIFIER || tokenClass == ETokenClass.KEYWORD
				|| tokenClass == ETokenClass.OPERATOR && Character.isLetter(token.getText().charAt(0)))
				&& NAME_PATTERN.matcher(token.getText()).matches();
	}

	/** Normalizes a variable name: lower case and without the escape character '!'. */
	public static String normalizeVariable(String name) {
		String normalized = name;
		// The '!' escape is removed and ROOT lower-casing keeps comparison independent of the
		// default locale.
		if (normalized.startsWith("!")) {
			normalized = normalized.substring(1);
		}
		return normalized.toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the tokens of the declaration (in a class definition of the file) of the given method
	 * implementation, or null if no declaration is found. For chained declarations only the part of
	 * the method is returned (starting with its name).
	 */
	public List<IToken> getDeclarationTokensForMethod(List<ShallowEntity> rootEntities, ShallowEntity method) {
		// No root entities or an unnamed method gives null, as does a missing declaration.
		if (rootEntities == null || method.getName() == null) {
			return null;
		}
		String methodName = method.getName().toLowerCase(Locale.ROOT);
		String className = null;
		if (method.getParent() != null && method.getParent().getName() != null) {
			className = method.getParent().getName().toLowerCase(Locale.ROOT);
		}
		// A '~' at index 0 is not taken as an interface separator.
		int interfaceSeparator = methodName.indexOf('~');
		if (interfaceSeparator > 0) {
			// implementation of an interface method (intf~method) is declared in the interface
			className = methodName.substring(0, interfaceSeparator);
			methodName = methodName.substring(interfaceSeparator + 1);
		}
		for (ShallowEntity type : ShallowEntityTraversalUtils.listEntitiesOfType(rootEntities,
				EShallowEntityType.TYPE)) {
			// Only class definitions and interfaces are searched. If the class name is known,
			// named types must match it; unnamed types always pass.
			if (!"class definition".equals(type.getSubtype()) && !"interface".equals(type.getSubtype())
					|| className != null && type.getName() != null
							&& !className.equals(type.getName().toLowerCase(Locale.ROOT))) {
				continue;
			}
			for (ShallowEntity declaration : type.getChildren()) {
				if (declaration.getType() == EShallowEntityType.METHOD && declaration.getName() != null
						&& methodName.equals(declaration.getName().toLowerCase(Locale.ROOT))) {
					// The first declaration with the method's name wins.
					return getChainPart(declaration.includedTokens(), methodName);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the part of a (possibly chained) METHODS statement that declares the given method,
	 * prefixed by the keyword token.
	 */
	private static List<IToken> getChainPart(List<IToken> tokens, String methodName) {
		List<IToken> result = new ArrayList<>();
		if (tokens.isEmpty()) {
			return result;
		}
		// The keyword is kept so the part reads like a standalone declaration. For b, "METHODS: a
		// IMPORTING x TYPE i, b." gives "METHODS b .".
		result.add(tokens.get(0));
		int depth = 0;
		boolean inPart = false;
		for (int i = 1; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			// A part starts at token 1, after the colon, or after a top-level comma.
			boolean partStart = i == 1 || tokens.get(i - 1).getType() == ETokenType.COLON
					|| tokens.get(i - 1).getType() == ETokenType.COMMA && depth == 0;
			// The colon itself does not decide; the token after it does.
			if (partStart && type != ETokenType.COLON) {
				inPart = methodName.equals(token.getText().toLowerCase(Locale.ROOT));
			}
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			}
			// Top-level commas are left out, so the result holds a single part; the final dot
			// stays only if the part is last.
			if (inPart && !(type == ETokenType.COMMA && depth == 0)) {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Returns the parameters declared by the given declaration tokens of a method, form or function
	 * (e.g. "METHODS m IMPORTING a TYPE i OPTIONAL RETURNING VALUE(r) TYPE string." or "FORM f USING
	 * p TYPE i CHANGING c."). Each parameter gets the keyword of its section as modifier, and
	 * OPTIONAL or DEFAULT if given.
	 */
	public List<TypedVariable> getTypeInfoForMethodParameters(ShallowEntity entity, List<IToken> tokens) {
		List<TypedVariable> result = new ArrayList<>();
		ETokenType section = null;
		// Index 2 skips the keyword and the name.
		int i = 2;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (PARAMETER_SECTION_KEYWORDS.contains(type)) {
				section = type;
				i++;
				continue;
			}
			// RAISING, EXCEPTIONS and the dot end parameter sections, so exception names are never
			// taken as parameters.
			if (NON_PARAMETER_SECTION_KEYWORDS.contains(type) || type == ETokenType.DOT) {
				section = null;
				i++;
				continue;
			}
			// Tokens before the first parameter section are skipped.
			if (section == null) {
				i++;
				continue;
			}
			String name;
			// For VALUE(x) or REFERENCE(x) the name is the inner token; i + 3 < size ensures the
			// closing token exists before all four are skipped.
			if ((type == ETokenType.VALUE || "reference".equalsIgnoreCase(token.getText())) && i + 3 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				name = tokens.get(i + 2).getText();
				i += 4;
			} else if (isPossiblyIdentifier(token)) {
				name = token.getText();
				i++;
			} else {
				i++;
				continue;
			}
			// Each parameter gets its own set, holding its section keyword.
			Set<ETokenType> modifiers = EnumSet.of(section);
			StringBuilder typeName = new StringBuilder();
			i = readParameterType(tokens, i, typeName, modifiers);
			result.add(new TypedVariable(normalizeVariable(name), typeName.toString(), modifiers));
		}
		return result;
	}

	/**
	 * Reads the type part (TYPE/LIKE ... [OPTIONAL | DEFAULT value]) of a parameter starting at the
	 * given index into the builder and modifiers. Returns the index after the parameter.
	 */
	private static int readParameterType(List<IToken> tokens, int start, StringBuilder typeName,
			Set<ETokenType> modifiers) {
		int i = start;
		if (i < tokens.size() && (tokens.get(i).getType() == ETokenType.TYPE || tokens.get(i).getType() == ETokenType.LIKE
				|| tokens.get(i).getType() == ETokenType.STRUCTURE)) {
			i++;
			// Leading words of composite types are gathered, so "TYPE REF TO cl" gives "REF TO cl"
			// and "TYPE STANDARD TABLE OF t" gives "STANDARD TABLE OF t".
			while (i < tokens.size() && (tokens.get(i).getType() == ETokenType.REF
					|| tokens.get(i).getType() == ETokenType.TO || "line".equalsIgnoreCase(tokens.get(i).getText())
					|| tokens.get(i).getType() == ETokenType.OF || "standard".equalsIgnoreCase(tokens.get(i).getText())
					|| tokens.get(i).getType() == ETokenType.TABLE)) {
				appendWord(typeName, tokens.get(i).getText());
				i++;
			}
			// After a trailing TABLE no base type follows, so the next token, such as OPTIONAL, is
			// not taken as the type.
			if (i < tokens.size() && tokens.get(i - 1).getType() != ETokenType.TABLE) {
				appendWord(typeName, tokens.get(i).getText());
				i++;
			}
			// component access (structure-component, class=>type)
			while (i + 1 < tokens.size() && (tokens.get(i).getType() == ETokenType.MINUS
					|| tokens.get(i).getType() == ETokenType.EQGT || tokens.get(i).getType() == ETokenType.COMP)
					&& tokens.get(i).getOffset() == tokens.get(i - 1).getEndOffset() + 1) {
				typeName.append(tokens.get(i).getText()).append(tokens.get(i + 1).getText());
				i += 2;
			}
		}
		while (i < tokens.size()) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.OPTIONAL) {
				modifiers.add(ETokenType.OPTIONAL);
				i++;
			} else if (type == ETokenType.DEFAULT) {
				modifiers.add(ETokenType.DEFAULT);
				// DEFAULT also skips its value, which is taken as one token.
				i += 2;
			} else {
				break;
			}
		}
		return i;
	}

	/** Appends a word separated by a space. */
	private static void appendWord(StringBuilder builder, String word) {
		if (builder.length() > 0) {
			builder.append(' ');
		}
		builder.append(word);
	}
}
