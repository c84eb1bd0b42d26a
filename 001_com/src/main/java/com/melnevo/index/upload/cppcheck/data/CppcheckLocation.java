package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** XML mapping for the <code>location</code> elements of cppcheck result files. */
@XStreamAlias("location")
public class CppcheckLocation {

	/** The file that the location lies in, as cppcheck names it. */
	@XStreamAsAttribute
	private String file;

	/** The 1-based line of the location. */
	@XStreamAsAttribute
	private int line;

	/** Returns the file of the location. */
	public String getFile() {
		return file;
	}

	/** Returns the line of the location. */
	public int getLine() {
		// Stays 0 when the location element has no line attribute, since an unset int field keeps
		// its default.
		return line;
	}
}
