package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis;
import com.melnevo.index.dataflow.nullpointer.NullPointerAnalysis;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Enumerations to easily configure different dataflow analyses */
public enum EDataflowAnalysis {

	/** Dead store analysis. */
	DEAD_STORE(DeadStoreAnalysis.class),

	/** Null pointer analysis. */
	NULL_POINTER(NullPointerAnalysis.class),

	/** Taint graph generation analysis. */
	TAINT_GRAPH_GENERATOR(MethodTaintGraphGenerationAnalysis.class);

	/** The associated analysis class. */
	private final Class<? extends IDataflowAnalysis> analysisClass;

	/** Constructor */
	private EDataflowAnalysis(Class<? extends IDataflowAnalysis> analysisClass) {
		this.analysisClass = analysisClass;
	}

	/**
	 * Creates a new analysis of the configured class.
	 */
	public IDataflowAnalysis createAnalysis() {
		try {
			// This needs an accessible no-argument constructor on each analysis class, and every
			// call yields a fresh instance.
			return this.analysisClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			// The null return is only reached if the assertion does not throw, so callers can
			// still receive null.
			CCSMAssert.fail("Could not instantiate class " + this.analysisClass.getName() + ": " + e.getMessage());
			return null;
		}
	}
}
