package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;

/**
 * Version number for the MetricThresholdConfiguration format.
 */
public enum EMetricThresholdConfigurationVersion implements IXmlFileVersion<MetricThresholdConfiguration> {

	/**
	 * First version of config format. This is not a real state but just here to satisfy the migration chain.
	 */
	VERSION_1_0_0 {
		@Override
		public String migrate(String metricThresholdConfigurationXmlContent) throws MigrationException {
			// This is the chain start; nothing migrates into it, so reaching it is an error.
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/**
	 * In this version the timeDependent tag is removed from the metric threshold configuration
	 */
	THRESHOLD_CONFIGURATION_VERSION_2 {
		@Override
		public String migrate(String metricThresholdConfigurationXml) {
			// Only literal true or false values are removed; whitespace or other content inside
			// the tag leaves it in place.
			return metricThresholdConfigurationXml.replaceAll("<timeDependent>(true|false)</timeDependent>", "");
		}
	},

	/**
	 * In this version the pathRestriction was changed to subPath
	 */
	THRESHOLD_CONFIGURATION_VERSION_3 {
		@Override
		public String migrate(String metricThresholdConfigurationXml) {
			return metricThresholdConfigurationXml.replaceAll("<pathRestriction>", "<subPath>")
					.replaceAll("</pathRestriction>", "</subPath>");
		}
	},

	/**
	 * In this version the assessmentSpecification was introduced
	 */
	THRESHOLD_CONFIGURATION_VERSION_4 {

		private static final String TAG_TO_INSERT = "<assessmentSpecification>DEFAULT</assessmentSpecification>";

		@Override
		public String migrate(String metricThresholdConfigurationXml) {
			return ensureEveryMetricThresholdTagContainsTagInContent(metricThresholdConfigurationXml,
					"<assessmentSpecification>", TAG_TO_INSERT);
		}
	},

	/**
	 * In this version the boolean attribute "isNonCodeMetric" was replaced by the {@code EMetricSchemaSource} enum,
	 * represented by the xml tag {@code metricSchemaSource}
	 */
	THRESHOLD_CONFIGURATION_VERSION_5 {

		private static final String PARAMETERIZED_TAG_TO_REPLACE = "<isNonCodeMetric>%s</isNonCodeMetric>";
		private static final String PARAMETERIZED_TAG_TO_INSERT = "<metricSchemaSource>%s</metricSchemaSource>";

		@Override
		public String migrate(String metricThresholdConfigurationXml) {
			// An explicit false becomes CODE_METRICS and true becomes NON_CODE_METRICS. Both
			// replacements run before the default is added, so converted thresholds are not given
			// a second tag.
			metricThresholdConfigurationXml = metricThresholdConfigurationXml.replace(
					String.format(PARAMETERIZED_TAG_TO_REPLACE, false),
					String.format(PARAMETERIZED_TAG_TO_INSERT, "CODE_METRICS"));
			metricThresholdConfigurationXml = metricThresholdConfigurationXml.replace(
					String.format(PARAMETERIZED_TAG_TO_REPLACE, true),
					String.format(PARAMETERIZED_TAG_TO_INSERT, "NON_CODE_METRICS"));

			// Some threshold tag contents may already have a
			// metricSchemaSource tag and others don't, so the default
			// tag is only added where it is missing.
			String defaultTagToInsert = String.format(PARAMETERIZED_TAG_TO_INSERT, "CODE_METRICS");
			return ensureEveryMetricThresholdTagContainsTagInContent(metricThresholdConfigurationXml,
					"<metricSchemaSource>", defaultTagToInsert);
		}
	},

	/**
	 * In this version every metric threshold gets an (empty) {@code evaluationOptions}
	 * set of class {@code linked-hash-set}.
	 */
	THRESHOLD_CONFIGURATION_VERSION_6 {

		private static final String PARAMETERIZED_TAG_TO_INSERT = "<evaluationOptions class=\"linked-hash-set\"/>";

		@Override
		public String migrate(String metricThresholdConfigurationXml) {
			// The search string ends with a space because the inserted tag has attributes; a plain
			// bare opening tag would not be recognized as present.
			metricThresholdConfigurationXml = ensureEveryMetricThresholdTagContainsTagInContent(
					metricThresholdConfigurationXml, "<evaluationOptions ", PARAMETERIZED_TAG_TO_INSERT);
			return metricThresholdConfigurationXml;
		}
	};

	/**
	 * The current version is always the last constant, so new versions must be appended in
	 * migration order and never inserted or reordered.
	 */
	public static final EMetricThresholdConfigurationVersion CURRENT_VERSION = values()[values().length - 1];

	/** Name of the dedicated {@code MetricThreshold} class. */
	private static final String METRIC_THRESHOLD_CLASS_NAME = "org.solmerio.engine.index.configuration.instance.MetricThreshold";

	/** XML tag which opens a MetricThreshold element. */
	private static final String METRIC_THRESHOLD_TAG_OPEN = "<" + METRIC_THRESHOLD_CLASS_NAME + ">";

	/** XML tag which closes a MetricThreshold element. */
	private static final String METRIC_THRESHOLD_TAG_CLOSE = "</" + METRIC_THRESHOLD_CLASS_NAME + ">";

	/** Collects the contents of all metric threshold tags. */
	private static List<String> collectMetricThresholdTagContents(String metricThresholdConfigurationXml) {
		// DOTALL plus the reluctant group lets one match span line breaks yet stop at the first
		// closing tag, so adjacent thresholds are not merged. Nested thresholds with the same
		// class name would be cut at the inner closing tag.
		Pattern metricTagRegex = Pattern.compile(
				METRIC_THRESHOLD_TAG_OPEN + "(.*?)" + METRIC_THRESHOLD_TAG_CLOSE, Pattern.DOTALL);
		List<String> thresholdTags = new ArrayList<>();
		Matcher metricTagMatcher = metricTagRegex.matcher(metricThresholdConfigurationXml);
		while (metricTagMatcher.find()) {
			thresholdTags.add(metricTagMatcher.group(1));
		}
		return thresholdTags;
	}

	/** Builds the threshold tag with the given content. */
	private static String createThresholdTag(String tagContent) {
		return METRIC_THRESHOLD_TAG_OPEN + tagContent + METRIC_THRESHOLD_TAG_CLOSE;
	}

	/** Let every metric threshold tag contain the given tagToInsert. */
	private static String ensureEveryMetricThresholdTagContainsTagInContent(String metricThresholdConfigurationXml,
			String tagToSearchFor, String defaultTagToInsert) {
		// Contents are collected once from the input, before any edits, so each replacement below
		// searches a string that changes while the list stays fixed.
		List<String> metricThresholdTagContents = collectMetricThresholdTagContents(metricThresholdConfigurationXml);
		for (String existingTagContent : metricThresholdTagContents) {
			// Leaves a threshold unchanged if the searched tag appears anywhere in its content,
			// including nested elements, so running a step again adds nothing twice.
			if (existingTagContent.contains(tagToSearchFor)) {
				continue;
			}
			// The old element is quoted so regex characters in its content match literally, and
			// only the first match is replaced. If two thresholds have identical content, the loop
			// reaches both and each replaces the next still-unmodified occurrence, because the
			// already-edited one no longer matches.
			metricThresholdConfigurationXml = metricThresholdConfigurationXml.replaceFirst(
					Pattern.quote(createThresholdTag(existingTagContent)),
					Matcher.quoteReplacement(createThresholdTag(existingTagContent + defaultTagToInsert)));
		}
		return metricThresholdConfigurationXml;
	}

}
