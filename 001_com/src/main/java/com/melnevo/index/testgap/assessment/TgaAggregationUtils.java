package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Utility methods to aggregate the {@link AssessedTgaData}
 */
public class TgaAggregationUtils {

	public static CounterSet<ETestGapState> countStates(AssessedTgaData assessedTestGapData) {
		return countStates(assessedTestGapData.getMethods());
	}

	public static CounterSet<ETestGapState> countStates(List<AssessedTgaData.AssessedMethodData> methods) {
		return new CounterSet<>(CollectionUtils.map(methods, AssessedTgaData.AssessedMethodData::getTestGapState));
	}

	public static int countTestGaps(List<AssessedTgaData.AssessedMethodData> assessedTestGapData) {
		CounterSet<ETestGapState> stateCounter = countStates(assessedTestGapData);
		return countTestGaps(stateCounter);
	}

	/**
	 * Test gaps are the added and changed methods that count as untested; tested churn and
	 * unchanged methods are excluded.
	 */
	public static int countTestGaps(CounterSet<ETestGapState> stateCounter) {
		return stateCounter.getValue(ETestGapState.UNTESTED_ADDITION) + stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
	}

	public static double calculateUntestedAddedMethodsRatio(CounterSet<ETestGapState> stateCounter) {
		return calculateRatio(ETestGapState.UNTESTED_ADDITION, stateCounter);
	}

	public static double calculateUntestedChangedMethodsRatio(CounterSet<ETestGapState> stateCounter) {
		return calculateRatio(ETestGapState.UNTESTED_CHANGE, stateCounter);
	}

	/**
	 * Share of one untested state among all test gaps, e.g. 3 untested additions and 1 untested
	 * change give 0.75; 0 when there are no gaps.
	 */
	private static double calculateRatio(ETestGapState untestedState, CounterSet<ETestGapState> stateCounter) {
		double divisor = countTestGaps(stateCounter);
		if (divisor == 0) {
			return 0;
		}
		return stateCounter.getValue(untestedState) / divisor;
	}

	public static double calculateRatio(boolean executionOnly, AssessedTgaData data) {
		return calculateRatio(executionOnly, countStates(data));
	}

	/**
	 * @param executionOnly
	 * 	if {@code true}, no churn is taken into account, i.e. a method is considered TESTED if it was
	 * 	executed at any point before and UNTESTED if it was never executed
	 * @return if {@code executionOnly}, the ratio of executed methods to all methods; otherwise the ratio of test gaps
	 * to all added or changed methods. If there are no such methods, 0 is returned.
	 */
	public static double calculateRatio(boolean executionOnly, CounterSet<ETestGapState> stateCounter) {
		double ratioDividend;
		double ratioDivisor;
		if (executionOnly) {
			ratioDividend = stateCounter.getValue(ETestGapState.EXECUTED);
			// The total counts every method, including unchanged ones.
			ratioDivisor = stateCounter.getTotal();
		} else {
			// ignore unchanged methods for ratio
			ratioDividend = TgaAggregationUtils.countTestGaps(stateCounter);
			// For example, 2 untested additions, 1 untested change and 7 tested churn methods give
			// 3 / 10 = 0.3.
			ratioDivisor = ratioDividend + stateCounter.getValue(ETestGapState.TESTED_CHURN);
		}
		// Guards against division by zero when there are no methods or no churn.
		if (ratioDivisor == 0) {
			return 0;
		}
		return ratioDividend / ratioDivisor;
	}

}
