package org.solmerio.lib.simulink.ui;

/**
 * Helpers for showing Stateflow nodes in the UI.
 */
public final class StateflowNodeUiData {

	private StateflowNodeUiData() {
		// static helpers only
	}

	/**
	 * Returns the id of a node as shown in the UI: node ids may be qualified by their chart (e.g. "12:3" or
	 * "12#3"); the UI uses only the last part.
	 */
	public static String extractId(String nodeId) {
		String result = nodeId;
		int index = Math.max(result.lastIndexOf(':'), result.lastIndexOf('#'));
		if (index >= 0) {
			result = result.substring(index + 1);
		}
		return result;
	}
}
