package com.melnevo.index.quality_report.slides;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The quality report slides API provide a way to assign slides specific parameters
 * to a user. Adding a {@link SlideParameter} will display a new note for user modification
 * in the final report. The actual use of the parameter in the report slide generation
 * is then up to the developer.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SlideParameter {

	/** name of the parameter that will be displayed in quality report UI*/
	String formattedName();

	/**
	 * A markdown-supported hint displayed to users, so they know what they should enter into
	 * the displayed form mask.
	 */
	String inputHint() default "";

	/**type of the parameter, i.e. defines how the user may enter the required parameter*/
	ESlideOptionType type();
}
