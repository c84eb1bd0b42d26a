/*
 * Builds the list of checkers to run from a fixed set of classes, creating each one by reflection
 * and keeping it according to the include and exclude name lists. Each call creates new instances
 * in the order of CHECKER_CLASSES, so no checker state carries over between calls.
 */
package com.fenreren.tools.artifactchecker;

import com.fenreren.tools.artifactchecker.checker.AddonLibrariesConfChecker;
import com.fenreren.tools.artifactchecker.checker.ChangelogChecker;
import com.fenreren.tools.artifactchecker.checker.FoundationLibrariesConfChecker;
import com.fenreren.tools.artifactchecker.checker.LicenseChecker;
import com.fenreren.tools.artifactchecker.checker.NullAnalysisChecker;
import com.fenreren.tools.artifactchecker.checker.PublicConfigurationsChecker;
import com.fenreren.tools.artifactchecker.checker.ReadmeChecker;
import com.fenreren.tools.artifactchecker.checker.RetrieveChecker;

import java.util.ArrayList;
import java.util.List;

public class CheckerRegistry {
    /**
     * The order here is the order in which ArtifactChecker runs the checkers; each class needs a
     * no-argument constructor that newInstance can reach.
     */
    private static Class<?>[] CHECKER_CLASSES = {
        AddonLibrariesConfChecker.class,
        ChangelogChecker.class,
        FoundationLibrariesConfChecker.class,
        LicenseChecker.class,
        PublicConfigurationsChecker.class,
        ReadmeChecker.class,
        RetrieveChecker.class,
        NullAnalysisChecker.class,
    };

    private static List<Checker> loadCheckers(String[] includeCheckersNames, String[] excludeCheckersNames) {
        final ArrayList<Checker> checkersVect = new ArrayList<>();

        for (final Class<?> c : CHECKER_CLASSES) {
            loadChecker(checkersVect, (Class<? extends Checker>) c, includeCheckersNames, excludeCheckersNames);
        }

        return checkersVect;
    }

    /**
     * The include list wins: when it is set, the exclude list is ignored, so include {a} with
     * exclude {a} still keeps a. Names are compared to getName exactly and case-sensitively. A
     * class that cannot be instantiated is logged and left out, and the rest still load.
     */
    private static <T extends Checker> void loadChecker(ArrayList<Checker> checkersVect, Class<T> clazz, String[] includeCheckersNames, String[] excludeCheckersNames) {
        try {
            Checker checker = clazz.newInstance();
            final String name = checker.getName();
            boolean addChecker;
            if (includeCheckersNames==null) {
                if (excludeCheckersNames==null) {
                    addChecker = true;
                } else {
                    addChecker = !contains(excludeCheckersNames, name);
                }
            } else {
                addChecker = contains(includeCheckersNames, name);
            }
            if (addChecker) {
                checkersVect.add(checker);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            ArtifactChecker.getLogger().error(e.getMessage(), e);
        }
    }

    private static boolean contains(String[] checkersNames, final String name) {
        for (final String checkerName : checkersNames) {
            if (checkerName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static List<Checker> getCheckers(String[] includeCheckersNames, String[] excludeCheckersNames) {
        return loadCheckers(includeCheckersNames, excludeCheckersNames);
    }
}
