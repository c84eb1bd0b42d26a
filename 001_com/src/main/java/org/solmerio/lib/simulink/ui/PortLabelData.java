package org.solmerio.lib.simulink.ui;

/**
 * The label a port shows in the diagram.
 */
public class PortLabelData {

	/** The text of the label. */
	private final String text;

	/** Constructor. */
	public PortLabelData(String text) {
		this.text = text;
	}

	/** Returns the text of the label (empty if the port shows none). */
	public String getText() {
		return text;
	}
}
