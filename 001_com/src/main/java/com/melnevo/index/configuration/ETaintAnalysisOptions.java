package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;

import java.util.Collection;
import java.util.EnumSet;
import java.util.stream.Collectors;

/**
 * Options for the taint analysis. Some options influence the
 * {@link MethodTaintGraphGenerationAnalysisRunner}, others influence the {@link TaintAnalysisRunner}, and some even
 * both.
 */
public enum ETaintAnalysisOptions {
    /**
     * The first flag marks options that affect per-method graph generation, the second options
     * that affect global flow generation.
     */
    SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS(true, false),

    /**
     * Stores a partial per-method graph if a problem occurs during local graph construction.
     */
    STORE_PARTIAL_GRAPH_ON_ABORT(true, false),

    /**
     * Assume that unknown methods clear all taints.
     */
    ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS(false, true),

    /** Ignore all calls to the SAP library. */
    IGNORE_CALLS_TO_SAP_LIBRARY(true, false);

    private final boolean influencesLocalGraphGeneration;
    private final boolean influencesGlobalFlowGeneration;

    private ETaintAnalysisOptions(boolean influencesLocalGraphGeneration, boolean influencesGlobalFlowGeneration) {
        this.influencesLocalGraphGeneration = influencesLocalGraphGeneration;
        this.influencesGlobalFlowGeneration = influencesGlobalFlowGeneration;
    }

    /**
     * Given a class of the {@link TaintAnalysisRunner} and a collection of {@link ETaintAnalysisOptions} to be enabled
     * in that class, this function filters and returns only the enabled options supported for {@code analysisClass}.
     */
    public static EnumSet<ETaintAnalysisOptions> filterOptionsFor(Class<?> analysisClass,
            Collection<ETaintAnalysisOptions> enabledOptions) {
        EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);
        // Classes other than the two runners get an empty set, and an option set for one runner is
        // dropped for the other unless both flags are true.
        if (analysisClass.equals(MethodTaintGraphGenerationAnalysisRunner.class)) {
            // Example: enabling ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS and
            // STORE_PARTIAL_GRAPH_ON_ABORT passes only the latter to the graph generation runner.
            options.addAll(enabledOptions.stream().filter(enumValue -> enumValue.influencesLocalGraphGeneration)
                    .collect(Collectors.toSet()));
        } else if (analysisClass.equals(TaintAnalysisRunner.class)) {
            options.addAll(enabledOptions.stream().filter(enumValue -> enumValue.influencesGlobalFlowGeneration)
                    .collect(Collectors.toSet()));
        }

        return options;
    }
}
