package org.solmerio.lib.commons.algo;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes a maximum weight matching in a complete bipartite graph (Hungarian algorithm, O(n^2 m) for n
 * left and m right nodes with n &lt;= m).
 */
public class MaxWeightMatching<S, T> {

	/** Provides the weight of connecting a left and a right node. */
	public interface IWeightProvider<S, T> {

		/** Returns the weight of connecting the nodes; only pairs with positive weight are matched. */
		double getConnectionWeight(S left, T right);
	}

	/**
	 * Computes a matching of the left and right nodes with maximal total weight, adds the matched pairs with
	 * positive weight to the result and returns their total weight.
	 */
	public double calculateMatching(List<S> leftNodes, List<T> rightNodes, IWeightProvider<S, T> weightProvider,
			PairList<S, T> result) {
		if (leftNodes.isEmpty() || rightNodes.isEmpty()) {
			return 0;
		}
		// The solver needs rows <= columns, so with more left than right nodes the matrix is
		// transposed and its rows stand for right nodes.
		boolean transposed = leftNodes.size() > rightNodes.size();
		int rows = Math.min(leftNodes.size(), rightNodes.size());
		int columns = Math.max(leftNodes.size(), rightNodes.size());
		double[][] weights = new double[rows][columns];
		for (int i = 0; i < leftNodes.size(); i++) {
			for (int j = 0; j < rightNodes.size(); j++) {
				// Negative weights are clamped to 0 so they never add to the total. Such pairs can
				// still be assigned but are dropped below.
				double weight = Math.max(0, weightProvider.getConnectionWeight(leftNodes.get(i), rightNodes.get(j)));
				if (transposed) {
					weights[j][i] = weight;
				} else {
					weights[i][j] = weight;
				}
			}
		}

		int[] assignment = solveMaxAssignment(weights, rows, columns);
		double total = 0;
		for (int row = 0; row < rows; row++) {
			int column = assignment[row];
			double weight = weights[row][column];
			// Every row gets a column, possibly one with zero weight; only positive pairs are
			// reported and counted.
			if (weight <= 0) {
				continue;
			}
			total += weight;
			if (transposed) {
				result.add(leftNodes.get(column), rightNodes.get(row));
			} else {
				result.add(leftNodes.get(row), rightNodes.get(column));
			}
		}
		return total;
	}

	/**
	 * Assigns each row a distinct column maximizing the total weight (rows &lt;= columns), using the Hungarian
	 * algorithm with potentials on the negated weights. Returns the column of each row.
	 */
	private static int[] solveMaxAssignment(double[][] weights, int rows, int columns) {
		// All arrays are 1-based; column 0 is a sentinel that holds the row currently being added.
		double[] rowPotential = new double[rows + 1];
		double[] columnPotential = new double[columns + 1];
		int[] rowOfColumn = new int[columns + 1];
		int[] way = new int[columns + 1];
		for (int row = 1; row <= rows; row++) {
			// The search from column 0 ends at a column that no row owns yet (rowOfColumn is 0).
			rowOfColumn[0] = row;
			int currentColumn = 0;
			double[] minSlack = new double[columns + 1];
			Arrays.fill(minSlack, Double.POSITIVE_INFINITY);
			boolean[] used = new boolean[columns + 1];
			do {
				used[currentColumn] = true;
				int currentRow = rowOfColumn[currentColumn];
				double delta = Double.POSITIVE_INFINITY;
				int nextColumn = 0;
				for (int column = 1; column <= columns; column++) {
					if (used[column]) {
						continue;
					}
					// Negating the weight turns maximal weight into minimal cost; the potentials
					// make this the reduced cost.
					double cost = -weights[currentRow - 1][column - 1] - rowPotential[currentRow]
							- columnPotential[column];
					if (cost < minSlack[column]) {
						minSlack[column] = cost;
						way[column] = currentColumn;
					}
					if (minSlack[column] < delta) {
						delta = minSlack[column];
						nextColumn = column;
					}
				}
				// Shifting the potentials by the smallest slack makes nextColumn tight while the
				// edges already visited stay tight.
				for (int column = 0; column <= columns; column++) {
					if (used[column]) {
						rowPotential[rowOfColumn[column]] += delta;
						columnPotential[column] -= delta;
					} else {
						minSlack[column] -= delta;
					}
				}
				currentColumn = nextColumn;
			} while (rowOfColumn[currentColumn] != 0);
			// Augments along the stored way back to column 0, moving each row on the path to its
			// next column.
			do {
				int previousColumn = way[currentColumn];
				rowOfColumn[currentColumn] = rowOfColumn[previousColumn];
				currentColumn = previousColumn;
			} while (currentColumn != 0);
		}
		int[] assignment = new int[rows];
		// With rows < columns some columns stay unowned (0) and are skipped.
		for (int column = 1; column <= columns; column++) {
			if (rowOfColumn[column] != 0) {
				assignment[rowOfColumn[column] - 1] = column - 1;
			}
		}
		return assignment;
	}
}
