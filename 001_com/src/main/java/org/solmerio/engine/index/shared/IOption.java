package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * An option (of the server or of a project) that users can edit. The option's values are its public fields,
 * described by {@link OptionFieldDescription} annotations; options are stored serialized.
 */
public interface IOption extends Serializable {

	/** Validates the option's values; returns an error message or <code>null</code> if they are valid. */
	String validate();
}
