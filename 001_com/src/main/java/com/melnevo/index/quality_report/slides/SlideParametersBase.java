package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({
		@JsonSubTypes.Type(TitleSlide.TitleSlideParameters.class),
		@JsonSubTypes.Type(MetricBarChartSlide.MetricBarChartSlideParameters.class),
		@JsonSubTypes.Type(CustomSlide.CustomSlideParameters.class),
		@JsonSubTypes.Type(FindingDetailSlide.FindingDetailSlideParameters.class),
		@JsonSubTypes.Type(MetricTrendChartSlide.MetricTrendChartSlideParameters.class),
		@JsonSubTypes.Type(AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class)
})
public abstract class SlideParametersBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("slideIsDraft")
	private boolean slideIsDraft;

	@JsonProperty("parameterDescriptors")
	private final List<SlideParameterDescriptor> parameterDescriptors = collectAnnotatedParameters();

	protected SlideParametersBase() {
	}

	/**
	 * Goes through the given class and returns all annotated fields as descriptors
	 */
	private UnmodifiableList<SlideParameterDescriptor> collectAnnotatedParameters() {
		var fields = new ArrayList<SlideParameterDescriptor>();
		var names = new HashSet<String>();
		ReflectionUtils.getAllFields(getClass())
				.forEach(field -> {
					SlideParameter params = field.getAnnotation(SlideParameter.class);
					if (params == null) {
						return;
					}

					if (!names.add(field.getName())) {
						throw new UnsupportedOperationException(
								"Field " + field.getName() + " is already present for parameter class " + getClass().getSimpleName());
					}
					fields.add(
							new SlideParameterDescriptor(
									field.getName(),
									params.formattedName(),
									params.type(),
									params.inputHint()));
				});

		// Returned as an UnmodifiableList, which is the object that getParameterDescriptors hands
		// out.
		return CollectionUtils.asUnmodifiable(fields);
	}

	public void setSlideIsDraft(boolean slideIsDraft) {
		this.slideIsDraft = slideIsDraft;
	}

	public boolean slideIsDraft() {
		return this.slideIsDraft;
	}

	/** Returns IDs or aliases of all projects referenced by this object. */
	public abstract List<String> getReferencedProjects();

	public List<SlideParameterDescriptor> getParameterDescriptors() {
		return parameterDescriptors;
	}

	/**
	 * This descriptor object is to provide proper descriptions for all available {@link SlideParameter}s
	 * within the parsed parameter class
	 */
	@ExportToTypeScript
	public static class SlideParameterDescriptor implements SlideParameter, Serializable {

		private static final long serialVersionUID = 1L;
		private static final String NAME_PROPERTY = "name";
		private static final String FORMATTED_NAME_PROPERTY = "formattedName";
		private static final String TYPE_PROPERTY = "type";
		private static final String INPUT_HINT_PROPERTY = "inputHint";

		@JsonProperty(NAME_PROPERTY)
		private final String name;

		@JsonProperty(FORMATTED_NAME_PROPERTY)
		private final String formattedName;

		@JsonProperty(TYPE_PROPERTY)
		private final ESlideOptionType type;

		@JsonProperty(INPUT_HINT_PROPERTY)
		private final String inputHint;

		@JsonCreator
		private SlideParameterDescriptor(
				@JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(FORMATTED_NAME_PROPERTY) String formattedName,
				@JsonProperty(TYPE_PROPERTY) ESlideOptionType type,
				@JsonProperty(INPUT_HINT_PROPERTY) String inputHint) {
			this.name = name;
			this.formattedName = formattedName;
			this.type = type;
			this.inputHint = inputHint;
		}

		@Override
		public String formattedName() {
			return formattedName;
		}

		@Override
		public String inputHint() {
			return inputHint;
		}

		@Override
		public ESlideOptionType type() {
			return type;
		}

		/**
		 * Returns the Java field name, which the annotation values themselves do not include.
		 */
		public String getFieldName() {
			return name;
		}

		@Override
		public Class<? extends Annotation> annotationType() {
			return null;
		}
	}

}
