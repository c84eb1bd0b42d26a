package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** XML mapping for the <code>cppcheck</code> element of cppcheck result files: the tool that wrote them. */
@XStreamAlias("cppcheck")
public class CppcheckInfo {

	/** The version of cppcheck. */
	@XStreamAsAttribute
	private String version;

	/** Returns the version of cppcheck. */
	public String getVersion() {
		// Null when the cppcheck element has no version attribute, as XStream leaves such fields
		// unset.
		return version;
	}
}
