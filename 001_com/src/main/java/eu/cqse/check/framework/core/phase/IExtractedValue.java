package eu.cqse.check.framework.core.phase;

import java.io.Serializable;

/**
 * A value extracted from an element by an {@link IGlobalExtractionPhase}: the element's uniform
 * path, a string value (which can be looked up in reverse) and additional information.
 */
public interface IExtractedValue<D extends Serializable> {

	/** Returns the uniform path of the element the value was extracted from. */
	String getUniformPath();

	/** Returns the value. */
	String getValue();

	/** Returns the additional information (may be null). */
	D getAdditionalInformation();
}
