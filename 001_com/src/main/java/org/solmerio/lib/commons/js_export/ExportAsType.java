package org.solmerio.lib.commons.js_export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the TypeScript type under which a field is exported (see {@link ExportToTypeScript}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExportAsType {

	/** The TypeScript type of the field, e.g. "Array&lt;ReportSlideBase&gt;". */
	String value();
}
