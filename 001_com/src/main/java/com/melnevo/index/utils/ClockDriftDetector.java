package com.melnevo.index.utils;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * This class detects an eventual clock drift between the various components of Melnevo (e.g. worker nodes and the primary)
 * and reports an error if the clock drift is larger than a fixed threshold.
 */
public class ClockDriftDetector {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The channel used by the clock drift detection. */
	private static final String CHANNEL = "clock-drift";

	/**
	 * The drift in ms which should trigger an error.
	 */
	private static final long THRESHOLD_MILLIS = 2000;

	/**
	 * Setup the clock drift detection.
	 */
	public static void setup(IMessageBroker messageBroker) {
		// Every process both listens and broadcasts on the same channel, so each one also receives
		// its own messages; the handler filters those out by process id.
		messageBroker.registerListener(CHANNEL, ClockDriftDetector::handleClockDriftMessage);

		// A daemon timer thread, so the periodic broadcast never keeps the JVM alive on shutdown.
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Message format is "processId:millis"; the handler splits on the first colon
				// only, so the id must not contain a colon.
				messageBroker.sendMessage(CHANNEL, ProcessIdManager.getProcessId() + ":" + System.currentTimeMillis());
			}
		};
		// First broadcast goes out immediately, then every 10 minutes.
		timer.schedule(task, 0, DateUtils.minutesToMilliseconds(10));
	}

	/** Handles a clock drift message. */
	private static void handleClockDriftMessage(String message) {
		// Limit 2 keeps any further colons in the timestamp part. A message without a colon yields
		// one element, and index 1 then throws ArrayIndexOutOfBoundsException, which the catch
		// below does not handle.
		String[] receivedMessageElements = message.split(":", 2);

		String myProcessId = ProcessIdManager.getProcessId();
		String remoteProcessId = receivedMessageElements[0];

		if (Objects.equals(myProcessId, remoteProcessId)) {
			return;
		}

		try {
			long remoteTime = Long.parseLong(receivedMessageElements[1]);
			// Network latency counts as drift too; with a 2000 ms threshold, a remote stamp 2500
			// ms behind local time is reported.
			if (Math.abs(System.currentTimeMillis() - remoteTime) > THRESHOLD_MILLIS) {
				LOGGER.error("Detected clock drift in the system between me (" + myProcessId + ") and "
						+ remoteProcessId + " of " + Math.abs(System.currentTimeMillis() - remoteTime) + "ms");
			}
		} catch (NumberFormatException e) {
			LOGGER.warn("Malformed clock drift message received: " + message);
		}
	}
}
