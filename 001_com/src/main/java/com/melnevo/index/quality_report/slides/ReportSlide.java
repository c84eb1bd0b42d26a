package com.melnevo.index.quality_report.slides;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Meta information on quality report slides.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReportSlide {

	/**
	 * the user visible name for this Slide
	 */
	String userVisibleName();

	/**
	 * the preview image name for this slide
	 */
	String previewImageFileName();
}
