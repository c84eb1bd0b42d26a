/*
 * Defines the opening slide of a report, with a title, subtitles, a banner image and a logo. One
 * constructor prefills the title and builds the subtitles from a report profile, naming the
 * covered month range and the project. Later, resetRenderData clears both back to null. The
 * parameters reference no project, since the project name is written only into the subtitle text.
 * The result class hands the two image URLs to the frontend.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A slide for the main title. */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Title", previewImageFileName = "title-slide.png")
public class TitleSlide extends ReportSlideBase<TitleSlide.TitleSlideParameters, TitleSlide.TitleSlideResult> {

	private static final long serialVersionUID = 1L;

	/** Used by Jackson. */
	@JsonCreator
	public TitleSlide() {
	}

	/**
	 * Builds the subtitles once, at creation, so later changes to the profile or project name do
	 * not update them.
	 */
	public TitleSlide(String title, ReportProfile profile, String resolvedProjectName) {
		getSlideParameters().setTitle(title);
		getSlideParameters().setSubTitles(createDefaultSubtitles(profile, resolvedProjectName));
	}

	@Override
	protected TitleSlideParameters instantiateSlideParameters() {
		return new TitleSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TITLE;
	}

	/**
	 * Forms the month range from the baseline and end timestamps, formatted with the patterns MMM
	 * and yyyy and compared as strings. The start year is written only when the years differ, and
	 * the " to " part only when the month or year differs. A range inside one month gives "<month>
	 * <year>", one inside a single year gives "<start month>  to <end month> <year>", and one
	 * across years gives "<start month> <start year> to <end month> <end year>". A second line
	 * names the project.
	 */
	private static String createDefaultSubtitles(ReportProfile profile, String resolvedProjectName) {

		String startMonth = DateUtils.formatDate(profile.getBaselineWithType().getTimestamp(), "MMM");
		String endMonth = DateUtils.formatDate(profile.getEndWithType().getTimestamp(), "MMM");
		String startYear = DateUtils.formatDate(profile.getBaselineWithType().getTimestamp(), "yyyy");
		String endYear = DateUtils.formatDate(profile.getEndWithType().getTimestamp(), "yyyy");

		StringBuilder subTitleBuilder = new StringBuilder();
		subTitleBuilder.append(startMonth).append(" ");

		if (!startYear.equals(endYear)) {
			subTitleBuilder.append(startYear);
		}

		if (!startYear.equals(endYear) || !startMonth.equals(endMonth)) {
			subTitleBuilder.append(" to ");
			subTitleBuilder.append(endMonth).append(" ");
		}
		subTitleBuilder.append(endYear);
		subTitleBuilder.append("\nProject: ").append(resolvedProjectName);

		return subTitleBuilder.toString();
	}

	/**
	 * Removes default render data and reverts config parameters to default.
	 */
	@Override
	public void resetRenderData() {
		// Runs the base reset first, then nulls the title and subtitles, which are their field
		// defaults; the two image ids keep their current values.
		super.resetRenderData();
		getSlideParameters().setSubTitles(null);
		getSlideParameters().setTitle(null);
	}

	/** Parameters used by the slide. */
	@ExportToTypeScript
	public static class TitleSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		@SlideParameter(formattedName = "Presentation Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String title;

		@JsonProperty
		@SlideParameter(formattedName = "Subtitles", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String subTitles;

		/**
		 * Both image fields start with fixed paths rather than null, and this class gives neither
		 * of them a setter.
		 */
		@JsonProperty
		@SlideParameter(formattedName = "Banner Image", inputHint = "", type = ESlideOptionType.IMAGE_UPLOAD)
		private String headerImageId = "images/reports/report-cover-strip.jpg";

		@JsonProperty
		@SlideParameter(formattedName = "Company Logo", inputHint = "", type = ESlideOptionType.IMAGE_UPLOAD)
		private String companyLogoId = "images/reports/cqse-logo.png";

		@Override
		public List<String> getReferencedProjects() {
			return Collections.emptyList();
		}

		/**
		 * Title and subtitles have setters but no getters in this class; Jackson reads them
		 * through their JSON annotations.
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		public void setSubTitles(String subTitles) {
			this.subTitles = subTitles;
		}

		public String getHeaderImageId() {
			return headerImageId;
		}

		public String getCompanyLogoId() {
			return companyLogoId;
		}
	}

	/** Render data (server-frontend interface) used by the slide. */
	@ExportToTypeScript
	public static class TitleSlideResult extends SlideRenderDataBase {
		private static final long serialVersionUID = 1L;
		private static final String HEADER_IMAGE_URL_PROPERTY = "headerImageUrl";
		private static final String COMPANY_LOGO_URL_PROPERTY = "companyLogoUrl";

		/**
		 * These public final fields are set once by the creator and serialized under the keys
		 * above.
		 */
		@JsonProperty(HEADER_IMAGE_URL_PROPERTY)
		public final String headerImageUrl;

		@JsonProperty(COMPANY_LOGO_URL_PROPERTY)
		public final String companyLogoUrl;

		@JsonCreator
		public TitleSlideResult(@JsonProperty(HEADER_IMAGE_URL_PROPERTY) String headerImageUrl,
				@JsonProperty(COMPANY_LOGO_URL_PROPERTY) String companyLogoUrl) {
			this.headerImageUrl = headerImageUrl;
			this.companyLogoUrl = companyLogoUrl;
		}
	}

}
