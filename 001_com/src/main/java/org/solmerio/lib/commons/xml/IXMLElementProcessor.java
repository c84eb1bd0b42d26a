package org.solmerio.lib.commons.xml;

/**
 * Processes the elements of one kind while an XML document is visited.
 *
 * @param <E>
 *            the enum of element names
 * @param <X>
 *            the exception processing may throw
 */
public interface IXMLElementProcessor<E extends Enum<E>, X extends Exception> {

	/** Returns the kind of element this processor handles. */
	E getTargetElement();

	/** Processes the current element. */
	void process() throws X;
}
