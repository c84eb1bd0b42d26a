package org.solmerio.lib.commons.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * Computes the difference between two lists as a minimal sequence of deletions and insertions (Myers'
 * algorithm).
 */
public final class Diff {

	private Diff() {
		// static helpers only
	}

	/**
	 * The difference of two lists: a sequence of deleted and inserted elements, ordered by their positions in
	 * the lists. A deletion of the element at index k of the first list has the position -(k+1), an insertion
	 * of the element at index k of the second list has the position k+1.
	 */
	public static final class Delta<T> {

		/** The encoded positions (see class comment). */
		private final List<Integer> positions = new ArrayList<>();

		/** The deleted or inserted elements. */
		private final List<T> elements = new ArrayList<>();

		/** Adds the deletion of the element at the index of the first list. */
		private void addDeletion(int index, T element) {
			// Shifting by one keeps index 0 distinguishable: a deletion at index 0 is encoded as
			// -1 and an insertion at index 0 as +1.
			positions.add(-(index + 1));
			elements.add(element);
		}

		/** Adds the insertion of the element at the index of the second list. */
		private void addInsertion(int index, T element) {
			positions.add(index + 1);
			elements.add(element);
		}

		/** Returns the number of deletions and insertions. */
		public int getSize() {
			return positions.size();
		}

		/** Returns the encoded position of the i-th change (negative for deletions, see class comment). */
		public int getPosition(int i) {
			return positions.get(i);
		}

