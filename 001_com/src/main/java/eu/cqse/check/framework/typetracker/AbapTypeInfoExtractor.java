/*
 * Maps ABAP shallow entities to typed variables for the type tracker. A method implementation has
 * its parameters read from its declaration, which the feature parser finds among the root
 * entities; other methods, forms and functions use their own start tokens. Local variable
 * statements and attributes go through `extractDataDeclarations`, which splits a possibly chained
 * declaration at depth-0 commas and at dots, and `addDeclaration` reads each part's name and
 * TYPE/LIKE text. Any other entity yields an empty list.
 */
package eu.cqse.check.framework.typetracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.abap.AbapLanguageFeatureParser;

/**
 * Extracts declared variables of ABAP entities: parameters of methods (from their declaration in
 * the class definition), forms and functions, and DATA/STATICS/FIELD-SYMBOLS declarations.
 */
/* package */ class AbapTypeInfoExtractor implements ITypeInfoExtractor {

	/** The top level entities of the file. */
	private final List<ShallowEntity> rootEntities;

	/** The feature parser. */
	private final AbapLanguageFeatureParser featureParser = new AbapLanguageFeatureParser();

	/** Constructor. */
	AbapTypeInfoExtractor(List<ShallowEntity> rootEntities) {
		// The root entities are kept so that a method implementation's declaration can be found in
		// its class definition.
		this.rootEntities = rootEntities;
	}

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.METHOD) {
			if ("method implementation".equals(entity.getSubtype())) {
				List<IToken> declaration = featureParser.getDeclarationTokensForMethod(rootEntities, entity);
				// If no matching declaration is found, no parameters are reported.
				if (declaration == null) {
					return Collections.emptyList();
				}
				return featureParser.getTypeInfoForMethodParameters(entity, declaration);
			}
			// For other method-like entities, the parameters are read directly from the entity's
			// own head.
			return featureParser.getTypeInfoForMethodParameters(entity, entity.ownStartTokens());
		}
		if (entity.getType() == EShallowEntityType.STATEMENT && "local variable".equals(entity.getSubtype())
				|| entity.getType() == EShallowEntityType.ATTRIBUTE) {
			return extractDataDeclarations(entity.ownStartTokens());
		}
		return Collections.emptyList();
	}

	/** Extracts the variables of a (possibly chained) data declaration. */
	private static List<TypedVariable> extractDataDeclarations(List<IToken> tokens) {
		List<TypedVariable> result = new ArrayList<>();
		// Index 0 holds the declaring keyword. A colon after it marks a chain, so parts begin
		// after the colon: "DATA: a TYPE i, b TYPE string." gives the parts [a TYPE i] and [b TYPE
		// string].
		int start = 1;
		if (tokens.size() > 1 && tokens.get(1).getType() == ETokenType.COLON) {
			start = 2;
		}
		int partStart = start;
		int depth = 0;
		// The index runs one past the end, where `type` stays null, so a final part without a
		// closing dot is still added.
		for (int i = start; i <= tokens.size(); i++) {
			ETokenType type = null;
			if (i < tokens.size()) {
				type = tokens.get(i).getType();
			}
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			}
			// Commas inside parentheses do not split a part, but a dot always ends one.
			if (type == null || type == ETokenType.DOT || type == ETokenType.COMMA && depth == 0) {
				addDeclaration(tokens.subList(partStart, i), result);
				partStart = i + 1;
			}
		}
		return result;
	}

	/** Adds the variable of a declaration part "name TYPE type" (or LIKE). */
	private static void addDeclaration(List<IToken> part, List<TypedVariable> result) {
		// Skips empty parts, such as the part that starts after a final dot and reaches the end of
		// the list.
		if (part.isEmpty() || !AbapLanguageFeatureParser.isPossiblyIdentifier(part.get(0))) {
			return;
		}
		StringBuilder typeName = new StringBuilder();
		for (int i = 1; i < part.size(); i++) {
			ETokenType type = part.get(i).getType();
			// The type is the text after the first TYPE or LIKE, up to VALUE, joined with spaces:
			// "TYPE STANDARD TABLE OF x VALUE y" gives "STANDARD TABLE OF x". A part without TYPE
			// or LIKE still yields a variable, with an empty type name.
			if (type == ETokenType.TYPE || type == ETokenType.LIKE) {
				for (int j = i + 1; j < part.size(); j++) {
					ETokenType typeToken = part.get(j).getType();
					if (typeToken == ETokenType.VALUE) {
						break;
					}
					if (typeName.length() > 0) {
						typeName.append(' ');
					}
					typeName.append(part.get(j).getText());
				}
				break;
			}
		}
		// The name is normalized by the feature parser, and no modifiers are recorded for ABAP
		// variables.
		result.add(new TypedVariable(AbapLanguageFeatureParser.normalizeVariable(part.get(0).getText()),
				typeName.toString(), EnumSet.noneOf(ETokenType.class)));
	}
}
