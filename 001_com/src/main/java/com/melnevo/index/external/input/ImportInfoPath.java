package com.melnevo.index.external.input;

import java.util.Objects;

/**
 * This class keeps track of the path of an ExternalAnalysisImportInfos as given from the user
 * and as corrected from the PathCorrector.
 * This is necessary as we don't want to change the path of the original ExternalAnalysisImportInfos.
 */
class ImportInfoPath {

    /**
     * Path as given in the import; used to look up stored session data.
     */
    private final String originalPath;
    /**
     * Path after case correction and lookup; equals originalPath when nothing better is found.
     */
    private final String correctedPath;

    /**
     * Constructor.
     */
    public ImportInfoPath(String originalPath, String correctedPath) {
        this.originalPath = originalPath;
        this.correctedPath = correctedPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ImportInfoPath that = (ImportInfoPath) o;
        // Both paths must match, so one original path can appear in a set with several corrected
        // paths.
        return originalPath.equals(that.originalPath) && correctedPath.equals(that.correctedPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(originalPath, correctedPath);
    }

    String getOriginalPath() {
        return originalPath;
    }

    String getCorrectedPath() {
        return correctedPath;
    }
}
