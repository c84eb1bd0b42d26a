package com.melnevo.index.tracking.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Splits ABAP code into the units used for finding tracking: statements end at their period (also
 * the heads of blocks found by the shallow parser) and comments become single words.
 */
class TrackedUnitUtilsTest {

	@Test
	void splitsAbapIntoStatementsAndCommentWords() {
		String code = "METHOD run.\n" //
				+ "  \" set the counter\n" //
				+ "  lv_count = 1.\n" //
				+ "  IF lv_count > 0.\n" //
				+ "    WRITE lv_count.\n" //
				+ "  ENDIF.\n" //
				+ "ENDMETHOD.\n";
		TokenElementInfo element = TokenElementInfo.createWithLocalPreprocessing("src/z.abap", ELanguage.ABAP, code);

		List<String> units = TrackedUnitUtils.splitElementIntoUnits(element).stream().map(TrackedUnit::getContent)
				.collect(Collectors.toList());

		// Each statement loses its whitespace and closing period, so "lv_count = 1." becomes
		// "lv_count=1". The comment loses its quote marker and gives one unit per word.
		assertEquals(List.of("METHODrun", "set", "the", "counter", "lv_count=1", "IFlv_count>0", "WRITElv_count",
				"ENDIF", "ENDMETHOD"), units);
	}

	@Test
	void keepsLastStatementWithoutPeriod() {
		TokenElementInfo element = TokenElementInfo.createWithLocalPreprocessing("src/z.abap", ELanguage.ABAP,
				"lv_count = 1.\nlv_count = 2\n");

		List<String> units = TrackedUnitUtils.splitElementIntoUnits(element).stream().map(TrackedUnit::getContent)
				.collect(Collectors.toList());

		// The final statement has no period and still forms its own unit.
		assertEquals(List.of("lv_count=1", "lv_count=2"), units);
	}
}
