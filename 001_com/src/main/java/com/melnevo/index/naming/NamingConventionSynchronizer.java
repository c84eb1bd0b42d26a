/*
 * Runs naming convention checks over added or changed content for eight languages and passes the
 * merged findings to the base class's synchronization under the group name "naming-conventions".
 * Each language has its own analyzer instance held in a final field. The parameter methods copy
 * eight pattern lists into that analyzer's public fields. process() takes the changed keys from
 * contentDelta, filters them by language, loads token element info from contentIndex, runs each
 * analyzer and merges what it reports into one ListMap. A setter only affects results if it runs
 * before process(); an analyzer whose setter is never called keeps whatever pattern fields its
 * constructor left.
 */
package com.melnevo.index.naming;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.naming.CppNamingConventionAnalyzer;
import org.solmerio.engine.index.analysis.naming.CsNamingConventionAnalyzer;
import org.solmerio.engine.index.analysis.naming.GosuNamingConventionAnalyzer;
import org.solmerio.engine.index.analysis.naming.JavaNamingConventionAnalyzer;
import org.solmerio.engine.index.analysis.naming.MatlabNamingConventionAnalyzer;
import org.solmerio.engine.index.analysis.naming.NamingConventionAnalyzer;
import org.solmerio.engine.index.analysis.naming.PhpNamingConventionAnalyzer;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Performs naming convention analysis and synchronizes the corresponding findings.
 */
@ASolmeRioProcessor(description = "Performs naming convention analysis and synchronizes the corresponding findings.")
public class NamingConventionSynchronizer extends FindingsSynchronizerBase {

	/**
	 * One analyzer per supported language, created once and reused for every process() call.
	 * OScript and JavaScript use the base NamingConventionAnalyzer with a language argument, while
	 * the other six use language-specific subclasses. process() pairs each field with its
	 * ELanguage constant, so adding a language needs a field, a setter and a line in process().
	 */
	private final NamingConventionAnalyzer oscriptAnalyzer = new NamingConventionAnalyzer(ELanguage.OSCRIPT);
	private final NamingConventionAnalyzer gosuAnalyzer = new GosuNamingConventionAnalyzer();
	private final NamingConventionAnalyzer javaAnalyzer = new JavaNamingConventionAnalyzer();
	private final NamingConventionAnalyzer cppAnalyzer = new CppNamingConventionAnalyzer();
	private final NamingConventionAnalyzer csAnalyzer = new CsNamingConventionAnalyzer();
	private final NamingConventionAnalyzer javascriptAnalyzer = new NamingConventionAnalyzer(ELanguage.JAVASCRIPT);
	private final NamingConventionAnalyzer matlabAnalyzer = new MatlabNamingConventionAnalyzer();
	private final NamingConventionAnalyzer phpAnalyzer = new PhpNamingConventionAnalyzer();

	/** Sets the naming convention patterns for OScript. */
	@ASolmeRioParameter(name = "oscript")
	public void setOscriptPatterns(@ASolmeRioAttribute(name = "modules") PatternList modulePattern,
								   @ASolmeRioAttribute(name = "types") PatternList typePattern,
								   @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
								   @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
								   @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
								   @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
								   @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
								   @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
		// The attributes map onto analyzer fields by meaning rather than by name. "parameters"
		// fills methodParameterPattern, and the two variable kinds are split into global and
		// local. Each assignment stores the given PatternList reference and replaces any earlier
		// value, so if the parameter is configured twice the last call wins.
		oscriptAnalyzer.modulePattern = modulePattern;
		oscriptAnalyzer.typePattern = typePattern;
		oscriptAnalyzer.methodPattern = methodPattern;
		oscriptAnalyzer.methodParameterPattern = methodParameterPattern;
		oscriptAnalyzer.attributePattern = attributePattern;
		oscriptAnalyzer.globalVariablePattern = globalVariablePattern;
		oscriptAnalyzer.localVariablePattern = localVariablePattern;
		oscriptAnalyzer.constantPattern = constantPattern;
	}

	/** Sets the naming convention patterns for Gosu. */
	@ASolmeRioParameter(name = "gosu")
	public void setGosuPatterns(@ASolmeRioAttribute(name = "modules") PatternList modulePattern,
								@ASolmeRioAttribute(name = "types") PatternList typePattern,
								@ASolmeRioAttribute(name = "methods") PatternList methodPattern,
								@ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
								@ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
								@ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
								@ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
								@ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
		// Same mapping as the OScript setter, but the target is the Gosu analyzer. The values land
		// in fields of a GosuNamingConventionAnalyzer, so any Gosu-specific handling in that
		// subclass reads these same eight fields.
		gosuAnalyzer.modulePattern = modulePattern;
		gosuAnalyzer.typePattern = typePattern;
		gosuAnalyzer.methodPattern = methodPattern;
		gosuAnalyzer.methodParameterPattern = methodParameterPattern;
		gosuAnalyzer.attributePattern = attributePattern;
		gosuAnalyzer.globalVariablePattern = globalVariablePattern;
		gosuAnalyzer.localVariablePattern = localVariablePattern;
		gosuAnalyzer.constantPattern = constantPattern;
	}

