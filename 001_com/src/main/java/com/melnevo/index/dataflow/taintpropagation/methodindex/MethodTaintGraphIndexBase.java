package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Index from uniform paths to the {@link MethodTaintGraph} instances of the methods in that file. Values are
 * serialized {@link List}s of {@link MethodTaintGraph}s.
 * 
 * @param <T>
 *            The exact type of {@link MethodTaintGraph} stored in this index. This is required to avoid
 *            conversions when deserializing the values.
 */
public abstract class MethodTaintGraphIndexBase<T extends MethodTaintGraph> extends IndexBase implements IProjectIndex {

	/**
	 * Contains one {@link Kryo} instance per thread.
	 */
	private static final ThreadLocal<Kryo> KRYOS = ThreadLocal
			.withInitial(MethodTaintGraphIndexBase::createKryo);

	/**
	 * Contains one output buffer per thread.
	 */
	private static final ThreadLocal<Output> OUTPUTS = ThreadLocal
			.withInitial(() -> new Output(4096, -1));

	/**
	 * Creates a new instance with the given store.
	 */
	protected MethodTaintGraphIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Gets the stored {@link MethodTaintGraph}s for the given uniform path. The value in the store is a list of
	 * serialized {@link MethodTaintGraph} instances. It is transformed into a map based on the full method
	 * identifier of each graph.
	 */
	public Map<String, T> getMethodTaintGraphs(String uniformPath) throws StorageException {
		// Keys are bare uniform paths without a prefix, which is why scanning the empty prefix in
		// getAllMethodTaintGraphs returns every entry.
		return deserializeToMap(store.getWithString(uniformPath));
	}

	/**
	 * Deserializes the given byte array to a map from full method identifier to exact taint graph type.
	 */
	protected Map<String, T> deserializeToMap(byte[] value) {
		if (value == null) {
			return new HashMap<>();
		}
		List<T> graphs = deserialize(value);
		return graphs.stream()
				.collect(Collectors.toMap(MethodTaintGraph::getMethodIdentifier, x -> x));
	}

	/**
	 * Returns the taint graphs for all methods in this index.
	 */
	public Map<String, T> getAllMethodTaintGraphs() throws StorageException {
		Map<String, T> result = new HashMap<>();
		store.scan(new byte[0], (key, value) -> {
			List<T> graphs = deserialize(value);

			for (T graph : graphs) {
				synchronized (result) {
					// Scan callbacks may run concurrently, so writes to the HashMap are
					// synchronized; with duplicate identifiers across files, the last writer wins.
					result.put(graph.getMethodIdentifier(), graph);
				}
			}
		});
		return result;
	}

	/**
	 * Sets the taint graphs for the given uniform path.
	 */
	public void setMethodTaintGraphs(String uniformPath, Collection<T> graphs) throws StorageException {
		store.putWithString(uniformPath, sortAndSerialize(graphs));
	}

	/** Sorts and serializes the given {@link MethodTaintGraph}s to a byte array. */
	protected byte[] sortAndSerialize(Collection<T> graphs) {
		// Sorting by identifier makes equal graph sets serialize to equal bytes, whatever order
		// the collection had.
		List<T> sortedGraphs = CollectionUtils.sort(graphs, Comparator.comparing(MethodTaintGraph::getMethodIdentifier));
		return serialize(sortedGraphs);
	}

	/**
	 * Removes the graphs of the removed methods and stores the given graphs, by method identifier. A file left
	 * without graphs is removed.
	 */
	public void updateMethodTaintGraphs(Map<String, T> taintGraphsToUpdateByMethodId,
			Set<String> removedMethodIdentifiers) throws StorageException {
		Set<String> uniformPaths = new HashSet<>();
		for (String methodIdentifier : CollectionUtils.unionSet(taintGraphsToUpdateByMethodId.keySet(),
				removedMethodIdentifiers)) {
			uniformPaths.add(TaintAnalysisUtils.getUniformPathFromMethodIdentifier(methodIdentifier));
		}
		for (String uniformPath : uniformPaths) {
			Map<String, T> graphs = getMethodTaintGraphs(uniformPath);
			graphs.keySet().removeAll(removedMethodIdentifiers);
			for (Map.Entry<String, T> graph : taintGraphsToUpdateByMethodId.entrySet()) {
				if (uniformPath.equals(TaintAnalysisUtils.getUniformPathFromMethodIdentifier(graph.getKey()))) {
					graphs.put(graph.getKey(), graph.getValue());
				}
			}
			if (graphs.isEmpty()) {
				removeForUniformPaths(Collections.singletonList(uniformPath));
			} else {
				setMethodTaintGraphs(uniformPath, graphs.values());
			}
		}
	}

	/** Removes the {@link MethodTaintGraph}s for the given uniform paths from the index. */
	public void removeForUniformPaths(List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(uniformPaths);
	}

	/** Serializes the given value to a byte array. */
	private byte[] serialize(List<T> graphs) {
		Output output = OUTPUTS.get();
		// The buffer is reused per thread; clear resets its position so earlier data is not
		// written again. toBytes copies the data, so the returned array does not share the buffer.
		output.clear();
		// Writing the list with writeObject (no class tag) pairs with readObject(...,
		// ArrayList.class), so a value must always be written as the list type that is read back.
		KRYOS.get().writeObject(output, graphs);
		return output.toBytes();
	}

	/** Deserializes the given byte array value to the corresponding list. */
	@SuppressWarnings("unchecked")
	private List<T> deserialize(byte[] data) {
		// A new Input is created for each call; only the Kryo instance is shared per thread,
		// because Kryo is not thread-safe.
		return (List<T>) KRYOS.get().readObject(new Input(data), ArrayList.class);
	}

	/** Creates a new {@link Kryo} instance. */
	private static Kryo createKryo() {
		Kryo kryo = new Kryo();
		// Reference tracking keeps shared and cyclic references between graph nodes intact across
		// serialization.
		kryo.setReferences(true);
		// The Objenesis fallback lets classes without a no-arg constructor be created.
		kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		// Registration order sets Kryo's numeric class IDs, which are stored in the data.
		// Reordering or inserting entries breaks reading of values already stored, so new classes
		// go at the end.
		kryo.register(ArrayList.class);
		kryo.register(Pair.class);
		kryo.register(HashMap.class);
		kryo.register(HashSet.class);
		kryo.register(MethodTaintGraphWithPaths.class);
		kryo.register(MethodTaintGraph.class);
		kryo.register(MethodCallInputValueReference.class);
		kryo.register(MethodCallReference.class);
		kryo.register(MethodCallReturnValueReference.class);
		kryo.register(TaintGraphField.class);
		kryo.register(TaintGraphParameter.class);
		kryo.register(TaintGraphParameter.EParameterModifier.class);
		kryo.register(TaintGraphSink.class);
		kryo.register(TaintGraphSource.class);
		kryo.register(VariableTaintGraphReference.class);
		return kryo;
	}
}
