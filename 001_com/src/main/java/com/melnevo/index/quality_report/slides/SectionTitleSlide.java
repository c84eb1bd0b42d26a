/*
 * Defines the section title slide, whose parameters are a headline, a font color and a font size,
 * and which references no project. The base class gets the parameters from
 * instantiateSlideParameters. resetRenderData writes into those same parameters, because the
 * slide's render data type is the plain SlideRenderDataBase.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Generates a Slide that displays a Section title
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Section Title", previewImageFileName = "section-title-slide.png")
public class SectionTitleSlide extends ReportSlideBase<SectionTitleSlide.SectionTitleSlideParameters, SlideRenderDataBase> {

	private static final long serialVersionUID = 1L;

	@Override
	protected SectionTitleSlideParameters instantiateSlideParameters() {
		return new SectionTitleSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.SECTION_TITLE;
	}

	@Override
	public void resetRenderData() {
		getSlideParameters().setTitle(null);
		getSlideParameters().setColor(null);
		getSlideParameters().setSize(50);
	}

	@ExportToTypeScript
	public static class SectionTitleSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("title")
		@SlideParameter(formattedName = "Headline", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String title;

		@JsonProperty("color")
		@SlideParameter(formattedName = "Font Color", inputHint = "", type = ESlideOptionType.COLOR)
		private String color;

		@JsonProperty("size")
		@SlideParameter(formattedName = "Font Size", inputHint = "", type = ESlideOptionType.SIZE)
		private int size;

		@Override
		public List<String> getReferencedProjects() {
			return Collections.emptyList();
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public void setSize(int size) {
			this.size = size;
		}
	}

}
