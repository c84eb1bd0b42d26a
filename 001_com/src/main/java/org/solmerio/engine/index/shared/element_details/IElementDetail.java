package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;

/** Additional information stored with a token element, such as compiler settings or test-code markers. */
public interface IElementDetail extends Serializable {
	// marker interface
}
