/*
 * Turns a Bullseye XML coverage report into line coverage for C++ code by matching probes to the
 * shallow entities of each indexed file. parseCoverageReport collects probes, keyed by report file
 * name and line, in a BullseyeReportHandler; convertToImportInfos must run afterwards and resolves
 * each probed file to a uniform path. An entity with its own probe takes coverage from that probe;
 * otherwise its parent's probe decides, or for an else branch the probe of the preceding if.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.coverage.BullseyeReportHandler.EProbeKind;
import com.melnevo.index.report.coverage.BullseyeReportHandler.Probe;
import com.melnevo.index.report.parser.ReportParserException;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Parser for Bullseye XML reports. */
public class BullseyeReportParser extends CoverageReportParserBase {

	/** The handler for reading the XML file content. */
	private BullseyeReportHandler reportHandler;

	/** The current instance of the line retriever. */
	private CoverageInfoRetriever lineCoverageInfoRetriever;

	/**
	 * Keeps the retriever in a field because the entity methods later write line coverage through
	 * it. The handler is created once and reused, so probes from several parsed reports accumulate
	 * in it.
	 */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever lineCoverageInfoRetriever)
			throws ReportParserException {
		try {
			this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
			if (reportHandler == null) {
				reportHandler = new BullseyeReportHandler();
			}
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), reportHandler);
		} catch (SAXException e) {
			// A SAX failure usually means the content is not well-formed Bullseye XML, so the
			// message carries the first 200 characters of the report.
			throw new ReportParserException("Error parsing Bullseye report. "
					+ "Please check if report is a valid Bullseye XML report. Beginning of uploaded report: '"
					+ StringUtils.abbreviate(report, 200) + "' Error: " + e.toString(), e);
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// reportHandler is only set by parseCoverageReport, so null here means no report was
		// parsed yet.
		if (reportHandler == null) {
			throw new IllegalStateException("Must parse report first");
		}
		for (String file : reportHandler.getFiles()) {
			importCoverage(file);
		}
		return super.convertToImportInfos();
	}

	private void importCoverage(String file) throws StorageException {
		Optional<String> resolvedPath = resolvePath(file);

		if (!resolvedPath.isPresent()) {
			// Paths that cannot be resolved are silently ignored.
			return;
		}

		TokenElementInfo tokenElement = tokenElementIndex.getValue(resolvedPath.get());
		List<ShallowEntity> entities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				tokenElement.getShallowEntitiesWithoutPreprocessorTokens(),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.METHOD));
		// The resolved path addresses the coverage info, while the report's own file name is kept
		// for probe lookup because the handler keys probes by it.
		for (ShallowEntity entity : entities) {
			processEntity(resolvedPath.get(), file, entity);
		}
	}

	/**
	 * Try to find a probe directly at the given entity or its parent and optionally initialize its coverage.
	 */
	private void processEntity(String uniformPath, String file, ShallowEntity entity) {
		// The handler scans from the entity's start line to one line past its last own start token
		// and returns the first probe found, or null.
		Probe probe = reportHandler.getProbe(file, entity);
		if (probe != null) {
			processWithOwnProbe(uniformPath, entity, probe);
		} else {
			processEntityWithoutOwnProbe(uniformPath, file, entity);
		}
	}

	/**
	 * Get line coverage state for the function probe.
	 *
	 * @param functionProbe
	 *            the function probe.
	 */
	private ELineCoverage getLineCoverageForFunction(Probe functionProbe) {
		// FULL maps to fully covered and NONE to not covered; any other event is logged as
		// unexpected and counted as not covered.
		switch (functionProbe.getProbeEvent()) {
		case FULL:
			return ELineCoverage.FULLY_COVERED;
		case NONE:
			return ELineCoverage.NOT_COVERED;
		default:
			LOGGER.error("Unexpected probe event for function: " + functionProbe);
			return ELineCoverage.NOT_COVERED;
		}
	}

	/**
	 * Get line coverage for the decision probe.
	 *
	 * @param decisionProbe
	 *            the decision probe.
	 */
	private static ELineCoverage getLineCoverageForDecision(Probe decisionProbe) {
		ELineCoverage coverage;
		// Applies to statements whose parent carries the decision probe, which run when its true
		// branch is taken: FULL or TRUE is fully covered, NONE or FALSE not covered.
		switch (decisionProbe.getProbeEvent()) {
		case FULL:
		case TRUE:
			coverage = ELineCoverage.FULLY_COVERED;
			break;
		default:
			coverage = ELineCoverage.NOT_COVERED;
			break;
		}
		return coverage;
	}

	/**
	 * Get line coverage for else tokens.
	 *
	 * @param ifProbe
	 *            the decision probe for the if statement preceding the else token.
	 */
	private static ELineCoverage getLineCoverageForElse(Probe ifProbe) {
		ELineCoverage coverage;
		// Mirror of the decision case for else bodies, which run on the false branch: FULL or
		// FALSE is fully covered, NONE or TRUE not covered.
		switch (ifProbe.getProbeEvent()) {
		case FULL:
		case FALSE:
			coverage = ELineCoverage.FULLY_COVERED;
			break;
		default:
			coverage = ELineCoverage.NOT_COVERED;
			break;
		}
		return coverage;
	}

	/**
	 * Try to find a probe at the entities parent to initialize the coverage for the given entity.
	 */
	private void processEntityWithoutOwnProbe(String uniformPath, String file, ShallowEntity startStatement) {
		// An entity without a parent gets no coverage.
		ShallowEntity parentStatement = startStatement.getParent();
		if (parentStatement == null) {
			return;
		}
		Probe probe = reportHandler.getProbe(file, parentStatement);
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
		if (probe != null) {
			// Example: a statement in a function whose entry probe reports NONE is not covered;
			// inside an if whose decision probe reports TRUE it is fully covered.
			if (probe.getProbeKind() == EProbeKind.FUNCTION) {
				addLineCoverage(lineCoverageInfo, startStatement, getLineCoverageForFunction(probe));
			} else if (probe.getProbeKind() == EProbeKind.DECISION) {
				addLineCoverage(lineCoverageInfo, startStatement, getLineCoverageForDecision(probe));
			}
		} else {
			// An else has no probe of its own, so its coverage comes from the if statement just
			// before it among the siblings.
			if (parentStatement.getSubtype().equals("else")) {
				ShallowEntity ifStatement = getPredecessor(parentStatement);
				if (ifStatement == null) {
					LOGGER.error("No predecessor found for else statement. Ignoring entity. " + parentStatement
							+ " in file " + uniformPath);
					return;
				}
				probe = reportHandler.getProbe(file, ifStatement);
				if (probe != null) {
					addLineCoverage(lineCoverageInfo, startStatement, getLineCoverageForElse(probe));
				}
			}
		}
	}

	/**
	 * Return the preceding sibling of the given {@link ShallowEntity} in its parent entity, or null if there is none.
	 */
	private static ShallowEntity getPredecessor(ShallowEntity startStatement) {
		ShallowEntity parentStatement = startStatement.getParent();
		if (parentStatement != null) {
			List<ShallowEntity> children = parentStatement.getChildren();
			for (int i = 0; i < children.size(); i++) {
				// Identity comparison finds the exact entity; the first child (i = 0) has no
				// predecessor, and an entity not among the children also yields null.
				if ((children.get(i) == startStatement) && i > 0) {
					return children.get(i - 1);
				}
			}
		}
		return null;
	}

	private void processWithOwnProbe(String uniformPath, ShallowEntity entity, final Probe probe) {
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
		// A decision probe on the entity itself: FULL is fully covered, NONE not covered, and a
		// single TRUE or FALSE outcome partially covered.
		if (probe.getProbeKind() == EProbeKind.DECISION) {
			switch (probe.getProbeEvent()) {
			case FULL:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.FULLY_COVERED);
				break;
			case NONE:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.NOT_COVERED);
				break;
			default:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.PARTIALLY_COVERED);
				break;
			}
		} else if (probe.getProbeKind() == EProbeKind.FUNCTION) {
			addLineCoverage(lineCoverageInfo, entity, getLineCoverageForFunction(probe));
		}
	}

	private static void addLineCoverage(LineCoverageInfo lineCoverageInfo, ShallowEntity entity,
			ELineCoverage coverage) {
		// Every coverable line of the entity, determined with C++ rules, gets the same coverage
		// value.
		for (Integer line : CoverableLineUtils.determineLinesFromEntities(ELanguage.CPP,
				Collections.singleton(entity))) {
			lineCoverageInfo.addLineCoverage(line, coverage);
		}
	}

}
