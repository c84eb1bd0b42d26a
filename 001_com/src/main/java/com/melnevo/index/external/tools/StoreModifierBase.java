package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;

/**
 * Base class for command-line utilities that modify the external analysis result store.
 */
public abstract class StoreModifierBase extends BackupModifierToolBase {

	protected static void printlnCommit(String prefix, ExternalAnalysisCommitInfo commit) {
		// The counts show how many file keys were added or changed and how many were deleted in
		// the commit's delta.
		System.out.println("    " + prefix + commit.getTimestamp() + " (" + new Date(commit.getTimestamp()) + "): "
				+ commit.getPartition() + ", +" + commit.getFileDelta().getAddedOrChangedKeys().size()
				+ ", -" + commit.getFileDelta().getDeletedKeys().size());
	}

	@Override
	protected void processStore(InMemoryStore store, ZipArchiveOutputStream zos)
			throws StorageException, IOException {
		// Both stores are wrapped in CompressingStore, so modifiers read and write the same
		// encoding as the stored data.
		CompressingStore compressedInputStore = new CompressingStore(store);
		List<ParentedCommitDescriptor> commits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				new CommitLayeringBranchingLayer(
						compressedInputStore));
		// Commits are grouped by branch name, each group in time order, and the branches in the
		// order of their first commits, so a branch comes after the branch it was forked from.
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = commits.stream()
				.sorted(Comparator.comparingLong(CommitDescriptor::getTimestamp))
				.collect(Collectors.groupingBy(commit -> commit.getBranchName(), LinkedHashMap::new,
						Collectors.toList()));
		InMemoryStore outputStore = new InMemoryStore();
		CompressingStore compressedOutputStore = new CompressingStore(outputStore);
		modifyStore(compressedInputStore, compressedOutputStore, commitsByBranch);
		// Only the output store is written to the archive, so anything modifyStore does not copy
		// is dropped.
		writeOutputStore(zos, outputStore);
	}

	/**
	 * The actual modification based on the read input and empty output store.
	 */
	protected abstract void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch)
			throws StorageException;
}