	/** Sets the naming convention patterns for Java. */
	@ASolmeRioParameter(name = "java")
	public void setJavaPatterns(@ASolmeRioAttribute(name = "modules") PatternList modulePattern,
								@ASolmeRioAttribute(name = "types") PatternList typePattern,
								@ASolmeRioAttribute(name = "methods") PatternList methodPattern,
								@ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
								@ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
								@ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
								@ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
								@ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
		// Fills the Java analyzer. It only sees paths that ELanguage.fromPath maps to JAVA, so
		// these patterns never affect files of other languages.
		javaAnalyzer.modulePattern = modulePattern;
		javaAnalyzer.typePattern = typePattern;
		javaAnalyzer.methodPattern = methodPattern;
		javaAnalyzer.methodParameterPattern = methodParameterPattern;
		javaAnalyzer.attributePattern = attributePattern;
		javaAnalyzer.globalVariablePattern = globalVariablePattern;
		javaAnalyzer.localVariablePattern = localVariablePattern;
		javaAnalyzer.constantPattern = constantPattern;
	}

	/** Sets the naming convention patterns for C++. */
	@ASolmeRioParameter(name = "cpp")
	public void setCppPatterns(@ASolmeRioAttribute(name = "modules") PatternList modulePattern,
							   @ASolmeRioAttribute(name = "types") PatternList typePattern,
							   @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
							   @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
							   @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
							   @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
							   @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
							   @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
		// Fills the C++ analyzer. The attribute name is "cpp" while the field is cppAnalyzer, and
		// process() passes ELanguage.CPP with it.
		cppAnalyzer.modulePattern = modulePattern;
		cppAnalyzer.typePattern = typePattern;
		cppAnalyzer.methodPattern = methodPattern;
		cppAnalyzer.methodParameterPattern = methodParameterPattern;
		cppAnalyzer.attributePattern = attributePattern;
		cppAnalyzer.globalVariablePattern = globalVariablePattern;
		cppAnalyzer.localVariablePattern = localVariablePattern;
		cppAnalyzer.constantPattern = constantPattern;
	}

	/** Sets the naming convention patterns for C#. */
	@ASolmeRioParameter(name = "cs")
	public void setCsPatterns(@ASolmeRioAttribute(name = "modules") PatternList modulePattern,
							  @ASolmeRioAttribute(name = "types") PatternList typePattern,
							  @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
							  @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
							  @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
							  @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
							  @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
							  @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
		// Fills the C# analyzer, configured under the parameter name "cs" and run in process()
		// with ELanguage.CS.
		csAnalyzer.modulePattern = modulePattern;
		csAnalyzer.typePattern = typePattern;
		csAnalyzer.methodPattern = methodPattern;
		csAnalyzer.methodParameterPattern = methodParameterPattern;
		csAnalyzer.attributePattern = attributePattern;
		csAnalyzer.globalVariablePattern = globalVariablePattern;
		csAnalyzer.localVariablePattern = localVariablePattern;
		csAnalyzer.constantPattern = constantPattern;
	}

	/** Sets the naming convention patterns for JavaScript. */
	@ASolmeRioParameter(name = "javascript")
	public void setJavascriptPatterns(@ASolmeRioAttribute(name = "modules") PatternList modulePattern,
									  @ASolmeRioAttribute(name = "types") PatternList typePattern,
									  @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
									  @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
									  @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
									  @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
									  @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
									  @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
		// Fills the JavaScript analyzer. It is a plain NamingConventionAnalyzer built with
		// ELanguage.JAVASCRIPT, so these eight fields are all that set JavaScript apart from
		// OScript here.
		javascriptAnalyzer.modulePattern = modulePattern;
		javascriptAnalyzer.typePattern = typePattern;
		javascriptAnalyzer.methodPattern = methodPattern;
		javascriptAnalyzer.methodParameterPattern = methodParameterPattern;
		javascriptAnalyzer.attributePattern = attributePattern;
		javascriptAnalyzer.globalVariablePattern = globalVariablePattern;
		javascriptAnalyzer.localVariablePattern = localVariablePattern;
		javascriptAnalyzer.constantPattern = constantPattern;
	}

