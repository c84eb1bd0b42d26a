/*
 * Links each identifier token in a file to the start line of a method declared in that same file
 * whose name equals the token text. It first builds a name-to-method map from the file's shallow
 * entities, then scans every token and registers a link for each match, so the map must be
 * complete before the scan.
 */
package org.solmerio.engine.service.resource.code_links;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;

/**
 * {@link ICodeLinkProvider} providing links from method calls to their
 * declarations.
 */
public class MethodDeclarationLinkProvider

implements ICodeLinkProvider {

	/** Registers link from any identifier token with the same name to the declaration. */
	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption){

			Map<String, ShallowEntity> methodNameToEntity = new HashMap<>();
			for (ShallowEntity method : ShallowEntityTraversalUtils
					.listEntitiesOfType(targetInfo.getShallowEntitiesWithoutPreprocessorTokens(),
							EShallowEntityType.METHOD)) {
				// When several methods share a name, such as overloads, each put overwrites the
				// earlier entry, so links go to the last one listed.
				methodNameToEntity.put(method.getName(), method);
			}

			for (IToken token : targetInfo.getTokens()) {
				if (token.getType() == ETokenType.IDENTIFIER) {
					// Matching compares text alone, so any identifier spelled like a local method
					// name is linked, whatever it refers to.
					ShallowEntity definitionEntity = methodNameToEntity.get(token.getText());
					if (definitionEntity != null) {
						// The link target is this same file, at the declaration's start line.
						targetInfo.mapTokenToFile(token, targetInfo.getUniformPath(),
								definitionEntity.getStartLine());
					}
				}
			}

	}

}
