package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Preconditions;
import com.melnevo.commons.utils.StringPool;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;

/**
 * Marks that any file with the given uniform path has been analyzed by an
 * external analysis.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "type")
public abstract class ExternalAnalysisImportInfo<ImportType> implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the {@link #uniformPath} property */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The path for which the external analyzer provided info */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** External analysis partition that keeps track of the data */
	@JsonProperty("partition")
	@Nullable
	private String partition = null;

	/** The path from which the report will be loaded. */
	@JsonProperty("reportUniformPath")
	@Nullable
	private String reportUniformPath = null;

	/** Constructor */
	protected ExternalAnalysisImportInfo(String uniformPath) {
		// Rejects null up front, because every info must be tied to a path and intern would
		// otherwise receive null.
		Preconditions.checkNotNull(uniformPath);
		// Interned through the pool so that the many infos for the same path share one string
		// instance.
		this.uniformPath = StringPool.intern(uniformPath);
	}

	/** Retrieves the data for this import info. */
	public abstract ImportType getData();

	/** Retrieves the unadjusted uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Creates an {@link ExternalAnalysisResult} for this import info */
	public abstract ExternalAnalysisResult<?> createAnalysisResult();

	/**
	 * Returns the {@link ExternalAnalysisResult} based on the given
	 * {@link TokenElementInfo}. The default implementation ignores the
	 * arguments and returns {@link #createAnalysisResult()}.
	 * 
	 * @param tokenElementInfo
	 *            The element info for the file.
	 * @param relativePath
	 *            The path the file resides in
	 * @param findingsAdjusterFactory
	 *            The adjuster to use.
	 * @param dependencyAdjusterFactory
	 *            The adjuster to use.
	 */
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(TokenElementInfo tokenElementInfo,
			String relativePath, IFindingAdjuster.IFactory findingsAdjusterFactory,
			IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {
		// Subclasses that need location or dependency adjustment override this; the default result
		// ignores the token info, relative path and both factories.
		return createAnalysisResult();
	}

	/** @see #partition */
	public void setPartition(String newPartition) {
		// Write-once: the partition starts as null, may be set only once, and only to a non-null
		// value, so a second assignment fails with IllegalStateException.
		Preconditions.checkArgument(newPartition != null, "Cant't set partition to null.");
		Preconditions.checkState(partition == null, "Cant't set partition twice.");
		partition = newPartition;
	}

	/** @see #partition */
	public String getPartition() {
		// Reading before setPartition throws IllegalStateException rather than returning null, so
		// callers must set the partition before use.
		Preconditions.checkState(partition != null, "May only get report partition if it was previously set.");
		return partition;
	}

	/** @see #reportUniformPath */
	public String getReportUniformPath() {
		// Same rule as the partition: a read before the setter has run throws rather than
		// returning null.
		Preconditions.checkState(reportUniformPath != null,
				"May only get report uniform path if it was previously set.");
		return reportUniformPath;
	}

	/** @see #reportUniformPath */
	public void setReportUniformPath(String newReportUniformPath) {
		Preconditions.checkArgument(newReportUniformPath != null, "Can't set report uniform path to null.");
		// Write-once, like the partition: a second call fails even when the new value equals the
		// current one.
		Preconditions.checkState(reportUniformPath == null, "Can't set report uniform path twice.");
		reportUniformPath = newReportUniformPath;
	}

	/** Adjuster for findings and their locations. */
	public interface IFindingAdjuster {

		/**
		 * Produces a new finding adjuster
		 */
		interface IFactory {

			/** Produces a new finding adjuster for a path */
			IFindingAdjuster produce(String path, LocationAdjuster locationAdjuster);
		}

		/**
		 * Adjusts the list of findings and their location. If location
		 * adjustment is not necessary it is valid to just pass the original
		 * findings.
		 */
		List<IndexFinding> adjust(List<DetachedFinding> findings) throws SolmeRioException;
	}

	/**
	 * Adjusts dependency info, this is similar to the finding adjusters but
	 * specifically used for dependency info.
	 */
	public interface IDependencyAdjuster {

		/**
		 * Produces a new dependency adjuster
		 */
		interface Factory {

			/** Produces a new dependency adjuster */
			IDependencyAdjuster produce(String path);
		}

		/** Adjusts external dependency info */
		ExternalDependencyInfo adjust(ExternalDependencyInfo info) throws SolmeRioException;

	}
}
