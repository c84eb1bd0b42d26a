package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

/** Contract for report parsers that need an {@link AbapScovMethodMappingIndex}. */
public interface IAbapScovHandlingParser extends IReportParser {

	/** Sets the {@link AbapScovMethodMappingIndex} used by this parser. */
	void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex indexForTestGapUpload);
}
