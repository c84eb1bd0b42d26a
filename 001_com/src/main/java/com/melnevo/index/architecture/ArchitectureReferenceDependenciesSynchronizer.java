package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Processor synchronizing architecture references due to dependency changes. */
@ASolmeRioProcessor(description = "Synchronizes the ArchitectureReferenceIndex based on dependency changes.")
public class ArchitectureReferenceDependenciesSynchronizer extends SolmeRioProcessorBase {

	/** Registered content index to use. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** Index to synchronize. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureReferenceIndex;

	/** Delta of type dependencies. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "delta", description = "The delta.")
	public KeyDelta typeDependencyDelta;

	/** Commit of the current revision. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Every known architecture is reconsidered on each dependency delta. Each one that is kept
		// gets the commit timestamp.
		List<String> architecturePaths = architectureReferenceIndex.getAllKeys();
		// The loop relies on these values lining up by index with architecturePaths. A null entry
		// means the content no longer exists.
		List<TokenElementInfo> existingArchitectures = contentIndex.getValues(architecturePaths);

		PairList<String, Long> values = new PairList<>();
		for (int i = 0; i < architecturePaths.size(); i++) {
			String architecturePath = architecturePaths.get(i);
			if (existingArchitectures.get(i) == null) {
				// architecture has been deleted
				continue;
			}

			// The definition is parsed from the stored text on every run.
			ArchitectureDefinition architecture = ArchitectureDefinitionReader
					.read(existingArchitectures.get(i).getUniformPath(), existingArchitectures.get(i).getText());

			// Type-based architectures are always updated, and only file-based ones are filtered
			// by scope.
			if (architecture.isFileBased()) {
				// if dependency change is not within the scope do not update
				// modification date
				IncludeExcludeRegexSupport scopeIncludeSupport = getArchitectureScopeIncludeExcludeSupport(
						architecture);

				if (!isDependencyDeltaInArchitectureScope(scopeIncludeSupport)) {
					continue;
				}
			}

			// only modify architecture if dependency change occurred and is
			// within its scope
			values.add(architecturePath, commit.getTimestamp());
		}

		if (!values.isEmpty()) {
			architectureReferenceIndex.setValues(values);
		}

		return null;
	}

	/**
	 * Returns true if any of the given elements matches the
	 * {@link IncludeExcludeRegexSupport}. If no patterns exist, no action is
	 * taken and true will be returned.
	 */
	private boolean isDependencyDeltaInArchitectureScope(IncludeExcludeRegexSupport scopeIncludeSupport) {
		// An empty include list counts as covering everything. Added or changed and deleted
		// dependency keys both count as a change in scope.
		return scopeIncludeSupport.getIncludePatterns().isEmpty() ||
				// check added or changed dependencies
				CollectionUtils.anyMatch(typeDependencyDelta.getAddedOrChangedKeysAsStrings(),
						scopeIncludeSupport::isIncluded)
				|| CollectionUtils.anyMatch(typeDependencyDelta.getDeletedKeysAsStrings(),
				scopeIncludeSupport::isIncluded);
	}

	/**
	 * Returns the {@link IncludeExcludeRegexSupport} from a
	 * {@link ArchitectureDefinition}'s file based scope information.
	 */
	private static IncludeExcludeRegexSupport getArchitectureScopeIncludeExcludeSupport(
			ArchitectureDefinition architecture) {
		IncludeExcludeRegexSupport includeSupport = new IncludeExcludeRegexSupport();
		// The exclude pattern is only added together with an include pattern. An exclude alone is
		// ignored, which leaves no include patterns and so counts as in scope.
		if (!StringUtils.isEmpty(architecture.getScopeIncludePattern())) {
			includeSupport.addIncludePattern(architecture.getScopeIncludePattern());
			includeSupport.addExcludePattern(architecture.getScopeExcludePattern());
		}
		return includeSupport;
	}
}
