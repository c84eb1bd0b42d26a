package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The uploaded reports of external tools (format, text and partition) by the uniform path of the report. */
@Index(name = ReportContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ReportContentIndex extends SerializationBasedValueIndexBase<ReportContentIndex.ReportContent>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "report-content";

	/** Constructor. */
	public ReportContentIndex(IStore store) {
		super(store);
	}

	/** An uploaded report. */
	public static class ReportContent implements Serializable {

		/**
		 * Stored reports are read back against this class, so changing this number or the fields
		 * can make existing entries unreadable.
		 */
		private static final long serialVersionUID = 1L;

		/** The format of the report. */
		private final EReportFormat format;

		/** The text of the report. */
		private final String content;

		/** The partition the report was uploaded to (may be null). */
		private final String partition;

		/** Constructor. */
		public ReportContent(EReportFormat format, String content, String partition) {
			this.format = format;
			this.content = content;
			this.partition = partition;
		}

		/** Returns the format. */
		public EReportFormat getFormat() {
			return format;
		}

		/** Returns the text. */
		public String getContent() {
			return content;
		}

		/** Returns the partition, if one was given. */
		public Optional<String> getPartition() {
			// The field may be null; the Optional keeps null away from callers.
			return Optional.ofNullable(partition);
		}
	}
}
