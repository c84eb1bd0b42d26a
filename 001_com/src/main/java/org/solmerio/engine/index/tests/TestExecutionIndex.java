package org.solmerio.engine.index.tests;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** The latest execution of each test, by partition (of the uploads) and uniform path of the test. */
@Index(name = TestExecutionIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class TestExecutionIndex extends PartitionedIndexBase<TestExecutionWithPartition> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-executions";

	/** Constructor. */
	public TestExecutionIndex(IStore store) {
		super(store);
	}

	/** Stores the executions under their partitions. */
	public void setTestExecutionsForUniformPaths(PairList<UniformPath, TestExecutionWithPartition> testExecutions)
			throws StorageException {
		// Groups the executions by their own partition field; partitions come out unordered, and
		// paths keep their input order within a partition.
		Map<String, Map<String, TestExecutionWithPartition>> byPartitionAndPath = new HashMap<>();
		for (int i = 0; i < testExecutions.size(); ++i) {
			TestExecutionWithPartition execution = testExecutions.getSecond(i);
			// Keys are path strings; a later pair with the same partition and path replaces the
			// earlier one.
			byPartitionAndPath.computeIfAbsent(execution.getPartition(), partition -> new LinkedHashMap<>())
					.put(testExecutions.getFirst(i).toString(), execution);
		}
		setValues(byPartitionAndPath);
	}

	/** Stores the executions in the partition. */
	public void setTestExecutionsForPartition(String partition,
			PairList<UniformPath, TestExecutionWithPartition> testExecutions) throws StorageException {
		// The partition parameter decides where values go; the partition stored inside each
		// execution is not consulted.
		PairList<String, TestExecutionWithPartition> pathsAndExecutions = new PairList<>();
		for (int i = 0; i < testExecutions.size(); ++i) {
			// Paths are stored by toString(), the same form getLastTestedCommitForPath looks up.
			pathsAndExecutions.add(testExecutions.getFirst(i).toString(), testExecutions.getSecond(i));
		}
		setValues(partition, pathsAndExecutions);
	}

	/** Removes the executions of the tests with the given uniform paths from the partition. */
	public void removeTestExecutions(String partition, Collection<String> uniformPaths) throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/** Removes the executions of the given partitions and paths. */
	public void removeTestExecutions(Collection<PartitionAndPath> partitionsAndPaths) throws StorageException {
		removeValues(partitionsAndPaths);
	}

	/** Returns the executions of the given partitions and paths, in their order (null where there is none). */
	public List<TestExecutionWithPartition> getTestExecutionsForPartitionAndPaths(
			List<PartitionAndPath> partitionsAndPaths) throws StorageException {
		return getValues(partitionsAndPaths);
	}

	/** Returns the executions of the tests in the partition, in their order (null where there is none). */
	public List<TestExecutionWithPartition> getTestExecutionsForUniformPaths(String partition,
			List<UniformPath> uniformPaths) throws StorageException {
		return getValuesForUniformPaths(partition, uniformPaths);
	}

	/** Returns all executions of the partition by uniform path of the test. */
	public Map<UniformPath, TestExecutionWithPartition> getTestExecutionsByUniformPath(String partition)
			throws StorageException {
		Map<UniformPath, TestExecutionWithPartition> result = new LinkedHashMap<>();
		// Reads the raw store directly instead of using the typed getters, so keys and values are
		// decoded here.
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(makePartitionKeyPrefix(partition));
		for (int i = 0; i < entries.size(); ++i) {
			PartitionAndPath partitionAndPath = convertKeyToPartitionAndPath(
					new String(entries.getFirst(i), StandardCharsets.UTF_8));
			TestExecutionWithPartition execution = StorageUtils.deserialize(entries.getSecond(i));
			// A repeated uniform path would overwrite the earlier entry; the result order follows
			// the store's entry order.
			result.put(UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath()), execution);
		}
		return result;
	}

	/** Returns the commit of the latest execution of the test in the partition, or <code>null</code>. */
	public CommitDescriptor getLastTestedCommitForPath(String partition, UniformPath uniformPath)
			throws StorageException {
		// Uses the same key form as the setters: the string of the uniform path.
		TestExecutionWithPartition execution = getValue(partition, uniformPath.toString());
		if (execution == null) {
			return null;
		}
		return execution.getCommit();
	}
}
