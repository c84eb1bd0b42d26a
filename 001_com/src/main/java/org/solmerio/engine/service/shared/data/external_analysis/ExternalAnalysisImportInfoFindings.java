package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link ExternalAnalysisImportInfo} containing {@link DetachedFinding}s.
 */
public class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>> {

	/** The sUID */
	private static final long serialVersionUID = 1L;

	/** JSON name of {@link #findings}. */
	private static final String FINDINGS_PROPERTY = "findings";

	/** JSON name of {@link #content}. */
	private static final String CONTENT_PROPERTY = "content";

	/** JSON name of {@link #deletedFindings}. */
	private static final String DELETED_FINDINGS_PROPERTY = "deletedFindings";

	/** All findings in the imported file. */
	@JsonProperty(FINDINGS_PROPERTY)
	private final List<DetachedFinding> findings;

	/**
	 * The content of the import file to adjust finding locations.
	 * <p>
	 * If no content is set, the current file content is used instead.
	 */
	@JsonProperty(CONTENT_PROPERTY)
	@Nullable
	private final String content;

	/**
	 * Findings that have been removed in this commit. Null or empty if not supported by the analyzer.
	 */
	@JsonProperty(DELETED_FINDINGS_PROPERTY)
	@Nullable
	private final List<DetachedFinding> deletedFindings;

	/**
	 * Creates new import info for the given file and findings and no deleted findings.
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		// Empty rather than null, so a finding-only import reports zero deleted findings.
		this(uniformPath, findings, Collections.emptyList());
	}

	/**
	 * Creates new import info for the given file with both new and deleted findings.
	 * 
	 * @param deletedFindings
	 *            deleted findings (see {@link #deletedFindings}).
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
			List<DetachedFinding> deletedFindings) {
		// A null content means the current file text is used when adjusting.
		this(uniformPath, findings, deletedFindings, null);
	}
	
	/**
	 * Creates new import info for the given file with functionality for adjusting the finding locations to match the current file content.
	 * Also sets the findings to be deleted to empty.
	 * 
	 * @param uniformPath
	 *            the path relative to the project root without any leading or
	 *            trailing slashes
	 * @param findings
	 *            the findings in the file
	 * @param content
	 *            the content of the file to adjust line numbers in findings.
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
											  String content) {
		// Content given here is the text the finding locations refer to; it is compared with the
		// current text later.
		this(uniformPath, findings, Collections.emptyList(), content);
	}

	/**
	 * Deserialization constructor. Uses a defensive copy of the findings.
	 */
	@JsonCreator
	private ExternalAnalysisImportInfoFindings(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(FINDINGS_PROPERTY) List<DetachedFinding> findings,
			@JsonProperty(DELETED_FINDINGS_PROPERTY) List<DetachedFinding> deletedFindings,
			@JsonProperty(CONTENT_PROPERTY) String content) {
		super(uniformPath);
		// Copied into a mutable list because adjustFindings, filterFindings and mergeFindings
		// change it in place. A null findings property throws a NullPointerException here.
		this.findings = new ArrayList<>(findings);
		this.content = content;
		// Null is kept as null, because null and empty both mean no deleted findings; the result
		// builder handles both.
		this.deletedFindings = deletedFindings == null ? null : new ArrayList<>(deletedFindings);
	}
	
	/**
	 * Adjusts the locations of the findings. This changes the opaque element locations on the
	 * contained findings and removes all findings whose locations are no longer valid.
	 */
	public synchronized void adjustFindings(LocationAdjuster adjuster) {
		// Iterates over a snapshot because the list being rebuilt is the one holding the findings.
		List<DetachedFinding> copiedFindings = new ArrayList<>(findings);
		findings.clear();
		for (DetachedFinding finding : copiedFindings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			// A null location means the finding no longer maps to the file, so it is dropped.
			if (newLocation != null) {
				// The finding objects are changed in place, so other holders of them see the new
				// location.
				finding.setLocation(newLocation);
				findings.add(finding);
			}
		}
	}

	/** Removes all findings that do not match the given filter. */
	public void filterFindings(Predicate<? super DetachedFinding> keepPredicate) {
		// Filters into a copy first so that clearing the list does not affect the filter's input.
		List<DetachedFinding> findingsToKeep = new ArrayList<>(CollectionUtils.filter(findings, keepPredicate));
		findings.clear();
		findings.addAll(findingsToKeep);
	}

	@Override
	public List<DetachedFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/**
	 * Takes all findings from the other import info and inserts them into this info. The uniform path and deleted
	 * findings of this info are not modified. This allows multiple infos associated with the same file to be merged.
	 */
	public void mergeFindings(ExternalAnalysisImportInfoFindings other) {
		// Duplicates are not removed, so merging the same info twice doubles its findings.
		findings.addAll(other.findings);
	}

	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		// Findings need the file content to adjust their locations, which this method does not
		// take.
		throw new UnsupportedOperationException(
				"Findings always need to be adjusted before creating an analysis result. "
						+ "Please call createAdjustedAnalysisResult instead."
		);
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(TokenElementInfo file, String uniformPath,
																  IFindingAdjuster.IFactory findingsAdjusterFactory,
																  IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {

		String importedContent = content;
		// Covers both null and empty content: with no imported text, the current text is used, so
		// the location adjustment changes nothing.
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = file.getText();
		}
		LocationAdjuster locationAdjuster = new LocationAdjuster(importedContent, file.getText(), uniformPath);
		// Deleted findings go through the same adjuster, so their locations also match the current
		// text.
		IFindingAdjuster findingAdjuster = findingsAdjusterFactory.produce(importedContent, locationAdjuster);

		return new ExternalAnalysisResultFindings(
				findingAdjuster.adjust(findings),
				findingAdjuster.adjust(Optional.ofNullable(deletedFindings).orElse(Collections.emptyList()))
		);
	}
}
