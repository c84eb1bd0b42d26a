package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Checks the naming conventions of C/C++ code: qualified names ("Type::method") are checked without their
 * qualification, and destructors ("~Type") are not checked.
 */
public class CppNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Separator of the parts of qualified names. */
	private static final String QUALIFICATION_SEPARATOR = "::";

	/** Constructor. */
	public CppNamingConventionAnalyzer() {
		super(ELanguage.CPP);
	}

	@Override
	protected boolean isConstructorOrDestructor(ShallowEntity method) {
		// The destructor check runs on the unqualified name, so "Type::~Type" is found too. A null
		// name becomes "null".
		return super.isConstructorOrDestructor(method) || normalizeName(String.valueOf(method.getName())).startsWith("~");
	}

	@Override
	protected String normalizeName(String name) {
		// Only the part after the last separator is kept: "a::B::c" gives "c", and a name ending
		// in "::" gives "".
		int index = name.lastIndexOf(QUALIFICATION_SEPARATOR);
		if (index >= 0) {
			return name.substring(index + QUALIFICATION_SEPARATOR.length());
		}
		return name;
	}
}