		/** Returns the element of the i-th change. */
		public T getT(int i) {
			return elements.get(i);
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < getSize(); i++) {
				// Math.abs of the encoded position gives the 1-based index, so "- 1 x" is the
				// deletion of index 0.
				result.append(positions.get(i) < 0 ? "- " : "+ ").append(Math.abs(positions.get(i))).append(' ')
						.append(elements.get(i)).append('\n');
			}
			return result.toString();
		}
	}

	/** Computes the difference, comparing elements with equals. */
	public static <T> Delta<T> computeDelta(List<T> first, List<T> second) {
		return computeDelta(first, second, Objects::equals, Integer.MAX_VALUE);
	}

	/**
	 * Computes the difference, comparing elements with equals. If more than the given number of changes are
	 * needed, the computation stops and the delta deletes all elements of the first list and inserts all of
	 * the second, so that its size exceeds the limit.
	 */
	public static <T> Delta<T> computeDelta(List<T> first, List<T> second, int maxDeltaSize) {
		return computeDelta(first, second, Objects::equals, maxDeltaSize);
	}

	/** Computes the difference, comparing elements with the given equality. */
	public static <T> Delta<T> computeDelta(List<T> first, List<T> second, BiPredicate<? super T, ? super T> equality) {
		return computeDelta(first, second, equality, Integer.MAX_VALUE);
	}

	/** Computes the difference with the given equality and limit (see {@link #computeDelta(List, List, int)}). */
	private static <T> Delta<T> computeDelta(List<T> first, List<T> second, BiPredicate<? super T, ? super T> equality,
			int maxDeltaSize) {
		// Equal leading and trailing elements are cut off first so the quadratic search only runs
		// on the differing middle. Backtrack shifts the indices of a and b back by prefix.
		int prefix = 0;
		while (prefix < first.size() && prefix < second.size() && equality.test(first.get(prefix), second.get(prefix))) {
			prefix++;
		}
		int suffix = 0;
		// The bounds subtract prefix so prefix and suffix never overlap: for [x] and [x, x] the
		// prefix is 1 and the suffix stays 0.
		while (suffix < first.size() - prefix && suffix < second.size() - prefix
				&& equality.test(first.get(first.size() - 1 - suffix), second.get(second.size() - 1 - suffix))) {
			suffix++;
		}
		List<T> a = first.subList(prefix, first.size() - suffix);
		List<T> b = second.subList(prefix, second.size() - suffix);

		List<int[]> trace = computeTrace(a, b, equality, maxDeltaSize);
		Delta<T> delta = new Delta<>();
		// Past the limit the delta replaces the whole lists, not just the middle. Its size,
		// first.size() + second.size(), is at least n + m and so above the limit.
		if (trace == null) {
			for (int i = 0; i < first.size(); i++) {
				delta.addDeletion(i, first.get(i));
			}
			for (int i = 0; i < second.size(); i++) {
				delta.addInsertion(i, second.get(i));
			}
			return delta;
		}
		backtrack(a, b, trace, prefix, delta);
		return delta;
	}

	/**
	 * Runs the forward pass of Myers' algorithm and returns, for each number of changes d, the
	 * furthest-reaching x per diagonal before step d (as slice of the diagonals -d-1 to d+1), or null if more
	 * than the maximum number of changes are needed.
	 */
	private static <T> List<int[]> computeTrace(List<T> a, List<T> b, BiPredicate<? super T, ? super T> equality,
			int maxDeltaSize) {
		int n = a.size();
		int m = b.size();
		// At most n + m changes are needed. Diagonal k is stored at offset + k, so k - 1 and k + 1
		// for k in [-max, max] stay within the 2 * max + 3 entries.
		int max = n + m;
		int offset = max + 1;
		int[] v = new int[2 * max + 3];
		List<int[]> trace = new ArrayList<>();
		for (int d = 0; d <= max; d++) {
			if (d > maxDeltaSize) {
				return null;
			}
			// Saves v before step d for the diagonals -d-1 to d+1 that step d reads, so that
			// backtrack can redo the choices. For d = 0 the slice holds three zeros.
			int[] slice = new int[2 * d + 3];
			System.arraycopy(v, offset - d - 1, slice, 0, slice.length);
			trace.add(slice);
			for (int k = -d; k <= d; k += 2) {
				int x;
				// On the lower edge, or when diagonal k+1 reaches further, the path comes down
				// from k+1 (an insertion, x unchanged). Otherwise it comes right from k-1 (a
				// deletion, x plus one).
				if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) {
					x = v[offset + k + 1];
				} else {
					x = v[offset + k - 1] + 1;
				}
				int y = x - k;
				while (x < n && y < m && equality.test(a.get(x), b.get(y))) {
					x++;
					y++;
				}
				v[offset + k] = x;
				// The trace now holds d + 1 slices, so its last index equals the number of
				// changes.
				if (x >= n && y >= m) {
					return trace;
				}
			}
		}
		return trace;
	}

	/** Returns the x of the diagonal k stored in the trace slice of step d. */
	private static int getX(int[] slice, int d, int k) {
		// Diagonal -d-1 is stored at index 0; for d = 2, diagonal 1 is at index 4.
		return slice[k + d + 1];
	}

	/** Walks the trace backwards and adds the changes to the delta in list order. */
	private static <T> void backtrack(List<T> a, List<T> b, List<int[]> trace, int indexOffset, Delta<T> delta) {
		int x = a.size();
		int y = b.size();
		List<int[]> changes = new ArrayList<>();
		// Each step undoes one run of equal elements and one change. The walk stops early once the
		// origin is reached.
		for (int d = trace.size() - 1; d >= 0 && (x > 0 || y > 0); d--) {
			int[] slice = trace.get(d);
			int k = x - y;
			int previousK;
			// Applies the same test as the forward pass to the same saved values, so the choice
			// made there is reproduced.
			if (k == -d || (k != d && getX(slice, d, k - 1) < getX(slice, d, k + 1))) {
				previousK = k + 1;
			} else {
				previousK = k - 1;
			}
			int previousX = getX(slice, d, previousK);
			int previousY = previousX - previousK;
			while (x > previousX && y > previousY) {
				x--;
				y--;
			}
			// At d = 0 the predecessor is the virtual start (0, -1) on diagonal 1, so that move is
			// not a change.
			if (d > 0) {
				// An unchanged x means a vertical move, the insertion of b[previousY]; otherwise
				// it is the deletion of a[previousX].
				if (x == previousX) {
					changes.add(new int[] { 1, previousY });
				} else {
					changes.add(new int[] { -1, previousX });
				}
			}
			x = previousX;
			y = previousY;
		}
		// Changes were collected from the end backwards; reversing them gives list order.
		for (int i = changes.size() - 1; i >= 0; i--) {
			int[] change = changes.get(i);
			if (change[0] < 0) {
				delta.addDeletion(indexOffset + change[1], a.get(change[1]));
			} else {
				delta.addInsertion(indexOffset + change[1], b.get(change[1]));
			}
		}
	}
}
