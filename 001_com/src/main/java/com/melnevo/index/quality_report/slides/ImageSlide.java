/*
 * Defines the image slide, whose parameters name an uploaded image by ID together with a title and
 * comments, and whose result carries the title, comments and an image path for rendering; it maps
 * to EReportSlide.IMAGE. The parameters reference no project, so getReferencedProjects is always
 * empty. The result's property names are held in constants shared by the field annotations and the
 * JSON creator so serialization and deserialization agree.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Renders a slide with an image or screenshot
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Image", previewImageFileName = "image-slide.png")
public class ImageSlide extends ReportSlideBase<ImageSlide.ImageSlideParameters, ImageSlide.ImageSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Default title of an image slide.
	 */
	static final String DEFAULT_SLIDE_TITLE = "Image Slide";

	@Override
	protected ImageSlideParameters instantiateSlideParameters() {
		return new ImageSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.IMAGE;
	}

	@ExportToTypeScript
	public static class ImageSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		@JsonProperty("imageId")
		@SlideParameter(formattedName = "Image",
				type = ESlideOptionType.IMAGE_UPLOAD,
				inputHint = "Pasting an image directly into the slide is possible, too")
		private String imageId = "";

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<SlideComment> comments = new ArrayList<>();

		ImageSlideParameters() {
		}

		/**
		 * Keeps the passed comments list by reference, and any of the three arguments may replace
		 * a default with null.
		 */
		public ImageSlideParameters(String slideTitle, String imageId, List<SlideComment> comments) {
			this.slideTitle = slideTitle;
			this.imageId = imageId;
			this.comments = comments;
		}

		public String getImageId() {
			return imageId;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		@Override
		public List<String> getReferencedProjects() {
			return Collections.emptyList();
		}
	}

	@ExportToTypeScript
	public static class ImageSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";
		private static final String PROPERTY_IMAGE_PATH = "imagePath";

		/**
		 * Title for the slide
		 */
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		/**
		 * Comments arrive here under slideComments, while the parameters store them under
		 * comments.
		 */
		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;

		/**
		 * Path to the image asset this slide refers to
		 */
		@JsonProperty(PROPERTY_IMAGE_PATH)
		private String imagePath;

		/**
		 * The result carries an imagePath rather than the parameters' imageId, so the two are
		 * linked only by whatever code constructs this object.
		 */
		@JsonCreator
		public ImageSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
								@JsonProperty(PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments,
								@JsonProperty(PROPERTY_IMAGE_PATH) String imagePath) {
			this.slideTitle = slideTitle;
			this.slideComments = slideComments;
			this.imagePath = imagePath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public String getImagePath() {
			return imagePath;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}
	}
}
