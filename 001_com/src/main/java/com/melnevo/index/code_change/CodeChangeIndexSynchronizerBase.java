/*
 * Collects the current commit, the read/write indexes for this commit and the per-parent index
 * arrays through setters the processing framework calls, then on process() pairs each parent
 * commit with its old indexes in IndexContainer objects and passes them to the subclass hook. All
 * three setters and the commit field must be filled before process() runs, because
 * buildParentCommitInfos reads the old index arrays by position. A commit with no known parents is
 * treated as having one artificial parent, itself, backed by the first old indexes. The number of
 * parents is kept as state that getParentCommitCount exposes once process() has run.
 */
package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A base class for processors synchronizing the code change index. */
public abstract class CodeChangeIndexSynchronizerBase extends SolmeRioProcessorBase {

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The delta to the previous revision. */
	private KeyDelta contentDelta;
	/** The old content indexes. */
	private TokenElementIndex[] oldContentIndexes;
	/** The new content index. */
	private TokenElementIndex newContentIndex;

	/** The old code change indexes. */
	private CodeChangeIndex[] oldCodeChangeIndexes;
	/** The code change index to work on. */
	private CodeChangeIndex newCodeChangeIndex;
	/** The old method info indexes. */
	private MethodInfoIndex[] oldMethodInfoIndexes;
	/** The method info index. */
	private MethodInfoIndex newMethodInfoIndex;

	/** The number of parents the current commit has. */
	private int parentCommitCount;

	/** Connect to the change indexes. */
	@ASolmeRioParameter(name = "code-change", minOccurrences = 1, maxOccurrences = 1, description = "Connection to the change index.")
	public void setCodeChangeIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The change index.") CodeChangeIndex codeChangeIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous change indexes.") CodeChangeIndex[] oldCodeChangeIndexes) {
		this.newCodeChangeIndex = codeChangeIndex;
		// The supplier creates an empty in-memory code change index, so there is an old index at
		// position 0 even when the framework hands over no parent indexes;
		// createArtificalParentCommit depends on that entry.
		this.oldCodeChangeIndexes = IndexUtils.ensureNotEmpty(oldCodeChangeIndexes,
				() -> new CodeChangeIndex(new InMemoryStore()));
	}

	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index for storing code changes into (both current and previous).")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The content index.") TokenElementIndex newContentIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The content index.") TokenElementIndex[] oldContentIndexes,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.newContentIndex = newContentIndex;
		// Same fallback as for the code change index: an in-memory content index is supplied for
		// the case of no parent indexes, keeping oldContentIndexes[0] available.
		this.oldContentIndexes = IndexUtils.ensureNotEmpty(oldContentIndexes,
				() -> new TokenElementIndex(new InMemoryStore()));
		// Kept as given; subclasses read it through getContentDelta.
		this.contentDelta = delta;
	}

	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "Connection to the method info index.")
	public void setMethodInfoIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The method info index.") MethodInfoIndex methodInfoIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous method info index.") MethodInfoIndex[] oldMethodInfoIndexes) {
		this.newMethodInfoIndex = methodInfoIndex;
		// Same fallback, so the method info array also has a position 0 for the artificial parent.
		this.oldMethodInfoIndexes = IndexUtils.ensureNotEmpty(oldMethodInfoIndexes,
				() -> new MethodInfoIndex(new InMemoryStore()));
	}

	/** {@inheritDoc} */
	@Override
	public final Object process() throws SolmeRioException {
		// Parent information is built here on each call, which also refreshes parentCommitCount
		// before the subclass runs.
		process(buildParentCommitInfos());
		return null;
	}

	/** Processes the current commit given the indexes of its parent commits. */
	protected abstract void process(UnmodifiableCollection<IndexContainer> parentCommits) throws SolmeRioException;

	/** Build parent commit information. */
	private UnmodifiableCollection<IndexContainer> buildParentCommitInfos() {

		// A commit descriptor without parent information gets a single artificial parent.
		if (!(commit instanceof ParentedCommitDescriptor)) {
			parentCommitCount = 1;
			// The artificial parent carries the current commit itself, not a real predecessor.
			return createArtificalParentCommit();
		}

		UnmodifiableList<CommitDescriptor> parentCommits = ((ParentedCommitDescriptor) commit).getParentCommits();
		// An empty parent list, as for a first commit, is handled like a commit without parent
		// information.
		if (parentCommits.isEmpty()) {
			parentCommitCount = 1;
			return createArtificalParentCommit();
		} else {
			parentCommitCount = parentCommits.size();
			// Parent i is paired with entry i of each old index array, so the arrays must follow
			// the order of getParentCommits and hold at least as many entries. For example, a
			// merge commit with two parents yields two containers, and parentCommitCount becomes
			// 2.
			return CollectionUtils.asUnmodifiable(IntStream.range(0, parentCommits.size())
					.mapToObj(i -> new IndexContainer(parentCommits.get(i), oldContentIndexes[i], oldCodeChangeIndexes[i],
							oldMethodInfoIndexes[i]))
					.collect(Collectors.toList()));
		}
	}

	/** Creates a single parent entry for the current commit using the first old indexes. */
	private UnmodifiableCollection<IndexContainer> createArtificalParentCommit() {
		// Uses only position 0 of each old index array; any further entries are ignored in this
		// case.
		return CollectionUtils.asUnmodifiable(Collections.singleton(new IndexContainer(commit, oldContentIndexes[0],
				oldCodeChangeIndexes[0], oldMethodInfoIndexes[0])));
	}

	/** Getter. */
	protected KeyDelta getContentDelta() {
		return contentDelta;
	}

	/** Getter. */
	protected CodeChangeIndex getCodeChangeIndex() {
		return newCodeChangeIndex;
	}

	/** Getter. */
	protected MethodInfoIndex getMethodInfoIndex() {
		return newMethodInfoIndex;
	}

	/** Getter. */
	protected TokenElementIndex getContentInfoIndex() {
		return newContentIndex;
	}

	/** Getter. */
	public int getParentCommitCount() {
		// Holds 0 until process() has run, because only buildParentCommitInfos assigns it.
		return parentCommitCount;
	}

}
