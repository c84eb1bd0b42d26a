/*
 * Defines the custom slide, whose only parameter is a Markdown text the user edits freely; it maps
 * to EReportSlide.CUSTOM and extends ReportSlideBase without type arguments, so its parameter type
 * is the plain SlideParametersBase.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Slide which displays user generated markdown content.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Custom", previewImageFileName = "custom-slide.png")
public class CustomSlide extends ReportSlideBase {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public CustomSlide() {
	}

	@Override
	protected SlideParametersBase instantiateSlideParameters() {
		return new CustomSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.CUSTOM;
	}

	@ExportToTypeScript
	public static class CustomSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("markdownContent")
		@SlideParameter(formattedName = "Slide content", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String markdownContent =
				"## Custom Slide\n" +
						"* Bullet Point 1\n" +
						"* Another important thing\n" +
						"```java\n" +
						"System.out.println(\"Code Sample\");\n" +
						"```";

		/**
		 * No project is referenced because the slide holds only free text.
		 */
		@Override
		public List<String> getReferencedProjects() {
			return Collections.emptyList();
		}
	}
}
