package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Filter method that determines if the prepared worktree contains the element. */
@FunctionalInterface
public interface IWorkTreeFilter {

	/**
	 * @return {@code true} if the element belongs to the prepared worktree.
	 * @throws GitBridgeException
	 *             if the provided {@link UniqueAbapElementName} is missing any
	 *             relevant information
	 */
	boolean isIncluded(UniqueAbapElementName element, String elementPackagePath) throws GitBridgeException;

}
