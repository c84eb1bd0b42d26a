package org.solmerio.engine.service.resource.code_links;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;

/**
 * {@link ICodeLinkProvider} providing links from identifiers referencing types to their definitions.
 */
public class TypeDependencyLinkProvider implements ICodeLinkProvider {

	/**
	 * Registers links from type references in the file to the files defining these types.
	 */
	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Without the type dependency index there is nothing to link, so the file is left without
		// type links.
		if (!projectStorageSystem.hasIndex("type-dependencies")) {
			// Skip if the type dependency index is not available.
			return;
		}

		TypeIndex typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccessOption);
		TypeDependencyIndex typeDependencyIndex = projectStorageSystem.openProjectIndex(TypeDependencyIndex.class,
				historyAccessOption);

		// A file with no recorded dependencies yields null, which ends the method with no links.
		List<TypeDependencies> dependencies = typeDependencyIndex.getValue(targetInfo.getUniformPath());
		if (dependencies == null) {
			return;
		}

		for (TypeDependencies typeDependencies : dependencies) {
			Map<String, List<ElementLocation>> dependencyLocations = typeDependencies.getDependencyLocations();
			mapTokensToLocations(typeIndex, dependencyLocations, targetInfo);
		}
	}

	/**
	 * Maps the locations in the given dependency locations map to the token location in the tokenElementInfo based on a given {@link TypeIndex}.
	 */
	private static void mapTokensToLocations(TypeIndex typeIndex, Map<String, List<ElementLocation>> dependencyLocations,
			FormattedTokenElementInfo targetInfo) throws StorageException {
		for (Map.Entry<String, List<ElementLocation>> entry : dependencyLocations.entrySet()) {
			String type = entry.getKey();
			// Types are queried one at a time; the result list has one entry per requested type,
			// so index 0 is this type.
			List<List<String>> fileList = typeIndex.getFilesForTypes(Collections.singletonList(type));
			// Types with no defining file cannot be linked and are skipped.
			if (fileList.get(0).isEmpty()) {
				continue;
			}
			List<ElementLocation> locations = entry.getValue();
			for (ElementLocation elementLocation : locations) {
				// When several files define the type, only the first one listed becomes the link
				// target.
				String uniformPath = fileList.get(0).get(0);
				// Only text region locations carry an offset to attach the link to; other location
				// kinds are ignored.
				if (elementLocation instanceof TextRegionLocation) {
					// The target location uses the defining file's path for both of its path
					// arguments.
					targetInfo.mapTokenToLocation(((TextRegionLocation) elementLocation).getRawStartOffset(), new ElementLocation(uniformPath, uniformPath));
				}
			}
		}
	}
}
