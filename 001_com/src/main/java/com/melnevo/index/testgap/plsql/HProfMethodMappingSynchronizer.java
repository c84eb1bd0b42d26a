package com.melnevo.index.testgap.plsql;

import com.google.common.io.Files;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes the {@link HProfMethodMappingIndex} given changes in the PL/SQL
 * source code. Removes deleted and updates added or changed files: computes the
 * new {@link SourceLocation}s for every method of the changed files and sets the
 * new values.
 */
@ASolmeRioProcessor(description = "Updates the PLSQL method mapping index when method info has changed.")
public class HProfMethodMappingSynchronizer extends SolmeRioProcessorBase {

	/** The separator between the package name and the suffix in file names. */
	private static final char SUFFIX_SEPARATOR = '-';

	private static final String API_SUFFIX = "_API";

	private MethodInfoIndex methodInfoIndex;

	private KeyDelta methodInfoDelta;

	/** The content representation to use. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "Index containing file content.")
	public TokenElementIndex content;

	/** The method mapping index to update. */
	@ASolmeRioFieldParameter(parameter = "hprof-method-mapping", attribute = "rw-index", description = "Index containing method mappings.")
	public HProfMethodMappingIndex mappingIndex;

	/** Method info to use. */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "Index containing method infos.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") MethodInfoIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		methodInfoIndex = newIndex;
		methodInfoDelta = delta;
	}

	@Override
	public Void process() throws StorageException {
		List<String> addedOrChangedPlSqlFiles = onlyPlSqlPaths(methodInfoDelta.getAddedOrChangedKeysAsStrings());
		List<String> deletedPlSqlFiles = onlyPlSqlPaths(methodInfoDelta.getDeletedKeysAsStrings());

		// delete added/changed too as we will override them
		deletedPlSqlFiles.addAll(addedOrChangedPlSqlFiles);

		// Removal is by package-name prefix and file suffix, so the keys contributed by sibling
		// files of the package with another suffix stay.
		for (String deletedPlSqlFile : deletedPlSqlFiles) {
			String keySuffix = ("." + extractSuffix(deletedPlSqlFile)).toUpperCase();
			mappingIndex.removeValues(CollectionUtils.filter(
					mappingIndex.getKeysStartingWith(extractPackageName(deletedPlSqlFile)), key -> key.endsWith(keySuffix)));
		}

		PairList<String, SourceLocation> values = new PairList<>();
		for (AssociatedMethodInfo methodInfo : methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(addedOrChangedPlSqlFiles)) {
			values.add(createMethodKey(methodInfo), getSourceLocation(methodInfo));
		}
		// Runs after the removal above; the reverse order would delete the entries just written.
		mappingIndex.setValues(values);

		return null;
	}

	/** Returns the source location for the given add or changed method. */
	private SourceLocation getSourceLocation(AssociatedMethodInfo methodInfo) throws StorageException {
		// pick source content from current content index
		String uniformPath = methodInfo.getUniformPath();
		// Offsets are converted against the current content index text, so content must reflect
		// the same revision as the method info delta.
		LineOffsetConverter converter = new LineOffsetConverter(
				content.getValue(uniformPath).getText());

		OffsetBasedRegion offsetBasedRegion = methodInfo.getAssociatedRegion();

		// convert to line based region
		int startLine = converter.getLine(offsetBasedRegion.getStart());
		// Start and end offsets are both mapped to lines, giving an inclusive line region, for
		// example offsets 0 to 40 over two lines giving lines 1 to 2.
		int endLine = converter.getLine(offsetBasedRegion.getEnd());

		return new SourceLocation(new LineBasedRegion(startLine, endLine), uniformPath);
	}

	/**
	 * Returns the suffix of the given uniform path. For example: mydir_PKG-HEADER.sql
	 * returns HEADER.
	 */
	private static String extractSuffix(String uniformPath) {
		return StringUtils.getLastPart(getNameWithoutExtension(uniformPath), SUFFIX_SEPARATOR);
	}

	/**
	 * Returns the filename of the given uniform path without the extension. For example: mydir/hello.txt returns hello
	 */
	private static String getNameWithoutExtension(String uniformPath) {
		return StringUtils.removeLastPart(StringUtils.getLastPart(uniformPath, "/"), '.');
	}

	/**
	 * Extracts the package name from the given uniform path: the file name without
	 * extension and suffix, converted to underscores and followed by the API suffix
	 * and a slash.
	 */
	private static String extractPackageName(String uniformPath) {
		// For "dir/MyPkg-BODY.sql" this gives "MyPkg"; it then drops "-BODY" and ends with
		// "MY_PKG_API/" if camelCaseToUnderscored splits before capitals.
		String packageName = Files.getNameWithoutExtension(uniformPath);
		String suffix = StringUtils.getLastPart(packageName, SUFFIX_SEPARATOR);
		packageName = StringUtils.stripSuffix(packageName, SUFFIX_SEPARATOR + suffix);
		return StringUtils.camelCaseToUnderscored(packageName) + API_SUFFIX + "/";
	}

	/**
	 * Returns the plsql method key (package path and upper-case procedure name) for
	 * the given plsql method info.
	 */
	private static String createMethodKey(AssociatedMethodInfo methodInfo) {
		String uniformPath = methodInfo.getUniformPath();
		// Upper-cased together, so the file suffix becomes part of the procedure name, e.g. "proc"
		// in a "-BODY" file gives "PROC.BODY".
		String procedureName = (methodInfo.getMethodName() + "." + extractSuffix(uniformPath)).toUpperCase();
		return extractPackageName(uniformPath) + procedureName;
	}

	/** Filters and returns the paths for the PLSQL language. */
	private static List<String> onlyPlSqlPaths(List<String> uniformPaths) {
		return CollectionUtils.filter(uniformPaths, path -> ELanguage.fromPath(path) == ELanguage.PLSQL);
	}

}
