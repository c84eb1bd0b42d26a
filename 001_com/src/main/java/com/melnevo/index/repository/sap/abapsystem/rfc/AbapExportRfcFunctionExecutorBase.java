/*
 * Fills the import parameters of an ABAP export RFC function from the system description and the
 * update mode. The base class calls setImportParameters after it has looked up the function and
 * before it runs it. Values set through setImportParameter must be declared by the function
 * module. Values set through setImportParameterIfAvailable are sent only if the function's import
 * list declares that name, so the call still works against a function module that lacks them.
 * Subclasses supply the function module name.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;

public abstract class AbapExportRfcFunctionExecutorBase extends AbapRfcFunctionExecuterBase {

	/**
	 * The names must match the function module's import parameters exactly, because the
	 * availability check compares names with equals.
	 */
	private static final String IMPORT_PARAMETER_EXPORT_CONFIG_ID = "I_EXPORT_CONFIG_ID";
	private static final String IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE = "I_INCLUDE_YZ_NAMESPACE";
	private static final String IMPORT_PARAMETER_CUSTOM_NAMESPACES = "I_CUSTOM_NAMESPACES";
	private static final String IMPORT_PARAMETER_SCI_VARIANT = "I_SCI_VARIANT";
	private static final String IMPORT_PARAMETER_SCI_USER = "I_SCI_USER";
	private static final String IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS = "I_SCI_INCLUDE_PATTERNS";
	private static final String IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS = "I_SCI_EXCLUDE_PATTERNS";
	private static final String IMPORT_PARAMETER_IS_FULL_EXPORT = "I_IS_FULL_EXPORT";
	private static final String IMPORT_PARAMETER_INCLUDE_ENHANCMENTS = "I_INCLUDE_ENHANCMENTS";
	private static final String IMPORT_PARAMETER_INCLUDE_DDIC_OBJECTS = "I_INCLUDE_DDIC_OBJECTS";
	private static final String IMPORT_PARAMETER_INCLUDE_BW_OBJECTS = "I_INCLUDE_BW_OBJECTS";
	private static final String IMPORT_PARAMETER_INCLUDE_MODIFICATIONS = "I_INCLUDE_MODIFICATIONS";
	private static final String IMPORT_PARAMETER_INCLUDE_PATHS_FOR_ALL_OBJECTS = "I_INCLUDE_ALL_PATHS";
	private static final String IMPORT_PARAMETER_ADD_TEST_COVERAGE = "I_ADD_TEST_COVERAGE";
	private static final String IMPORT_PARAMETER_CLEAR_TEST_COVERAGE = "I_CLEAR_TEST_COVERAGE";

	/**
	 * Sent to the function as I_EXPORT_CONFIG_ID.
	 */
	private final String exportHistoryId;
	private final EUpdateMode updateMode;

	public AbapExportRfcFunctionExecutorBase(String configurationId, String abapRfcFunctionModule,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption,
			String exportHistoryId, EUpdateMode updateMode) {
		super(configurationId, abapRfcFunctionModule, abapSystemDescription, globalSapOption);
		this.exportHistoryId = exportHistoryId;
		this.updateMode = updateMode;
	}

	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_EXPORT_CONFIG_ID, exportHistoryId);
		setImportParameter(IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE,
				abapSystemDescription.includeDefaultCustomNamespace);
		// Namespaces are always sent in upper case.
		setImportParameter(IMPORT_PARAMETER_CUSTOM_NAMESPACES,
				abapSystemDescription.addtionalCustomNamespaces.toUpperCase());

		// True for every mode except INCREMENT.
		setImportParameter(IMPORT_PARAMETER_IS_FULL_EXPORT, updateMode.isFullExport());

		// INITIAL and RECOVERY disable the code inspector, so no SCI parameters are set for them.
		if (updateMode.enableCodeInspector) {
			setImportParameter(IMPORT_PARAMETER_SCI_VARIANT, abapSystemDescription.codeInspectorVariantName);
			setImportParameter(IMPORT_PARAMETER_SCI_USER, abapSystemDescription.codeInspectorVariantUser);
			setImportParameterIfAvailable(IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorInclude));
			setImportParameterIfAvailable(IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorExclude));
		}

		// Enhancements are always requested whenever the function declares the parameter.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_ENHANCMENTS, true);
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_MODIFICATIONS,
				abapSystemDescription.includeModifications);
		// Paths for all objects are sent only for full exports; with the option on and mode
		// INCREMENT, false is sent.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_PATHS_FOR_ALL_OBJECTS,
				abapSystemDescription.includePathsForAllObjects && updateMode.isFullExport());

		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_DDIC_OBJECTS,
				abapSystemDescription.includeDdicObjects);
		// Set unconditionally, so the function module must declare this parameter.
		setImportParameter(IMPORT_PARAMETER_INCLUDE_BW_OBJECTS, abapSystemDescription.includeBwObjects);

		// When coverage is not included for this mode, both coverage parameters are left unset.
		if (abapSystemDescription.isIncludeTestCoverage(updateMode)) {
			setImportParameter(IMPORT_PARAMETER_ADD_TEST_COVERAGE, true);
			setImportParameter(IMPORT_PARAMETER_CLEAR_TEST_COVERAGE, abapSystemDescription.clearTestCoverage);
		}
	}
}
