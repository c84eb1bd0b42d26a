/*
 * Extends the descriptor's meta info and profile with an ordered, growable list of slides that
 * Jackson reads and writes under the slides property. Equality and hashing look at the meta info,
 * the profile and only the number of slides, so two reports holding different slides of the same
 * count compare equal.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents a quality report.
 */
@ExportToTypeScript
public class QualityReport extends QualityReportDescriptor {

    /** Serialization ID */
    private static final long serialVersionUID = 1L;

    /** The actual slides of the report. */
    @JsonProperty("slides")
	@ExportAsType("Array<ReportSlideBase>")
    private final List<ReportSlideBase> slides = new ArrayList<>();

    /**
     * Jackson Constructor
     */
    @JsonCreator
    public QualityReport(@JsonProperty(METAINFO_PROPERTY_NAME) ReportMetaInfo metaInfo,
            @JsonProperty(REPORT_PROFILE_PROPERTY_NAME) ReportProfile reportProfile) {
        super(metaInfo, reportProfile);
    }

    /** Adds the given slide to the report. */
    public void addSlide(ReportSlideBase slide) {
        slides.add(slide);
    }

    @Override
    public int hashCode() {
        // Hashes the slide count rather than the slides themselves, matching equals so equal
        // reports share a hash code.
        return Objects.hash(getReportProfile(), getMetaInfo(), slides.size());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same class, so a plain descriptor never equals a report.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        QualityReport other = (QualityReport) obj;
        // Only the slide amount is compared here
        return Objects.equals(getMetaInfo(), other.getMetaInfo())
                && Objects.equals(getReportProfile(), other.getReportProfile())
                && Objects.equals(slides.size(), other.slides.size());
    }

    /**
     * Returns the field itself, so changes made through this list alter the report's slides.
     */
    public List<ReportSlideBase> getSlides() {
        return slides;
    }
}
