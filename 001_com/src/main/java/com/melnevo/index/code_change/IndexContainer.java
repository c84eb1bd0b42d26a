/*
 * Bundles one commit with the content, code change and method info indexes that belong to it, as
 * built per parent commit by the synchronizer base. Identity, hashing and printing go by the
 * commit alone, so two containers for the same commit are equal even if they hold different
 * indexes.
 */
package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfoIndex;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** A container of all relevant indexes. */
public class IndexContainer {

	private final TokenElementIndex contentIndex;

	private final CodeChangeIndex codeChangeIndex;

	private final MethodInfoIndex methodInfoIndex;

	private final CommitDescriptor commit;

	/** Constructor to inject all indexes. */
	public IndexContainer(CommitDescriptor commit, TokenElementIndex contentIndex, CodeChangeIndex codeChangeIndex,
			MethodInfoIndex methodInfoIndex) {
		this.commit = commit;
		this.contentIndex = contentIndex;
		this.codeChangeIndex = codeChangeIndex;
		this.methodInfoIndex = methodInfoIndex;
	}

	/** Getter. */
	public TokenElementIndex getContentIndex() {
		return contentIndex;
	}

	/** Getter. */
	public CodeChangeIndex getCodeChangeIndex() {
		return codeChangeIndex;
	}

	/** Getter. */
	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	/** Getter. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected IndexContainer clone() {
		// The new container shares the same index and commit references; no index is copied.
		return new IndexContainer(commit, contentIndex, codeChangeIndex, methodInfoIndex);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Matches equals, which also compares only the commit; a null commit makes this throw.
		return commit.hashCode();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Index fields are not compared, so containers are equal exactly when their commits are
		// equal.
		return obj instanceof IndexContainer && commit.equals(((IndexContainer) obj).commit);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "IndexContainer @ " + commit.toString();
	}

}
