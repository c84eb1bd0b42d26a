package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

/** XML mapping for the <code>results</code> element of cppcheck result files. */
@XStreamAlias("results")
public class CppcheckResults {

	/**
	 * Read from the version attribute of the results element.
	 */
	@XStreamAlias("version")
	@XStreamAsAttribute
	private String resultFormatVersion;

	/**
	 * Maps the nested cppcheck element that describes the tool which produced the file.
	 */
	@XStreamAlias("cppcheck")
	private CppcheckInfo toolInformation;

	/**
	 * Unannotated, so it maps to a child element named errors that holds the error elements; it
	 * may be null if that element is absent.
	 */
	private List<CppcheckError> errors;

	/** Returns the result format version. */
	public String getResultFormatVersion() {
		return resultFormatVersion;
	}

	/** Sets the result format version. */
	public void setResultFormatVersion(String resultFormatVersion) {
		this.resultFormatVersion = resultFormatVersion;
	}

	/** Returns a list of all findings in this Cppcheck result. */
	public List<CppcheckError> getErrors() {
		return errors;
	}

	/** Sets the Cppcheck findings. */
	public void setErrors(List<CppcheckError> errors) {
		this.errors = errors;
	}

	/** Returns information about the creator of this result. */
	public CppcheckInfo getToolInformation() {
		return toolInformation;
	}

	/** Sets the creator information. */
	public void setToolInformation(CppcheckInfo toolInformation) {
		this.toolInformation = toolInformation;
	}
}
