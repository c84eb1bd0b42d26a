package org.solmerio.lib.commons.xml;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class of SAX handlers that never access external entities (such as DTDs referenced by a report), so
 * that parsing works offline and cannot be used to read other files.
 */
public abstract class OfflineSaxHandlerBase extends DefaultHandler {

	/** Resolves every external entity to empty content. */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// An empty source rather than null, since returning null lets the parser fetch the entity
		// itself.
		return new InputSource(new StringReader(""));
	}
}
