/*
 * XStream converter that writes cppcheck severities as lower-case constant names and reads them
 * back ignoring case. Unrecognised severity text becomes UNKNOWN instead of causing an error.
 */
package com.melnevo.index.upload.cppcheck;

import com.melnevo.index.upload.cppcheck.data.ECppcheckSeverity;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Converts cppcheck severities from and to their lower-case XML representation. */
public class CppcheckSeverityConverter implements SingleValueConverter {
	@Override
	public boolean canConvert(Class clazz) {
		return clazz == ECppcheckSeverity.class;
	}

	@Override
	public String toString(Object severityObject) {
		CCSMAssert.isInstanceOf(severityObject, ECppcheckSeverity.class);
		ECppcheckSeverity severity = (ECppcheckSeverity) severityObject;
		return severity.name().toLowerCase();
	}

	@Override
	public Object fromString(String valueText) {
		ECppcheckSeverity result = EnumUtils.valueOfIgnoreCase(ECppcheckSeverity.class,
				valueText);
		// For example, "Portability" yields PORTABILITY, while "foo" yields UNKNOWN.
		if (result != null) {
			return result;
		}
		return ECppcheckSeverity.UNKNOWN;
	}
}
