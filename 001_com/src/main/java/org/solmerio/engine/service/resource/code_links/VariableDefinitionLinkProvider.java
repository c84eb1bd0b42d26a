package org.solmerio.engine.service.resource.code_links;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.ITypeInfoExtractor;
import eu.cqse.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.cqse.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;

/**
 * {@link ICodeLinkProvider} providing links from variable identifiers to their definitions.
 */
public class VariableDefinitionLinkProvider implements ICodeLinkProvider {

	/** Identifies which (in the current scope) were used as variable name in this statement and sets their definition location. */
	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) {
		// Variable scopes come from the type info extractor, so languages it does not support get
		// no variable links.
		if (!TypeInfoExtractorFactory.supportsLanguage(targetInfo.getLanguage())) {
			// Skip languages for which no type info extractor is available
			return;
		}

		List<ShallowEntity> entities = targetInfo.getShallowEntitiesWithoutPreprocessorTokens();

		ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(targetInfo.getLanguage(), entities);

		// empty map for shallow entities on top level
		Map<String, ShallowEntity> statementListScope = new HashMap<>();
		// Top-level entities start from an empty scope.
		addVariableDefinitionInfo(entities, extractor, targetInfo, statementListScope);
	}

	/**
	 * For each entity, links identifiers to the entities defining the extracted variables. This is done recursively
	 * so that not only top level entity is resolved.
	 * <p>
	 * This method needs as additional input the variable definitions we already gathered up to this nesting level.
	 */
	private static void addVariableDefinitionInfo(List<ShallowEntity> entities,
			ITypeInfoExtractor extractor, FormattedTokenElementInfo tokenElementInfo,
			Map<String, ShallowEntity> statementListScope) {

		for (ShallowEntity entity : entities) {
			// add variables into the scope
			Map<String, ShallowEntity> currentScope = statementListScope;
			// Methods and entities with children get a copy of the scope, so their definitions do
			// not reach sibling entities.
			if (entity.hasChildren() || entity.getType() == EShallowEntityType.METHOD) {
				/*
				 * create a new scope if we have children as their token list is continuous, i.e. every token we do not
				 * take from our own end tokens is taken from child. Create a new scope also for methods. Do not use a
				 * new scope for e.g. statements as this would complicate the algorithm as this map is also important
				 * for parents own end tokens. In general the scope concept is well formed, i.e. we ensure, that all
				 * parents own end tokens are handled before we change the scope. Therefore we can simply copy the
				 * scope every time (without any efficiency gains as we would precisely need to create a copy for nodes
				 * having children or being methods).
				 */
				currentScope = new HashMap<>(statementListScope);
			}

			/*
			 * Get all the variables we found in this entity. Might also contain some variables from our children, which
			 * will be overwritten in a minute (thereby making current children variables unmappable).
			 */
			List<TypedVariable> variables = extractor.extract(entity);
			for (TypedVariable variable : variables) {
				// Later definitions of the same name shadow earlier ones, and the mapped entity is
				// the one whose start line becomes the link target.
				currentScope.put(variable.getVariableName(), entity);
			}

			// Only the tokens outside children are linked here; child tokens are handled in the
			// recursive call with the child's own scope.
			// Process all tokens which belong to the current node and
			// do not belong to children
			mapEntitiesOwnEndTokensToFile(tokenElementInfo, entity, currentScope);
			// process all the children recursively
			addVariableDefinitionInfo(entity.getChildren(), extractor, tokenElementInfo, new HashMap<>(currentScope));
		}
	}

	/** Links the identifiers among the entity's own start and end tokens to their definitions in the current scope. */
	private static void mapEntitiesOwnEndTokensToFile(FormattedTokenElementInfo tokenElementInfo, ShallowEntity entity,
			Map<String, ShallowEntity> currentScope) {
		// Each identifier is resolved against the scope as it stands after this entity's variables
		// were added.
		List<IToken> ownTokens = new ArrayList<>(entity.ownStartTokens());
		ownTokens.addAll(entity.ownEndTokens());
		for (IToken token : ownTokens) {
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}

			// Identifiers with no definition in scope stay unlinked.
			ShallowEntity definitionEntity = currentScope.get(token.getText());
			if (definitionEntity != null) {
				tokenElementInfo.mapTokenToFile(token, tokenElementInfo.getUniformPath(),
						definitionEntity.getStartLine());
			}
		}
	}
}
