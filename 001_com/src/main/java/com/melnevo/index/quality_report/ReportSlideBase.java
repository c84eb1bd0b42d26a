package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.quality_report.slides.CustomSlide;
import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.ESlideOptionType;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideParametersBase;
import com.melnevo.index.quality_report.slides.TitleSlide;

import java.io.Serializable;
import java.lang.reflect.Field;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Represents a {@link QualityReport} slide. Slides can be added to a
 * {@link QualityReport}.
 *
 * A slide stores its parameters, which can be edited by the user.
 * A slide stores an arbitrary data structure {@link SlideRenderDataBase} to be able to instantly render a slide without
 * further calculations.
 *
 * A slide must have a @{@link JsonCreator} annotation.
 *
 */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "fullType")
@JsonSubTypes({
        // The "fullType" property holds the fully qualified class name, so renaming or moving a
        // slide class makes stored slides of that class unreadable.
        @JsonSubTypes.Type(value = TitleSlide.class),
        @JsonSubTypes.Type(value = MetricBarChartSlide.class),
        @JsonSubTypes.Type(value = CustomSlide.class)
})
public abstract class ReportSlideBase<T extends SlideParametersBase, S extends SlideRenderDataBase> implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("fullType")
	private final String fullType = this.getClass().getName();

	/** The type ID of this slide. */
	@JsonProperty("typeId")
	private String typeId;

	/** The slide's parameters. */
	@JsonProperty("slideParameters")
	@ExportAsType("SlideParametersBase")
	private T slideParameters;

	/** data required to render the slide, which is extracted from slideParameters */
	@JsonProperty("rawRenderData")
	@Nullable
	@ExportAsType("SlideRenderDataBase")
	protected S rawRenderData;


	/** Jackson constructor. */
	@JsonCreator
	public ReportSlideBase() {
		// Both calls run inside the base constructor, before subclass field initializers, so
		// overrides of getSlideType and instantiateSlideParameters must not read subclass instance
		// fields.
		this.typeId = getSlideType().name();
		this.slideParameters = instantiateSlideParameters();
	}

	protected abstract EReportSlide getSlideType();

	/**
	 * Every slide needs its parameters. By defining this as an abstract method, it is ensured that each slide has its
	 * own slideParameters, as it has to instantiate them itself.
	 */
	protected abstract T instantiateSlideParameters();

	public String getFullType() {
		return fullType;
	}

	public String getTypeId() {
		return typeId;
	}

	@Nullable
	public S getRawRenderData() {
		return rawRenderData;
	}

	public T getSlideParameters() {
		return slideParameters;
	}

	/**
	 * Resets the render data.
	 * This can be necessary if the data is outdated.
	 */
	public void resetRenderData() {
		// getRawRenderData returns null afterwards until new render data is assigned.
		this.rawRenderData = null;
	}

	/**
	 * Sets that this slide is in draft state or not
	 */
	public void setIsDraft(boolean isDraft) {
		slideParameters.setSlideIsDraft(isDraft);
	}

	/**
	 * Replaces project parameters of the slide that use the old default project with the new default setting.
	 */
	public void overwriteDefaultProjectBranchPath(ProjectBranchPath oldDefaultSetting, ProjectBranchPath newDefaultSettings, ILogger logger) {
		T slideParameters = getSlideParameters();
		for (SlideParametersBase.SlideParameterDescriptor descriptor : slideParameters.getParameterDescriptors()) {
			if (descriptor.type() == ESlideOptionType.PROJECT_BRANCH_PATH || descriptor.type()
					== ESlideOptionType.PROJECT) {
				// Every PROJECT and PROJECT_BRANCH_PATH parameter field has to hold a
				// ProjectBranchPath, or the cast below fails.
				Field parameterField = ReflectionUtils.getField(slideParameters.getClass(), descriptor.getFieldName());
				parameterField.setAccessible(true);
				try {
					ProjectBranchPath oldSetting = (ProjectBranchPath) parameterField.get(slideParameters);
					// replace if the project is the same as the old default project
					if (oldDefaultSetting.getProjectOrAlias().equals(oldSetting.getProjectOrAlias())) {
						// Every matched field receives the same newDefaultSettings instance.
						parameterField.set(slideParameters, newDefaultSettings);
					}
				} catch (IllegalAccessException e) {
					// The failure is logged and the loop continues with the remaining descriptors.
					logger.error("Error trying to apply new default project for parameter "
							+ descriptor.type(), e);
				}
			}
		}
	}
}
