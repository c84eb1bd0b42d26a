package org.solmerio.engine.persistence.store.monitoring;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts storage operations by name (e.g. "read", "write") with the number of keys and the time
 * they took, and reports rates since the last reset.
 */
public class OperationMonitor {

	/** Counters by operation name. */
	private final Map<String, long[]> countersByName = new TreeMap<>();

	/** Start of the current measuring period (nanoseconds). */
	private long periodStartNanos = System.nanoTime();

	/** Records an operation on the given number of keys that took the given time. */
	public synchronized void record(String operationName, int keyCount, long durationNanos) {
		// A new entry is always incremented at once, so every stored entry has a count of at least
		// 1.
		long[] counters = countersByName.computeIfAbsent(operationName, name -> new long[3]);
		counters[0]++;
		counters[1] += keyCount;
		counters[2] += durationNanos;
	}

	/** Returns the rates of all operations since the last reset, and starts a new period. */
	public synchronized List<OperationRates> getRatesAndReset() {
		// Floor of one nanosecond keeps the division finite when a reset follows at once; e.g. 10
		// operations over 2 s give 5 per second.
		double seconds = Math.max(1e-9, (System.nanoTime() - periodStartNanos) / 1e9);
		List<OperationRates> result = new ArrayList<>();
		for (Map.Entry<String, long[]> entry : countersByName.entrySet()) {
			long[] counters = entry.getValue();
			double averageSeconds = 0;
			if (counters[0] > 0) {
				// Mean duration, e.g. 10 operations taking 50,000,000 ns in total give 0.005 s
				// each.
				averageSeconds = counters[2] / 1e9 / counters[0];
			}
			result.add(new OperationRates(entry.getKey(), counters[0] / seconds, counters[1] / seconds, averageSeconds));
		}
		// Operations not recorded again in the next period are left out of its report.
		countersByName.clear();
		periodStartNanos = System.nanoTime();
		return result;
	}

	/** Rates of an operation. */
	public static class OperationRates {

		private final String name;

		private final double operationsPerSecond;

		private final double keysPerSecond;

		private final double averageOperationSeconds;

		/** Constructor. */
		public OperationRates(String name, double operationsPerSecond, double keysPerSecond,
				double averageOperationSeconds) {
			this.name = name;
			this.operationsPerSecond = operationsPerSecond;
			this.keysPerSecond = keysPerSecond;
			this.averageOperationSeconds = averageOperationSeconds;
		}

		/** Returns the name of the operation. */
		public String getName() {
			return name;
		}

		/** Returns the operations per second. */
		public double getOperationsPerSecond() {
			return operationsPerSecond;
		}

		/** Returns the keys processed per second. */
		public double getKeysPerSecond() {
			return keysPerSecond;
		}

		/** Returns the average time of an operation in seconds. */
		public double getAverageOperationSeconds() {
			return averageOperationSeconds;
		}
	}
}
