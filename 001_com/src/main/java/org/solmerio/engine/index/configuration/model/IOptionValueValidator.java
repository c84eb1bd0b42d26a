package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Checks the string value of an option before it is taken over; see {@link ConfigExposed#validator()}. */
public interface IOptionValueValidator {

	/** Throws if the value is not valid. */
	void validate(String value) throws ProjectConfigurationException;
}
