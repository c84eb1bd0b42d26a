package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The probe-based coverage of one file (e.g. for MC/DC), a list of coverage probes. */
public class ProbeCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether the coverage is only accurate on the level of methods. */
	@JsonProperty("methodAccurate")
	private final boolean methodAccurate;

	/** The probes. */
	@JsonProperty("probes")
	private final List<CoverageProbeBase> probes = new ArrayList<>();

	/** The time the coverage was recorded or -1 if unknown. */
	@JsonProperty("timestamp")
	private long timestamp = -1;

	/** Constructor for an info without probes. */
	public ProbeCoverageInfo(boolean methodAccurate) {
		this(methodAccurate, Collections.emptyList());
	}

	/** Constructor. */
	@JsonCreator
	public ProbeCoverageInfo(@JsonProperty("methodAccurate") boolean methodAccurate,
			@JsonProperty("probes") List<CoverageProbeBase> probes) {
		this.methodAccurate = methodAccurate;
		// A missing "probes" property reaches the constructor as null and gives an empty list.
		if (probes != null) {
			// The probes are copied into this info's own list, so later changes to the caller's
			// list do not affect it.
			this.probes.addAll(probes);
		}
	}

	/** Adds a probe. */
	public void addProbe(CoverageProbeBase probe) {
		probes.add(probe);
	}

	/** Returns the probes (the list may be changed, e.g. when probes are adjusted). */
	public List<CoverageProbeBase> getProbes() {
		// This is the live list; TestCoverageUtils removes probes through its iterator and changes
		// their lines in place.
		return probes;
	}

	/** Returns the number of coverable items of all probes. */
	public int getCoverableCount() {
		int count = 0;
		for (CoverageProbeBase probe : probes) {
			// With no probes, both this count and getCoveredCount are 0.
			count += probe.getCoverableCount();
		}
		return count;
	}

	/** Returns the number of covered items of all probes. */
	public int getCoveredCount() {
		int count = 0;
		for (CoverageProbeBase probe : probes) {
			count += probe.getCoveredCount();
		}
		return count;
	}

	/** @see #methodAccurate */
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #timestamp */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
