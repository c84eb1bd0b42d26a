package org.solmerio.engine.index.run;

import java.util.UUID;

/** Gives the process of this node an ID that is unique within the instance. */
public class ProcessIdManager {

	/** The ID of this process. */
	private static final String PROCESS_ID = ProcessHandle.current().pid() + "-" + UUID.randomUUID();

	/** Returns the ID of this process. */
	public static String getProcessId() {
		// The PID alone can repeat on other nodes or after restarts; the random UUID keeps the ID
		// distinct. It is fixed once per JVM.
		return PROCESS_ID;
	}
}
