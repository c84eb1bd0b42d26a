package com.melnevo.index.sap;

import java.io.Serializable;
import java.time.Instant;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Describes the state of an ongoing or past full download of a SAP system */
public class SapSystemUpdate implements Serializable {

	/** Whether the update was initiated, is still running, has completed or was canceled */
	public enum State {
		/** The update has been initiated but not started yet. */
		INITIATED,
		/** The update is running at the moment. */
		UPDATING,
		/** The update has been completed successfully. */
		DONE,
		/** The update has been canceled. */
		CANCELED;
	}

	/** Serial version UID */
	@java.io.Serial
	private static final long serialVersionUID = 1L;

	/** The state of the update */
	private final State state;

	/**
	 * The commit time until which the content of the SAP system has been downloaded.
	 */
	private final Instant commitTime;

	/** Creates an update in state INITIATED */
	public static SapSystemUpdate createInitited() {
		// INITIATED carries no commit time, so getCommitTime returns empty until an UPDATING state
		// is stored.
		return new SapSystemUpdate(State.INITIATED, null);
	}

	/** Creates an update in state UPDATING */
	public static SapSystemUpdate createUpdating(Instant commitTime) {
		// UPDATING must always carry a commit time, because createDone later reads it from this
		// state and asserts that it is present.
		CCSMAssert.isNotNull(commitTime, "Commit time must be set.");
		return new SapSystemUpdate(State.UPDATING, commitTime);
	}

	/** Creates an update in state DONE */
	public static SapSystemUpdate createDone(SapSystemUpdate updatingUpdate) {
		// The commit time is copied from the previous state, so DONE keeps the point up to which
		// the download had progressed. Passing an INITIATED or CANCELED update fails the
		// assertion, because those states have no commit time.
		Optional<Instant> commitTime = updatingUpdate.getCommitTime();
		CCSMAssert.isTrue(commitTime.isPresent(), "Commit time must be present in state DONE.");
		return new SapSystemUpdate(State.DONE, commitTime.get());
	}

	/** Creates an update in state CANCELED */
	public static SapSystemUpdate createCanceled() {
		// Canceling drops any commit time that was recorded earlier, because the new state
		// replaces the old one under the same key.
		return new SapSystemUpdate(State.CANCELED, null);
	}

	/** Returns the state of this update */
	public State getState() {
		return this.state;
	}

	/** Returns the commit time of the update. The commit time is empty in states <code>INITIATED</code> and <code>CANCELED</code>. */
	public Optional<Instant> getCommitTime() {
		return Optional.ofNullable(this.commitTime);
	}

	/** Constructor */
	private SapSystemUpdate(State state, Instant commitTime) {
		this.state = state;
		this.commitTime = commitTime;
	}

}
