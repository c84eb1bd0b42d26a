package org.solmerio.engine.index.dependencies.abap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.lib.commons.collections.PairList;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Records the changed ABAP files that hold third-party code in the {@link AbapThirdPartyPathsIndex}. The ABAP object
 * name is the file name up to the first dot (with "#" standing for "/" as in serialized namespaces); objects in the
 * customer namespace (names starting with Z or Y) and in own namespaces (starting with "/") are own code, all others
 * (standard objects) third-party code.
 */
@ASolmeRioProcessor(description = "Records which ABAP files hold third-party code.")
public class AbapThirdPartyPathsSynchronizer extends ContentIndexInputProcessorBase<Object> {

	/** The index of the third-party files. */
	@ASolmeRioFieldParameter(parameter = "abap-third-party-paths", attribute = "rw-index", description = "The ABAP files with third-party code.")
	public AbapThirdPartyPathsIndex thirdPartyPathsIndex;

	@Override
	public Object process() throws SolmeRioException {
		// Every delta path is cleared first, so deleted files and files that became own code drop
		// out; changed third-party files are added again below.
		thirdPartyPathsIndex.removeValues(contentDelta.getAllKeysAsStrings());
		PairList<String, String> thirdPartyPaths = new PairList<>();
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			// The language is decided from the path alone.
			if (ELanguage.fromPath(path) != ELanguage.ABAP) {
				continue;
			}
			String objectName = getObjectName(path);
			if (isThirdPartyObject(objectName)) {
				thirdPartyPaths.add(path, objectName);
			}
		}
		thirdPartyPathsIndex.setValues(thirdPartyPaths);
		return null;
	}

	/** Returns the (upper case) name of the ABAP object of the file. */
	public static String getObjectName(String uniformPath) {
		String fileName = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		int dot = fileName.indexOf('.');
		// A name starting with a dot keeps its full text. "src/#abc#cl_x.clas.abap" gives
		// "/ABC/CL_X", "zreport.prog.abap" gives "ZREPORT".
		if (dot > 0) {
			fileName = fileName.substring(0, dot);
		}
		return fileName.replace('#', '/').toUpperCase(Locale.ROOT);
	}

	/** Returns whether the object lies outside the customer and own namespaces. */
	public static boolean isThirdPartyObject(String objectName) {
		// An empty name counts as own code.
		if (objectName.isEmpty()) {
			return false;
		}
		char first = objectName.charAt(0);
		// Only upper-case letters are compared, so names must already be upper case as from
		// getObjectName; "zfoo" would count as third-party.
		return first != 'Z' && first != 'Y' && first != '/';
	}

	/** Returns the third-party objects among the names. */
	public static List<String> filterThirdPartyObjects(List<String> objectNames) {
		List<String> result = new ArrayList<>();
		for (String name : objectNames) {
			if (isThirdPartyObject(name)) {
				result.add(name);
			}
		}
		return result;
	}
}