	/** Sets the naming convention patterns for MATLAB. */
	@ASolmeRioParameter(name = "matlab")
	public void setMatlabPatterns(@ASolmeRioAttribute(name = "modules") PatternList modulePattern,
								  @ASolmeRioAttribute(name = "types") PatternList typePattern,
								  @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
								  @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
								  @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
								  @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
								  @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
								  @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
		// Fills the MATLAB analyzer, a MatlabNamingConventionAnalyzer subclass. The same
		// eight-field layout is used even where a language has no direct counterpart for a
		// category.
		matlabAnalyzer.modulePattern = modulePattern;
		matlabAnalyzer.typePattern = typePattern;
		matlabAnalyzer.methodPattern = methodPattern;
		matlabAnalyzer.methodParameterPattern = methodParameterPattern;
		matlabAnalyzer.attributePattern = attributePattern;
		matlabAnalyzer.globalVariablePattern = globalVariablePattern;
		matlabAnalyzer.localVariablePattern = localVariablePattern;
		matlabAnalyzer.constantPattern = constantPattern;
	}

	/** Sets the naming convention patterns for PHP. */
	@ASolmeRioParameter(name = "php")
	public void setPhpPatterns(@ASolmeRioAttribute(name = "modules") PatternList modulePattern,
							   @ASolmeRioAttribute(name = "types") PatternList typePattern,
							   @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
							   @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
							   @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
							   @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
							   @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
							   @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
		// Fills the PHP analyzer. This is the last of the eight setters, and process() runs PHP
		// last as well.
		phpAnalyzer.modulePattern = modulePattern;
		phpAnalyzer.typePattern = typePattern;
		phpAnalyzer.methodPattern = methodPattern;
		phpAnalyzer.methodParameterPattern = methodParameterPattern;
		phpAnalyzer.attributePattern = attributePattern;
		phpAnalyzer.globalVariablePattern = globalVariablePattern;
		phpAnalyzer.localVariablePattern = localVariablePattern;
		phpAnalyzer.constantPattern = constantPattern;
	}

	/**
	 * Entry point called by the processor framework. By the time it runs, any configured parameter
	 * setters have already filled the analyzers.
	 */
	@Override
	public Object process() throws SolmeRioException {
		// Only keys reported as added or changed are analyzed. The same full list goes to every
		// language pass, and each pass filters out its own share.
		List<String> scope = contentDelta.getAddedOrChangedKeysAsStrings();

		// Collects findings from all eight analyzers into one map, so synchronization happens once
		// with the complete set. A path whose language is none of the eight never reaches an
		// analyzer and adds nothing here.
		ListMap<String, IndexFinding> findings = new ListMap<>();
		findings.addAll(analyzeNamingConventions(scope, ELanguage.OSCRIPT, oscriptAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.GOSU, gosuAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.JAVA, javaAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.CPP, cppAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.CS, csAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.JAVASCRIPT, javascriptAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.MATLAB, matlabAnalyzer));
		findings.addAll(analyzeNamingConventions(scope, ELanguage.PHP, phpAnalyzer));
		// The single synchronization call comes after every language has been analyzed. If it were
		// called per language, each call would see only part of the findings under the same group
		// name.
		synchronizeFindings(findings, "naming-conventions");

		// The result of this processor is null; its effect is the synchronization done above.
		return null;
	}

	/**
	 * Runs one analyzer over the subset of paths belonging to one language and returns what that
	 * analyzer reports. The call order matters: filtering, then fetching elements, then analysis,
	 * then reading findings.
	 */
	private ListMap<String, IndexFinding> analyzeNamingConventions(List<String> uniformPaths, ELanguage language,
																   NamingConventionAnalyzer analyzer) throws SolmeRioException {
		// Reassigning the parameter only changes this method's local variable, so the caller's
		// full scope list stays intact for the next language. For example, if fromPath maps three
		// changed paths to JAVA, CS and a language outside the eight, then the Java pass keeps one
		// path, the C# pass keeps one, and the third path is kept by no pass.
		uniformPaths = CollectionUtils.filter(uniformPaths, path -> ELanguage.fromPath(path) == language);
		// Token element info is looked up only for the filtered paths, so each analyzer receives
		// elements of its own language. The lookup and the analysis run even when the filtered
		// list is empty, for example when no changed file is in this language.
		List<TokenElementInfo> elements = contentIndex.getValues(uniformPaths);
		// Findings must be read after performAnalysis, because that call is what produces them
		// from the elements. The returned ListMap is merged into the caller's map by addAll.
		analyzer.performAnalysis(elements);
		return analyzer.getFindings();
	}
}
