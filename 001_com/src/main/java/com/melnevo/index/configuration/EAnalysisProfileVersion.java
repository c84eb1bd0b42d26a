/*
 * Chains rewrites of a stored analysis profile's XML text, with one enum constant per profile
 * version, each overriding migrate to turn the text it receives into the layout its own version
 * expects. Many constants build FindingReplacement, OptionReplacement, OptionDeletion or
 * FindingDeletion objects and hand them to an XMLMigrator, while a few edit the string directly
 * with regular expressions. Several steps depend on the languages listed in the profile, which
 * getLanguagesInUse reads through LANGUAGE_PATTERN. Later steps look up names and groups produced
 * by earlier ones, so a constant's position is part of its meaning, and CURRENT_VERSION resolves
 * to whichever constant is last.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.LanguageFilteredCompositeXmlMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MigrationUtils;
import com.melnevo.core.migration.XMLMigrator;
import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.migration.GlobalOptionDeletionMigration;
import com.melnevo.index.migration.GlobalOptionMigrationBase;
import com.melnevo.index.migration.MigrateVersion19BranchCoverage;
import com.melnevo.index.migration.MigrateVersion27BranchCoverage;
import com.melnevo.index.migration.MigrateVersion28PythonCommentAnalysis;
import com.melnevo.index.migration.MigrateVersion30SimulinkMetrics;
import com.melnevo.index.migration.MigrationVersion49ReviewAnalysisGroups;
import com.melnevo.index.migration.PythonCompatibilityGroupMigration;
import com.melnevo.index.migration.ToolDeletionMigrator;
import com.melnevo.index.migration.finding.FindingDeletion;
import com.melnevo.index.migration.finding.FindingMigrationDescription;
import com.melnevo.index.migration.finding.FindingRelocation;
import com.melnevo.index.migration.finding.FindingReplacement;
import com.melnevo.index.migration.finding.OptionDeletion;
import com.melnevo.index.migration.finding.OptionReplacement;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.analysis.comments.CommentCompletenessAnalyzerBase;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.IRegexReplacement;
import org.solmerio.lib.commons.string.RegexReplacement;
import org.solmerio.lib.commons.string.RegexReplacementProcessor;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;

/**
 * Enumeration of the different versions of {@link AnalysisProfile}s. Old
 * configurations are migrated up to the current version in the enum order.
 */
public enum EAnalysisProfileVersion implements IXmlFileVersion<AnalysisProfile> {

	/** Version 1.0.0 (dummy version). */
	VERSION_1_0_0 {
		// Nothing comes before the first version, so calling migrate on it fails with a
		// MigrationException and returns no text.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_2}. */
	ANALYSIS_PROFILE_VERSION_2 {
		// Returns the input as is; the constant still holds a position in the enum order, which
		// the later constants and CURRENT_VERSION depend on.
		@Override
		public String migrate(String xml) {
			// Dummy migration without changes to the layout.
			return xml;
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_3}. */
	ANALYSIS_PROFILE_VERSION_3 {
		// Rewrites every occurrence of the old package prefix anywhere in the text, not only
		// inside particular elements, so any persisted class name under that prefix ends up under
		// the new package.
		@Override
		public String migrate(String xml) {
			// We renamed a package of some classes that are persisted to the analysis profile.
			return xml.replaceAll("org.solmerio.lib.scanner", "eu.cqse.check.framework.scanner");
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_4}. */
	ANALYSIS_PROFILE_VERSION_4 {
		@Override
		public String migrate(String xml) {
			// Each call cuts one finding entry, matched by its exact name, and appends it to the
			// end of the named group's options; a name with no matching entry leaves the text
			// unchanged.
			xml = moveFinding(xml, "Primitive value is unboxed and coerced for ternary operator",
					"Performance (Findbugs)");
			xml = moveFinding(xml, "compareTo()/compare() returns Integer.MIN_VALUE", "Bad practice (Findbugs)");

			// The version-4 replacement list is declared below the constants; reading it here
			// works because migrate runs only after the enum's static fields have been
			// initialised.
			return new RegexReplacementProcessor(VERSION4_FINDBUGS_REPLACEMENTS).process(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_5}. */
	ANALYSIS_PROFILE_VERSION_5 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Hands the tool identifier and the twelve group names of the version-5 list to
			// ToolDeletionMigrator; its returned string becomes this version's text.
			return new ToolDeletionMigrator("PC_LINT", VERSION5_PC_LINT_GROUPS).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_6}. */
	ANALYSIS_PROFILE_VERSION_6 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Runs the three replacements of the version-6 array; the second one maps a single old
			// finding onto two new findings in the same target group.
			return new XMLMigrator(VERSION6_PMD_REPLACEMENTS).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_7}. */
	ANALYSIS_PROFILE_VERSION_7 {
		@Override
		public String migrate(String xml) {
			// The pattern includes the closing tag, so only an entry whose text is exactly the old
			// name is renamed; for example 'Avoid unused private fields (Java)', which version 6
			// creates, does not match because '</string>' must follow the name directly.
			return new RegexReplacementProcessor(
					Arrays.asList(new RegexReplacement("<string>Avoid unused private fields</string>",
							"<string>Avoid unused private fields (C#)</string>"))).process(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_8}. */
	ANALYSIS_PROFILE_VERSION_8 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Each FindingReplacement here takes old name, old group, new name and new group in
			// that order, as in the later constants; both findings leave the per-language built-in
			// groups.
			return new XMLMigrator(
					new FindingReplacement("Star import", "Java checks (built-in)",
							"No star imports", "Bad practice"),
					new FindingReplacement("GetHashCode() and Equals()", "C# checks (built-in)",
							"Override GetHashCode on overriding Equals", "Correctness")).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_9}. */
	ANALYSIS_PROFILE_VERSION_9 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Delegates to deleteMissingBracesFinding, so the braces finding leaves 'Code
			// formatting' only when every language in the profile is ABAP or Python; a profile
			// that also lists Java keeps it.
			return deleteMissingBracesFinding(xml, "Code formatting",
					EnumSet.of(ELanguage.ABAP, ELanguage.PYTHON));
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_10}. */
	ANALYSIS_PROFILE_VERSION_10 {
		@Override
		public String migrate(String xml) throws MigrationException {
			List<ELanguage> languages = getLanguagesInUse(xml);
			// One supported language in use is enough to keep the comment completeness group; a
			// profile with no languages element yields an empty list, anyMatch is then false, and
			// the group is removed.
			if (languages.stream().anyMatch(CommentCompletenessAnalyzerBase.SUPPORTED_LANGUAGES::contains)) {
				return xml;
			}

			// Reached only when no language in use belongs to the analyzer's supported set.
			xml = ToolDeletionMigrator.removeAnalysisGroups(xml, "Comment completeness");
			return xml;
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_11}. */
	ANALYSIS_PROFILE_VERSION_11{
		@Override
		public String migrate(String xml) throws MigrationException {
			// The name stays the same and only the group changes; the old group must be the one
			// the profile holds for this entry, since name and group are given together.
			return new XMLMigrator(
					new FindingReplacement("Override GetHashCode on overriding Equals", "Bad practice",
							"Override GetHashCode on overriding Equals", "Correctness")).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_12}. */
	ANALYSIS_PROFILE_VERSION_12{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Moves rules from the built-in check groups into their respective groups on the rule level
			String migrated = new XMLMigrator(
					new FindingReplacement("Missing virtual destructor", "C++ checks (built-in)",
							"Missing virtual destructor", "Correctness"),
					new FindingReplacement("Public class attribute", "Java checks (built-in)",
							"Public class attribute", "Bad practice",
							new OptionReplacement("Annotation filter for public fields",
									"Java checks (built-in)", "Annotation filter for public fields", "Bad practice")),
					new FindingReplacement("Multiple top-level classes", "Java checks (built-in)",
							"Multiple top-level classes", "Bad practice"),
					new FindingReplacement("hashCode() and equals()", "Java checks (built-in)",
							"hashCode() and equals()", "Bad practice"),
					new FindingReplacement("Usage of the var keyword", "C# checks (built-in)",
							"Usage of the var keyword", "Bad practice"))
					.migrate(xml);

			// Removal runs on the already migrated text, after the migrator call above has moved
			// the listed findings out of this group.
			migrated = ToolDeletionMigrator.removeAnalysisGroups(migrated, "C# checks (built-in)");

			return migrated;
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_13}. */
	ANALYSIS_PROFILE_VERSION_13{
		// The removal takes group names as varargs, so both groups go in one call.
		@Override
		public String migrate(String xml) throws MigrationException {
			// Deletes all instances of the unused dummy groups "Group 1" and "Group 2"
			return ToolDeletionMigrator.removeAnalysisGroups(xml, "Group 1", "Group 2");
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_14}. */
	ANALYSIS_PROFILE_VERSION_14{
		@Override
		public String migrate(String xml) throws MigrationException {
			// The "Comment Completeness Assessment" option was renamed
			OptionReplacement replacement = new OptionReplacement("Comment completeness assessment",
					"Comment completeness", "Comment Completeness Assessment", "Comment completeness");
			// Only the capitalisation of the option name changes; old and new group arguments are
			// the same.
			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_15}. */
	ANALYSIS_PROFILE_VERSION_15{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Renames the "Test Coverage" option to the "Line Coverage" option
			OptionReplacement replacement = new OptionReplacement("Test Coverage",
					"Test Coverage", "Line Coverage", "Test Coverage");
			// Old and new group are identical here, so only the option's name changes.
			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_16}. */
	ANALYSIS_PROFILE_VERSION_16{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Both findings leave the C++ built-in group for 'Bad practice' under their existing
			// names.
			FindingReplacement gotoReplacement = new FindingReplacement("Usage of goto",
					"C++ checks (built-in)", "Usage of goto", "Bad practice");
			FindingReplacement exceptionNotCaughtByRefereneReplacement = new FindingReplacement(
					"Exception not caught by reference", "C++ checks (built-in)",
					"Exception not caught by reference", "Bad practice");

			return new XMLMigrator(gotoReplacement, exceptionNotCaughtByRefereneReplacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_17}. */
	ANALYSIS_PROFILE_VERSION_17{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Without the suffix this finding would share both name and group with the Java
			// 'Public class attribute' that version 12 placed in 'Bad practice'.
			FindingReplacement publicClassAttributeReplacement = new FindingReplacement(
					"Public class attribute", "C++ checks (built-in)", "Public class attribute (C++)",
					"Bad practice");

			// One old finding description maps to a list of two new ones, so a profile with the
			// combined check ends up with both the top-level name check and the multiple-classes
			// check in 'Bad practice'.
			FindingReplacement topLevelClassReplacement = new FindingReplacement(
					Arrays.asList(new FindingMigrationDescription("Multiple classes in one file",
							"C++ checks (built-in)")),
					Arrays.asList(
							new FindingMigrationDescription("Top-level class name (C++)", "Bad practice"),
							new FindingMigrationDescription("Multiple classes in one file (C++)", "Bad practice")));

			FindingReplacement missingHeaderProtectionReplacement = new FindingReplacement(
					"Missing header protection", "C++ checks (built-in)", "Missing header protection",
					"Correctness");

			String migrated = new XMLMigrator(publicClassAttributeReplacement, topLevelClassReplacement,
					missingHeaderProtectionReplacement).migrate(xml);

			// The C++ built-in group is removed only after the migrator call above has moved all
			// three findings out of it.
			return ToolDeletionMigrator.removeAnalysisGroups(migrated, "C++ checks (built-in)");
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_18}. */
	ANALYSIS_PROFILE_VERSION_18{
		@Override
		public String migrate(String xml) throws MigrationException {
			// OptionReplacement renames an option entry and FindingReplacement a finding entry;
			// both new names gain the 'Java' prefix while staying in the same group.
			OptionReplacement firstReplacement = new OptionReplacement(
					"Unwanted methods", "Bad practice", "Java Unwanted Methods", "Bad practice");

			FindingReplacement secondReplacement = new FindingReplacement(
					"Unwanted method calls", "Bad practice", "Java Unwanted Method Calls", "Bad practice");

			return new XMLMigrator(firstReplacement, secondReplacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_19}. */
	ANALYSIS_PROFILE_VERSION_19{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new MigrateVersion19BranchCoverage().migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_20}. */
	ANALYSIS_PROFILE_VERSION_20{
		@Override
		public String migrate(String xml) throws MigrationException {
			// The new name set here is the one version 22 later looks up when moving the finding
			// into 'Exception Handling'.
			FindingReplacement replacement = new FindingReplacement(
					"Don't throw Throwable, Error or RuntimeException", "Bad practice",
					"Throw of generic exception", "Bad practice");

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_21}. */
	ANALYSIS_PROFILE_VERSION_21{
		@Override
		public String migrate(String xml) throws MigrationException {
			// The new name set here is the old name version 29 expects when moving the finding to
			// 'Test Conventions'.
			FindingReplacement replacement = new FindingReplacement(
					"Use assertFalse instead of assertTrue with inverted condition (and vice versa)!",
					"Bad practice", "Avoid inverted conditions", "Bad practice");

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_22}. */
	ANALYSIS_PROFILE_VERSION_22{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Three findings move into 'Exception Handling' under their existing names; version 34
			// then renames two of them inside that group.
			FindingReplacement replacement1 = new FindingReplacement("Catch of generic exception",
					"Bad practice", "Catch of generic exception", "Exception Handling");

			FindingReplacement replacement2 = new FindingReplacement("Throw of generic exception",
					"Bad practice", "Throw of generic exception", "Exception Handling");

			FindingReplacement replacement3 = new FindingReplacement("Custom exception class",
					"Bad practice", "Custom exception class", "Exception Handling");

			return new XMLMigrator(replacement1, replacement2, replacement3).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_23}. */
	ANALYSIS_PROFILE_VERSION_23{
		@Override
		public String migrate(String xml) throws MigrationException {

			FindingReplacement replacement1 = new FindingReplacement(
					"Logger was specified with a different class", "Bad practice",
					"Specify new Logger instances with current class", "Bad practice");

			// This finding lives in its own SQL script group, named the same on both sides;
			// version 50 later drops the trailing period from the new name given here.
			FindingReplacement replacement2 = new FindingReplacement(
					"Search for sub-queries wihtout parantheses.", "Bad Practice (SQLScript)",
					"Search for sub-queries without parentheses.", "Bad Practice (SQLScript)");

			return new XMLMigrator(replacement1, replacement2).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_24}. */
	ANALYSIS_PROFILE_VERSION_24{
		@Override
		public String migrate(String xml) throws MigrationException {

			// Apart from the first entry, which also renames its list option, these entries change
			// only capitalisation or spelling; the two 'Unclosed Cursors' entries differ only in
			// group, because each replacement targets a single group and the finding occurs in
			// both.
			FindingReplacement[] replacements = new FindingReplacement[] {

					new FindingReplacement("Suspicous Statements", "Security", "Suspicious Statements", "Security",
							new OptionReplacement("Suspicous Statements - List of Statements", "Security",
									"Suspicious Statements - List of Statements", "Security")),
					new FindingReplacement("Bad Assignments", "Bad practice", "Bad assignments", "Bad practice"),
					new FindingReplacement("Inner Type Visiblity", "Bad practice", "Inner type visiblity",
							"Bad practice"),
					new FindingReplacement("Java Unwanted Method Calls", "Bad practice",
							"Java unwanted method calls", "Bad practice"),
					new FindingReplacement("Multiple Assignments", "Bad practice", "Multiple assignments",
							"Bad practice"),
					new FindingReplacement("Too Many Constructors", "Bad practice", "Too many constructors",
							"Bad practice"),
					new FindingReplacement("Too Many Imports", "Bad practice", "Too many imports", "Bad practice"),
					new FindingReplacement("Number of Method Parameters", "Bad practice",
							"Number of method parameters", "Bad practice"),
					new FindingReplacement("Too Many Methods", "Bad practice", "Too many methods", "Bad practice"),
					new FindingReplacement("Package Name Mismatch", "Bad practice", "Package name mismatch",
							"Bad practice"),
					new FindingReplacement("Same Package Import", "Bad practice", "Same package import",
							"Bad practice"),
					new FindingReplacement("Java Unwanted Imports", "Bad practice", "Java unwanted imports",
							"Bad practice"),

					new FindingReplacement("Internet Explorer Compatibility Check", "Cross-Browser Compatibility",
							"Internet Explorer compatibility check", "Cross-Browser Compatibility"),

					new FindingReplacement("Javascript Unwanted Method Calls", "Bad practice",
							"Javascript unwanted method calls", "Bad practice"),

					new FindingReplacement("Use Consistent Form for String Literals", "Bad practice",
							"Use consistent form for String literals", "Bad practice"),

					new FindingReplacement("Unclosed Cursors", "IFS Checks", "Unclosed cursors", "IFS Checks"),
					new FindingReplacement("Unclosed Cursors", "Bad practice", "Unclosed cursors", "Bad practice") };

			return new XMLMigrator(replacements).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_25}. */
	ANALYSIS_PROFILE_VERSION_25{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Moves the finding into 'Test Conventions', which is the old group version 36 uses
			// when renaming it.
			FindingReplacement replacement = new FindingReplacement("Avoid ignoring JUnit tests", "Bad practice",
					"Avoid ignoring JUnit tests", "Test Conventions");

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_26}. */
	ANALYSIS_PROFILE_VERSION_26 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The finding rename and the option rename belong together: the option's new name
			// starts with the finding's new name followed by ': max. parameters'.
			FindingReplacement replacement1 = new FindingReplacement(
					"Number of method parameters", "Bad practice", "Methods should not have too many parameters (Java)",
					"Bad practice");
			OptionReplacement replacement2 = new OptionReplacement("Maximum number of parameters", "Bad practice",
					"Methods should not have too many parameters (Java): max. parameters", "Bad practice");

			return new XMLMigrator(replacement1, replacement2).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_27}. */
	ANALYSIS_PROFILE_VERSION_27 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new MigrateVersion27BranchCoverage().migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_28}. */
	ANALYSIS_PROFILE_VERSION_28 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionReplacement replacement = new OptionReplacement(
					"Report findings for potentially unused parameters", "Unused variable or parameter",
					"Only analyze parameters of static and private methods", "Unused variable or parameter");

			// The option rename runs first and its output is what the comment analysis migration
			// receives, so that second stage works on text that already carries the renamed
			// option.
			String firstStage = new XMLMigrator(replacement).migrate(xml);

			return new MigrateVersion28PythonCommentAnalysis().migrate(firstStage);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_29}. */
	ANALYSIS_PROFILE_VERSION_29 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// 'Avoid inverted conditions' is the name version 21 introduced; both findings move
			// from 'Bad practice' into 'Test Conventions' under unchanged names.
			FindingReplacement replacement1 = new FindingReplacement(
					"Avoid inverted conditions", "Bad practice", "Avoid inverted conditions", "Test Conventions");
			FindingReplacement replacement2 = new FindingReplacement(
					"Never check for more than one condition in assert statements", "Bad practice",
					"Never check for more than one condition in assert statements", "Test Conventions");

			return new XMLMigrator(replacement1, replacement2).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_30}. */
	ANALYSIS_PROFILE_VERSION_30 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement = new FindingReplacement(
					"Namespaces should no be imported as a whole", "Bad practice",
					"Namespaces should not be imported as a whole", "Bad practice");

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_31}. */
	ANALYSIS_PROFILE_VERSION_31 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Five options are deleted and eleven moved; the moves keep each option's name and
			// change only its group, and they run in both directions between the errors,
			// best-practice and stylistic groups, so each move names its own source group.
			OptionDeletion deprecatedRule1 =
				new OptionDeletion("label-undefined", "TSLint errors (JavaScript)");

			OptionDeletion deprecatedRule2 =
					new OptionDeletion("no-constructor-vars", "TSLint errors (JavaScript)");

			OptionDeletion deprecatedRule3 =
					new OptionDeletion("no-duplicate-key", "TSLint errors (JavaScript)");

			OptionDeletion deprecatedRule4 =
					new OptionDeletion("no-unreachable", "TSLint errors (JavaScript)");

			OptionDeletion deprecatedRule5 =
					new OptionDeletion("use-strict", "TSLint best practice (JavaScript)");

			OptionReplacement movedRule1 = new OptionReplacement("no-empty", "TSLint errors (JavaScript)",
					"no-empty", "TSLint best practice (JavaScript)");

			OptionReplacement movedRule2 = new OptionReplacement("no-unused-variable", "TSLint errors (JavaScript)",
					"no-unused-variable", "TSLint best practice (JavaScript)");

			OptionReplacement movedRule3 = new OptionReplacement("no-use-before-declare", "TSLint errors (JavaScript)",
					"no-use-before-declare", "TSLint best practice (JavaScript)");

			OptionReplacement movedRule4 = new OptionReplacement("semicolon", "TSLint stylistic (JavaScript)",
					"semicolon", "TSLint best practice (JavaScript)");

			OptionReplacement movedRule5 = new OptionReplacement("no-null-keyword", "TSLint best practice (JavaScript)",
					"no-null-keyword", "TSLint stylistic (JavaScript)");

			OptionReplacement movedRule6 = new OptionReplacement("ban", "TSLint best practice (JavaScript)",
					"ban", "TSLint errors (JavaScript)");

			OptionReplacement movedRule7 = new OptionReplacement("forin", "TSLint best practice (JavaScript)",
					"forin", "TSLint errors (JavaScript)");

			OptionReplacement movedRule8 = new OptionReplacement("no-any", "TSLint best practice (JavaScript)",
					"no-any", "TSLint errors (JavaScript)");

			OptionReplacement movedRule9 = new OptionReplacement("no-string-literal", "TSLint best practice (JavaScript)",
					"no-string-literal", "TSLint errors (JavaScript)");

			OptionReplacement movedRule10 = new OptionReplacement("radix", "TSLint best practice (JavaScript)",
					"radix", "TSLint errors (JavaScript)");

			OptionReplacement movedRule11 = new OptionReplacement("triple-equals", "TSLint best practice (JavaScript)",
					"triple-equals", "TSLint errors (JavaScript)");

			// All sixteen deletions and moves are passed to a single XMLMigrator.
			return new XMLMigrator(deprecatedRule1, deprecatedRule2, deprecatedRule3,
					deprecatedRule4, deprecatedRule5, movedRule1, movedRule2, movedRule3,
					movedRule4, movedRule5, movedRule6, movedRule7,
					movedRule8, movedRule9, movedRule10, movedRule11).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_32}. */
	ANALYSIS_PROFILE_VERSION_32{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Unlike versions 19 and 27, which call their migration classes directly on the
			// string, this one wraps the metrics migration in an XMLMigrator.
			return new XMLMigrator(new MigrateVersion30SimulinkMetrics()).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_33}. */
	ANALYSIS_PROFILE_VERSION_33{
		@Override
		public String migrate(String xml) throws MigrationException {
			// FindingRelocation receives these fifteen languages together with the old and new
			// group names of the braces finding.
			EnumSet<ELanguage> languages = EnumSet.of(ELanguage.ADA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVA,
					ELanguage.JAVASCRIPT, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.RUST, ELanguage.PHP,
					ELanguage.OPEN_CL, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.DELPHI, ELanguage.COBOL,
					ELanguage.OSCRIPT);

			FindingRelocation replacement = new FindingRelocation("Missing braces for block statements",
					"Code formatting", "Formatting", "Code Anomalies", languages);

			return new XMLMigrator(replacement).migrate(xml);
		}
	},
	
	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_34}. */
	ANALYSIS_PROFILE_VERSION_34{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Version 22 placed both findings in 'Exception Handling', which is why that group,
			// not 'Bad practice', is the old group here.
			FindingReplacement replacement1 = new FindingReplacement("Throw of generic exception",
					"Exception Handling", "Throw of generic exception in Java", "Exception Handling");

			FindingReplacement replacement2 = new FindingReplacement("Custom exception class",
					"Exception Handling", "Custom Exception Definition", "Exception Handling");

			return new XMLMigrator(replacement1, replacement2).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_35}. */
	ANALYSIS_PROFILE_VERSION_35{
		@Override
		public String migrate(String xml) throws MigrationException {
			// The option's name begins with the finding's name, so both are renamed in this step
			// and the option name still starts with the new finding name.
			FindingReplacement replacement1 = new FindingReplacement("Annotation in JUnit 4 test class missing",
					"Test Conventions", "Annotation in JUnit test class missing", "Test Conventions");

			OptionReplacement replacement2 = new OptionReplacement(
					"Annotation in JUnit 4 test class missing: Test class name pattern", "Test Conventions",
					"Annotation in JUnit test class missing: Test class name pattern", "Test Conventions");

			return new XMLMigrator(replacement1, replacement2).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_36}. */
	ANALYSIS_PROFILE_VERSION_36{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Version 25 moved this finding into 'Test Conventions', which is the old group looked
			// up here.
			return new XMLMigrator(
					new FindingReplacement("Avoid ignoring JUnit tests", "Test Conventions",
							"Avoid ignored or disabled JUnit tests", "Test Conventions")).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_37}. */
	ANALYSIS_PROFILE_VERSION_37{
		@Override
		public String migrate(String xml) throws MigrationException {
			// The option keeps its group, so one local serves as both the old and the new group
			// name.
			String groupName = "Bad practice";

			IXmlMigration replacement = new OptionReplacement("Switch/case without default", groupName,
					"Switch statement without default case", groupName);

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_38}. */
	ANALYSIS_PROFILE_VERSION_38{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Deletes all option entries of the Parameter-Name Pattern
			String name = "Parameter-Name Pattern";
			String groupName = "Nordex Simulink Naming Conventions";

			IXmlMigration replacement = new OptionDeletion(name, groupName);

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_39}. */
	ANALYSIS_PROFILE_VERSION_39 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Version 6 moved 'Unused imports' into 'Bad practice', which is the group this rename
			// looks in.
			return new XMLMigrator(new FindingReplacement("Unused imports", "Bad practice",
					"Unused/Duplicated imports", "Bad practice")).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_40}. */
	ANALYSIS_PROFILE_VERSION_40 {
		@Override
		public String migrate(String xml) {
			// LANGUAGE_PATTERN locates the languages element; a profile without one passes through
			// unchanged.
			Matcher matcher = LANGUAGE_PATTERN.matcher(xml);
			if (matcher.find()) {
				String languagesString = matcher.group(0);
				// The check is a plain substring test on the whole matched element text, not on
				// individual language entries.
				if (languagesString.contains("MAGIK")) {
					// Discard configurations that use MAGIK
					return null;
				}
			}
			return xml;
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_41}. */
	ANALYSIS_PROFILE_VERSION_41 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Same rule as version 9 with another group: the braces finding in 'Formatting' is
			// deleted only when COBOL is the only language found, or when none are found.
			return deleteMissingBracesFinding(xml, "Formatting", EnumSet.of(ELanguage.COBOL));
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_42}. */
	ANALYSIS_PROFILE_VERSION_42 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionReplacement replacement = new OptionReplacement(
					"Missing AUTHORITY-CHECK in reports/programs - Alternative authority check statemetns",
					"Security",
					"Missing AUTHORITY-CHECK in reports/programs - Alternative authority check statements",
					"Security");
			return new XMLMigrator(replacement).migrate(xml);
		}
	},
	
	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_43}. */
	ANALYSIS_PROFILE_VERSION_43 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Takes the name produced by version 24 as its old name.
			return new XMLMigrator(new FindingReplacement("Inner type visiblity", "Bad practice",
					"Inner type visibility", "Bad practice")).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_44}. */
	ANALYSIS_PROFILE_VERSION_44 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new FindingReplacement("Switch statements have to contain at least two switch-clauses",
							"Bad practice", "Switch statement with single possible execution path", "Bad practice"),
					new FindingReplacement("Switch statements have to be well formed.", "Bad practice",
							"Switch statements should not contain unexpected constructs", "Bad practice"))
					.migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_45}. */
	ANALYSIS_PROFILE_VERSION_45 {
		// Inside the entity-escaped text, 'yellowThreshold&quot;:5.0' becomes
		// 'yellowThreshold&quot;:5', while '5.05' stays as it is because the lookahead forbids a
		// digit right after the '.0'.
		@Override
		public String migrate(String xml) {
			// Removes the ".0" decimal digits from the yellow and red thresholds
			return xml
					.replaceAll("yellowThreshold\\&quot;:(\\d*)\\.0(?!\\d)", "yellowThreshold&quot;:$1")
					.replaceAll("redThreshold\\&quot;:(\\d*)\\.0(?!\\d)", "redThreshold&quot;:$1");
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_46}. */
	ANALYSIS_PROFILE_VERSION_46 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new FindingReplacement("Unused/Duplicated imports", "Bad practice",
							"Unused/duplicated imports (Java)", "Bad practice"),
					new FindingReplacement("Unused/Duplicated Imports", "Bad practice",
							"Unused/duplicated imports (JavaScript)", "Bad practice"))
					.migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_47}. */
	ANALYSIS_PROFILE_VERSION_47{
		@Override
		public String migrate(String xml) throws MigrationException {
			// The anonymous subclass renames the global option passed to the constructor and
			// rewrites its value through the two hooks below.
			GlobalOptionMigrationBase predifinedMacroOptionMigrator = new GlobalOptionMigrationBase(
					"C/C++ predefined macros") {
				@Override
				protected String transformOptionName() {
					return "Predefined Preprocessor Macros";
				}

				@Override
				protected String transformOptionValue(String textContent) {
					// Example: a value with the line 'A=1, B' followed by 'C = 2' yields three
					// lines, '#define A 1', '#define B' and '#define C 2', joined with newlines.
					List<String> resultLines = new ArrayList<>();
					for (String line : StringUtils.splitLinesAsList(textContent)) {
						// Commas and line breaks both separate entries, so each produced line
						// holds one definition.
						for (String entryInLine : line.split(",")) {
							resultLines.add(migrateOptionEntry(entryInLine));
						}
					}
					return StringUtils.concat(resultLines, "\n");
				}

				private String migrateOptionEntry(String entryInLine) {
					// The limit of 2 splits only at the first '=', so 'X=a=b' keeps 'a=b' as the
					// macro value.
					String[] parts = entryInLine.trim().split("=", 2);
					// An entry without '=' becomes a definition with no value.
					if (parts.length < 2) {
						return "#define " + parts[0].trim();
					} else {
						return "#define " + parts[0].trim() + " " + parts[1].trim();
					}
				}
			};

			return new XMLMigrator(predifinedMacroOptionMigrator).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_48}. */
	ANALYSIS_PROFILE_VERSION_48{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new FindingReplacement("Calling euqals()/toString() on array", "Correctness",
							"Calling equals()/toString() on array", "Correctness")).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_49}. */
	ANALYSIS_PROFILE_VERSION_49{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Deletes a global option, so no group name is involved.
			return new XMLMigrator(new GlobalOptionDeletionMigration("Enable Simulink support")).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_50}. */
	ANALYSIS_PROFILE_VERSION_50{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Many entries here only drop a trailing period or turn 'shall' into 'should'; the
			// option of the input-parameter group is renamed alongside its finding so the option's
			// name still begins with the finding's.
			return new XMLMigrator(
					new FindingReplacement("Methods should not have arrays as arguments.", "Bad practice",
							"Methods should not have arrays as arguments", "Bad practice"),
					new FindingReplacement("All declarations shall have the same function signature", "Bad practice",
							"All declarations should have the same function signature", "Bad practice"),
					new FindingReplacement("Assembler Encapsulation", "Bad practice",
							"Assembler encapsulation", "Bad practice"),
					new FindingReplacement("Function types shall be in prototype form", "Bad practice",
							"Function types should be in prototype form", "Bad practice"),
					new FindingReplacement("Multiple Declarations of Extern Objects/Functions", "Bad practice",
							"Multiple declarations of extern objects/functions",
							"Bad practice"),
					new FindingReplacement("`sizeof()` operands shall not have potential side effects",
							"Bad practice",
							"`sizeof()` operands should not have potential side effects", "Bad practice"),
					new FindingReplacement(
							"Use of enclosing braces, partial array initialization, multiple initialization of array elements.",
							"Bad practice",
							"Use of enclosing braces, partial array initialization, multiple initialization of array elements",
							"Bad practice"),
					new FindingReplacement("The standard header file `setjmp.h` shall not be used",
							"Bad practice",
							"The standard header file `setjmp.h` should not be used", "Bad practice"),
					new FindingReplacement("The standard header file `signal.h` shall not be used",
							"Bad practice",
							"The standard header file `signal.h` should not be used", "Bad practice"),
					new FindingReplacement("Forbidded system calls", "Bad practice",
							"Forbidden system calls", "Bad practice"),
					new FindingReplacement("Every line starting with '#' has to be valid preprocessing directive.",
							"Bad practice",
							"Every line starting with '#' has to be a valid preprocessing directive",
							"Bad practice"),
					new FindingReplacement("Switch clauses have to be directly enclosed by a body of switch statement.",
							"Bad practice",
							"Switch clauses have to be directly enclosed by a body of switch statement",
							"Bad practice"),
					new FindingReplacement(
							"Switch statement should have a default label as last switch label.",
							"Readability",
							"Switch statement should have a default label as last switch label", "Readability"),
					new FindingReplacement("Throw of generic exception in CS.", "Exception Handling",
							"Throw of generic exception in CS", "Exception Handling"),

					// Hana HANA View rules
					new FindingReplacement("Prefix of input paramters", "HANA View Identifier Prefix",
							"Prefix of input parameters", "HANA View Identifier Prefix"),
					new OptionReplacement("Prefix of input paramters - required prefix", "HANA View Identifier Prefix",
							"Prefix of input parameters - required prefix", "HANA View Identifier Prefix"),

					new FindingReplacement("The name of the first function defined in a file should be the same as the filename.",
							"Statement conventions",
							"The name of the first function defined in a file should be the same as the filename",
							"Statement conventions"),

					new FindingReplacement("Avoid use of eval when possible.", "Statement conventions",
							"Avoid use of eval when possible", "Statement conventions"),

					new FindingReplacement("Complex conditional expressions should be avoided.",
							"Statement conventions",
							"Complex conditional expressions should be avoided",
							"Statement conventions"),

					new FindingReplacement("The conditional expression if 0 should be avoided.",
							"Statement conventions",
							"The conditional expression if 0 should be avoided",
							"Statement conventions"),

					new FindingReplacement("A switch statement should include the otherwise condition.",
							"Statement conventions",
							"A switch statement should include the otherwise condition",
							"Statement conventions"),

					// SAP HANA
					new FindingReplacement("Search for sub-queries without parentheses.",
							"Bad Practice (SQLScript)",
							"Search for sub-queries without parentheses",
							"Bad Practice (SQLScript)")
					).migrate(xml);
		}
	},
	
	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_51}. */
	ANALYSIS_PROFILE_VERSION_51{
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new MigrationVersion49ReviewAnalysisGroups()).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_52}. */
	ANALYSIS_PROFILE_VERSION_52{
		@Override
		public String migrate(String xml) throws MigrationException {
			// Only the finding names change; all three stay in their existing group.
			return new XMLMigrator(
					new FindingReplacement("Check for sign of bitwise operation", "Correctness (Findbugs)",
							"Check for sign of bitwise operation involving negative number",
							"Correctness (Findbugs)"),
					new FindingReplacement(
							"Unexpected/undesired warning from FindBugs", "Correctness (Findbugs)",
							"Unexpected/undesired warning from SpotBugs", "Correctness (Findbugs)"),
					new FindingReplacement(
							"Missing expected or desired warning from FindBugs",
							"Correctness (Findbugs)",
							"Missing expected or desired warning from SpotBugs",
							"Correctness (Findbugs)"))
					.migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_53}. */
	ANALYSIS_PROFILE_VERSION_53 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement = new FindingReplacement(
					"Whitespace anomalies",
					"Formatting",
					"Consistent whitespace usage",
					"Formatting");

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_54}. */
	ANALYSIS_PROFILE_VERSION_54 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The finding names stay the same on both sides; only the group name differs between
			// old and new.
			return new XMLMigrator(
					new FindingReplacement("SET EXTENDED CHECK OFF must not be used", "Findings Surpression",
							"SET EXTENDED CHECK OFF must not be used", "Findings Suppression"),
					new FindingReplacement("SET EXTENDED CHECK OFF must not be used - also report SET EXTENDED CHECK ON",
							"Findings Surpression", "SET EXTENDED CHECK OFF must not be used - also report SET EXTENDED CHECK ON",
							"Findings Suppression")
					).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_55}. */
	ANALYSIS_PROFILE_VERSION_55 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new PythonCompatibilityGroupMigration()).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_56}. */
	ANALYSIS_PROFILE_VERSION_56 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new GlobalOptionDeletionMigration("PCLint settings file"),
					new GlobalOptionDeletionMigration("PCLint executable path"),
					new GlobalOptionDeletionMigration("PCLint include paths")
			).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_57}. */
	ANALYSIS_PROFILE_VERSION_57 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Commented-out code in the general built-in group is deleted only when the profile's
			// languages are all COBOL or none are found; this runs before version 58 moves the
			// finding to 'Bad practice'.
			return deleteCommentedCodeFinding(xml, "General checks (built-in)", EnumSet.of(ELanguage.COBOL));
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_58}. */
	ANALYSIS_PROFILE_VERSION_58 {
		// The deletions apply as soon as any language in use is outside the four listed ones, even
		// if some of the four are present too; for example Java plus Python triggers them, while a
		// profile with only those four languages, or no languages at all, keeps its empty-blocks
		// entries.
		@Override
		public String migrate(String xml) throws MigrationException {
			// First we remove the "Empty blocks" findings if a language other than Java, C++, C# or JavaScript is
			// in use, then we move the general findings to "Bad practice".
			xml = migrateForLanguages(xml, EnumSet.complementOf(
					EnumSet.of(ELanguage.JAVA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVASCRIPT)),
					new FindingDeletion("Empty blocks", "General checks (built-in)"),
					new FindingDeletion("Empty blocks: allow empty methods",
							"General checks (built-in)"),
					new FindingDeletion("Empty blocks: allow empty types",
							"General checks (built-in)"));

			// Runs on the text left after the conditional deletions, so deleted empty-block
			// entries are not moved; 'Missing code' is also renamed as it moves.
			return new XMLMigrator(
					new FindingReplacement(
							"Commented-out code", "General checks (built-in)", "Commented-out code",
							"Bad practice"),
					new FindingReplacement(
							"Empty blocks", "General checks (built-in)", "Empty blocks",
							"Bad practice"),
					new OptionReplacement(
							"Empty blocks: allow empty methods", "General checks (built-in)",
							"Empty blocks: allow empty methods", "Bad practice"),
					new OptionReplacement(
							"Empty blocks: allow empty types", "General checks (built-in)",
							"Empty blocks: allow empty types", "Bad practice"),
					new FindingReplacement(
							"Missing code", "General checks (built-in)", "File without code", "Bad practice")
			).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_59}. */
	ANALYSIS_PROFILE_VERSION_59 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Removes the JavaScript variant that version 46 created by renaming.
			return new XMLMigrator(new FindingDeletion("Unused/duplicated imports (JavaScript)", "Bad practice")
			).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_60}. */
	ANALYSIS_PROFILE_VERSION_60 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The old name is the one version 50 produced for this finding.
			return new XMLMigrator(new FindingReplacement(
					"Switch statement should have a default label as last switch label", "Readability",
					"Switch statement should have a well-placed default label", "Readability")
			).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_61}. */
	ANALYSIS_PROFILE_VERSION_61 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Applies the migrations of versions 58 and 59 again.

			// version 58
			xml = migrateForLanguages(xml, EnumSet.complementOf(
					EnumSet.of(ELanguage.JAVA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVASCRIPT)),
					new FindingDeletion("Empty blocks", "General checks (built-in)"),
					new FindingDeletion("Empty blocks: allow empty methods",
							"General checks (built-in)"),
					new FindingDeletion("Empty blocks: allow empty types",
							"General checks (built-in)"));

			// Reassigning xml chains the stages, so the final deletion works on text whose entries
			// have already been moved.
			xml = new XMLMigrator(
					new FindingReplacement(
							"Commented-out code", "General checks (built-in)", "Commented-out code",
							"Bad practice"),
					new FindingReplacement(
							"Empty blocks", "General checks (built-in)", "Empty blocks",
							"Bad practice"),
					new OptionReplacement(
							"Empty blocks: allow empty methods", "General checks (built-in)",
							"Empty blocks: allow empty methods", "Bad practice"),
					new OptionReplacement(
							"Empty blocks: allow empty types", "General checks (built-in)",
							"Empty blocks: allow empty types", "Bad practice"),
					new FindingReplacement(
							"Missing code", "General checks (built-in)", "File without code", "Bad practice")
			).migrate(xml);

			// version 59
			return new XMLMigrator(new FindingDeletion("Unused/duplicated imports (JavaScript)", "Bad practice")
			).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_62}. */
	ANALYSIS_PROFILE_VERSION_62 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionReplacement replacement = new OptionReplacement("Ifs w/o braces if a return follows",
					"Formatting", "Allow ifs without braces when a return follows", "Formatting");

			return new XMLMigrator(replacement).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_63}. */
	ANALYSIS_PROFILE_VERSION_63 {
		@Override
		public String migrate(String xml) throws MigrationException {

			// Both deletions are anonymous subclasses whose overridden migrate calls the inherited
			// deletion only under a language condition; they are listed ahead of the replacements
			// that move the same findings from 'Code formatting' to 'Formatting'.
			return new XMLMigrator(new FindingDeletion("Multiple statements in same line",
					"Code formatting") {

				@Override
				public void migrate(Document document) throws MigrationException {
					// Languages come from the parsed document as strings, so the checks compare
					// against names such as 'XML' rather than ELanguage constants.
					Set<String> languages = MigrationUtils.getLanguages(document);
					// The first deletion happens only for a profile with exactly one language that
					// is XML or the other listed name; a profile listing any further language
					// keeps the finding.
					if (languages.size() == 1 && (CollectionUtils.getAny(languages).equals("XML")
							|| CollectionUtils.getAny(languages).equals("HANA_VIEW"))) {
						super.migrate(document);
					}
				}
			}, new FindingDeletion("Multiple declarations in same statement", "Code formatting") {

				@Override
				public void migrate(Document document) throws MigrationException {
					Set<String> languages = MigrationUtils.getLanguages(document);
					// The second deletion happens only when none of the four listed languages is
					// in use, which includes an empty language set.
					if (CollectionUtils.intersectionSet(languages,
							CollectionUtils.asHashSet("JAVA", "CPP", "CS", "JAVASCRIPT")).isEmpty()) {
						super.migrate(document);
					}
				}
			},
					new FindingReplacement("Multiple statements in same line", "Code formatting",
							"Multiple statements in same line", "Formatting"),
					new FindingReplacement("Multiple declarations in same statement",
							"Code formatting", "Multiple declarations in same statement", "Formatting"),
					new FindingReplacement("Non-ASCII characters", "Text formatting",
							"Non-ASCII characters", "Formatting"),
					new FindingReplacement("Long lines", "Text formatting",
							"Long lines", "Formatting"),
					new OptionReplacement("Long lines: maximal length", "Text formatting",
							"Long lines: maximal length", "Formatting"),
					new OptionReplacement("Long lines: ignore trailing space", "Text formatting",
							"Long lines: ignore trailing space", "Formatting")
			).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_64}. */
	ANALYSIS_PROFILE_VERSION_64 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Both property files are loaded through loadMigrationProperties; a read failure ends
			// the migration with a MigrationException.
			Properties oldNames = loadMigrationProperties("old");
			Properties newNames = loadMigrationProperties("new");

			// Only ids from the old set drive the mapping; an id present only in the new set
			// produces no replacement.
			List<FindingReplacement> replacements = oldNames
					.stringPropertyNames().stream().map(id -> {
						String oldName = oldNames.getProperty(id);
						String newName = newNames.getProperty(id);
						// Every old id must have a counterpart in the new set; the assertion is
						// checked per id before its replacement is built.
						CCSMAssert.isNotNull(newName, "No finding name with ID '" + id + "' found in new name set");
						// The first '.'-separated part of the id names the warning level, so an id
						// '3.x' yields the group 'Compiler warning Level 3 (C# Compiler)', used as
						// both old and new group.
						String levelNumber = StringUtils.getFirstPart(id, '.');
						String groupName = "Compiler warning Level " + levelNumber + " (C# Compiler)";
						return new FindingReplacement(oldName, groupName, newName, groupName);
					}).collect(Collectors.toList());
			return new XMLMigrator(replacements).migrate(xml);
		}

		private Properties loadMigrationProperties(String type) throws MigrationException {
			// The type is spliced into a fixed resource path, so 'old' and 'new' select two
			// sibling property files.
			Resource resource = Resource.of(EAnalysisProfileVersion.class, "migration/ANALYSIS_PROFILE_VERSION_64." + type + ".properties");
			try {
				return FileSystemUtils.readProperties(resource);
			} catch (IOException e) {
				// Wrapping the IOException keeps MigrationException the only checked exception
				// callers of migrate see.
				throw new MigrationException(e);
			}
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_65}. */
	ANALYSIS_PROFILE_VERSION_65 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionDeletion deleteLoopOption = new OptionDeletion("Ignore loop return edges", "Taint Propagation");
			OptionDeletion deleteSSAOption = new OptionDeletion("No single static assignment", "Taint Propagation");
			return new XMLMigrator(deleteLoopOption, deleteSSAOption).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_66}. */
	ANALYSIS_PROFILE_VERSION_66 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The long-lines finding and its two options are bundled so the language-filtered
			// composite handles all three together.
			List<IXmlMigration> deletions = Arrays.asList(new FindingDeletion("Long lines", "Formatting"),
					new OptionDeletion("Long lines: ignore trailing space", "Formatting"),
					new OptionDeletion("Long lines: maximal length", "Formatting"));
			// The language filter is given as eleven plain name strings rather than ELanguage
			// constants.
			return new XMLMigrator(new LanguageFilteredCompositeXmlMigration(deletions,
					CollectionUtils.asHashSet("PL1", "ABAP_DDIC", "TEXT", "XML", "HANA_VIEW", "MTEXT", "JPL",
							"NL_REQUIREMENTS", "NL_TESTS", "SIMULINK", "JAVADOC")))
					.migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_67}. */
	ANALYSIS_PROFILE_VERSION_67 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new OptionReplacement("Avoid unused private methods", "Unused code",
							"Avoid unused private methods in Java", "Unused code"),
					new OptionReplacement("Avoid unused private methods (C#)", "Unused code",
							"Avoid unused private methods in C#", "Unused code")).migrate(xml);
		}

	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_68}. */
	ANALYSIS_PROFILE_VERSION_68 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// ProjectConfigurationException from building the message managers is wrapped, since
			// migrate declares only MigrationException.
			try {
				return new XMLMigrator(createCppCheckMigrations()).migrate(xml);
			} catch (ProjectConfigurationException e) {
				throw new MigrationException(e);
			}
		}

		private List<IXmlMigration> createCppCheckMigrations() throws ProjectConfigurationException {
			List<IXmlMigration> migrations = new ArrayList<>();

			// createVersion55MessageManager supplies the earlier rule set and getInstance the
			// current one; comparing them rule id by rule id yields the renames.
			CppcheckMessageManager cppCheckMessageManager55 = CppcheckMessageManager.createVersion55MessageManager();
			CppcheckMessageManager cppCheckMessageManager = CppcheckMessageManager.getInstance();

			Map<String, Rule> rules55ById = getRulesById(cppCheckMessageManager55);

			Map<String, Rule> rulesById = getRulesById(cppCheckMessageManager);

			// Only ids known to both managers are considered; rules present in just one of the
			// sets yield no migration.
			for (String ruleId : rulesById.keySet()) {
				if (rules55ById.containsKey(ruleId)) {
					Rule rule55 = rules55ById.get(ruleId);
					Rule rule = rulesById.get(ruleId);
					addMigrationIfNeeded(migrations, cppCheckMessageManager55, cppCheckMessageManager, rule55, rule);
				}
			}
			return migrations;
		}

		private void addMigrationIfNeeded(List<IXmlMigration> migrations,
										  CppcheckMessageManager cppCheckMessageManager55,
										  CppcheckMessageManager cppCheckMessageManager, Rule rule55, Rule rule) {
			// Name and group are each taken from a rule through its own manager, and both groups
			// get the same suffix, so the suffix alone never causes a difference.
			String message55 = cppCheckMessageManager55.getFindingsDescriptorNameFor(rule55);
			// The new message name is looked up with the current manager, given the current
			// rule. Changing which manager is used here changes which names count as renamed.
			String message = cppCheckMessageManager.getFindingsDescriptorNameFor(rule);

			String group55 = cppCheckMessageManager55.getAnalysisGroupNameFor(rule55) + " (Cppcheck)";
			String group = cppCheckMessageManager.getAnalysisGroupNameFor(rule) + " (Cppcheck)";
			// A replacement is added when the name or the group differs; for example an unchanged
			// name with a new group gives a pure move, and a rule with both unchanged produces
			// nothing.
			if (!message55.equals(message) || !group.equals(group55)) {
				migrations.add(new FindingReplacement(message55, group55, message, group));
			}
		}

		private Map<String, Rule> getRulesById(CppcheckMessageManager messageManager) {
			// Collectors.toMap throws IllegalStateException if a manager reports two rules with
			// the same id.
			return messageManager.getRules().stream().collect(Collectors.toMap(rule -> rule.id, rule -> rule));
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_69}. */
	ANALYSIS_PROFILE_VERSION_69 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new OptionReplacement("Allow ternary operator limited to one line",
					"Bad practice", "Allow only simple ternary operators",
					"Bad practice")).migrate(xml);
		}
	},

	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_70}. */
	ANALYSIS_PROFILE_VERSION_70 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Deletes the model metrics option from the model advisor checks unless the report item is enabled
			if (EFeatureToggle.ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM.isEnabled()) {
				// If the report item is activated, we do not delete anything
				return xml;
			}

			// The outcome depends on the toggle's state when migration runs, so the same profile
			// can migrate differently under different settings.
			return new XMLMigrator(new OptionDeletion("Nordex Model Metrics",
					"Model Advisor Checks (Model Advisor)")).migrate(xml);
		}
	},
	
	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_71}. */
	ANALYSIS_PROFILE_VERSION_71 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Goes through the replaceFinding helper, which builds the same single
			// FindingReplacement other versions create inline.
			return replaceFinding(xml, "Include statements may not be preceeded by code", "Bad practice",
					"Include statements may not be preceded by code", "Bad practice");
		}
	},
	
	/** Version {@value EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_72}. */
	ANALYSIS_PROFILE_VERSION_72 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new OptionDeletion("completed-docs", "TSLint best practice (JavaScript)")).migrate(xml);
		}
	},
	
	/**
	 * Ends the constant list; a new version belongs before this semicolon so that it becomes the
	 * last constant and thereby CURRENT_VERSION.
	 */
	;	

	/** Pattern matching the languages element of an analysis profile. */
	public static final Pattern LANGUAGE_PATTERN = Pattern.compile("<languages.*?>.*</languages>",
			Pattern.DOTALL);

	/**
	 * Builds one FindingReplacement from the old and new name and group and runs it through a
	 * fresh XMLMigrator.
	 */
	private static String replaceFinding(String xml, String oldFindingName, String oldFindingGroup,
			String newFindingName, String newFindingGroup) throws MigrationException {
		return new XMLMigrator(
				new FindingReplacement(oldFindingName, oldFindingGroup, newFindingName, newFindingGroup))
				.migrate(xml);
	}

	/** Deletes the missing braces finding if only the given languages are in use. */
	private static String deleteMissingBracesFinding(String xml, String groupName, EnumSet<ELanguage> languages)
			throws MigrationException {
		List<ELanguage> analysisProfileLanguages = getLanguagesInUse(xml);
		// With languages {COBOL}, a profile using COBOL and Java keeps the finding because Java
		// lies in the complement; a profile using only COBOL, or with no languages element, loses
		// it.
		if (analysisProfileLanguages.stream().anyMatch(EnumSet.complementOf(languages)::contains)) {
			// There are still other languages in use than the languages excluded by this migration
			// do not delete the findings in this case
			return xml;
		}

		return new XMLMigrator(new FindingDeletion("Missing braces for block statements", groupName))
				.migrate(xml);
	}

	/** Deletes the commented-out code finding if only the given languages are in use. */
	private static String deleteCommentedCodeFinding(String xml, String groupName, EnumSet<ELanguage> languages)
			throws MigrationException {
		List<ELanguage> analysisProfileLanguages = getLanguagesInUse(xml);
		// Same test as deleteMissingBracesFinding: an empty language list never blocks the
		// deletion.
		if (analysisProfileLanguages.stream().anyMatch(EnumSet.complementOf(languages)::contains)) {
			// There are still other languages in use than the languages excluded by this migration
			// do not delete the findings in this case
			return xml;
		}

		return new XMLMigrator(new FindingDeletion("Commented-out code", groupName)).migrate(xml);
	}

	/** Applies the migrations but only if the configuration contains one of the languages. */
	private static String migrateForLanguages(String xml, EnumSet<ELanguage> languages,
			IXmlMigration... migrations) throws MigrationException {
		List<ELanguage> analysisProfileLanguages = getLanguagesInUse(xml);
		// The reverse of the two delete helpers: here an empty language list means nothing is
		// migrated, because anyMatch on an empty stream is false.
		if (analysisProfileLanguages.stream().anyMatch(languages::contains)) {
			return new XMLMigrator(migrations).migrate(xml);
		}
		return xml;
	}

	private static List<ELanguage> getLanguagesInUse(String analysisProfileXml) {
		// LANGUAGE_PATTERN is DOTALL with a greedy body, so the match spans from the first
		// '<languages' to the last '</languages>' in the text.
		Matcher matcher = LANGUAGE_PATTERN.matcher(analysisProfileXml);
		List<ELanguage> usedLanguages = new ArrayList<>();
		if (matcher.find()) {
			String languagesString = matcher.group(0);
			for (ELanguage language : ELanguage.values()) {
				// A language counts as in use when its enum name occurs anywhere in the matched
				// text; the list follows ELanguage.values() order and holds each language at most
				// once.
				if (languagesString.contains(language.name())) {
					usedLanguages.add(language);
				}
			}
		}
		return usedLanguages;
	}

	/**
	 * Finds the finding entry identified by the given name and moves it to the end of the options of the group with
	 * the given new analysis group name.
	 */
	private static String moveFinding(String xml, String findingName, String newAnalysisGroup) {
		// Pattern.quote makes the finding name literal, so brackets or dots in it match as
		// written; the lazy '.*?' with DOTALL stops at the first '</entry>' after the name.
		Matcher entryMatcher = Pattern
				.compile("<entry>\\s*<string>" + Pattern.quote(findingName) + "</string>.*?</entry>", Pattern.DOTALL)
				.matcher(xml);
		// Only the first matching entry is moved; when none matches, the text comes back
		// unchanged.
		if (!entryMatcher.find()) {
			return xml;
		}

		// appendReplacement with an empty replacement followed by appendTail rebuilds the text
		// with just the matched entry cut out.
		StringBuffer stringBuffer = new StringBuffer();
		String ruleEntry = entryMatcher.group();
		entryMatcher.appendReplacement(stringBuffer, "");
		entryMatcher.appendTail(stringBuffer);

		// The target is the '</options>' directly followed by the group's <name> and its closing
		// AnalysisGroup tag, which marks the end of that group's option list.
		Matcher groupEndMatcher = Pattern.compile(
				"</options>\\s*<name>" + Pattern.quote(newAnalysisGroup) + "</name>\\s*</[a-z.]*.AnalysisGroup>")
				.matcher(stringBuffer.toString());
		if (!groupEndMatcher.find()) {
			return stringBuffer.toString();
		}

		// The buffer is reused for the second pass; the second matcher reads the string snapshot
		// taken above, so clearing the buffer does not affect it.
		stringBuffer.setLength(0);

		// quoteReplacement protects any '$' or backslash inside the entry, and the appended '$0'
		// restores the matched group end right after the inserted entry.
		String replacement = Matcher.quoteReplacement(ruleEntry) + "$0";
		groupEndMatcher.appendReplacement(stringBuffer, replacement);
		groupEndMatcher.appendTail(stringBuffer);
		return stringBuffer.toString();
	}

	// start of replacements

	/** Replacements that are applied to version {@value #ANALYSIS_PROFILE_VERSION_4}. */
	private static final List<IRegexReplacement> VERSION4_FINDBUGS_REPLACEMENTS = Arrays.asList(
			new RegexReplacement(
					"<string>Nonconstant string passed to execute method on an SQL statement</string>",
					"<string>Nonconstant string passed to execute or addBatch method on an SQL statement</string>"),
			new RegexReplacement("<string>Invocation of toString on an array</string>",
					"<string>Invocation of toString on an unnamed array</string>"),
			new RegexReplacement("32 bit int shifted by an amount not in the range 0..31",
					"32 bit int shifted by an amount not in the range -31..31"),
			new RegexReplacement("<string>integral value cast to double and then passed to Math.ceil</string>",
					"<string>Integral value cast to double and then passed to Math.ceil</string>"),
			new RegexReplacement(
					"<string>Bad comparison of nonnegative value with negative constant</string>",
					"<string>Bad comparison of nonnegative value with negative constant or zero</string>"),
			new RegexReplacement("<string>Nonnull field is not initialized</string>",
					"<string>Non-null field is not initialized</string>"),
			new RegexReplacement("<string>Method call passes null to a nonnull parameter</string>",
					"<string>Method call passes null to a non-null parameter</string>"),
			new RegexReplacement("<string>Method may return null, but is declared @NonNull</string>",
					"<string>Method may return null, but is declared @Nonnull</string>"),
			new RegexReplacement("<string>Method call passes null for nonnull parameter</string>",
					"<string>Method call passes null for non-null parameter</string>"),
			new RegexReplacement(
					"<string>Non-virtual method call passes null for nonnull parameter</string>",
					"<string>Non-virtual method call passes null for non-null parameter</string>"),
			new RegexReplacement("<string>Store of null value into field annotated NonNull</string>",
					"<string>Store of null value into field annotated @Nonnull</string>"),
			new RegexReplacement("<string>&quot;.&quot; used for regular expression</string>",
					"<string>&quot;.&quot; or &quot;|&quot; used for regular expression</string>"),
			new RegexReplacement(
					"<string>Ambiguous invocation of either an inherited or outer method</string>",
					"<string>Potentially ambiguous invocation of either an inherited or outer method</string>"),
			new RegexReplacement("<string>integral division result cast to double or float</string>",
					"<string>Integral division result cast to double or float</string>"),
			new RegexReplacement("<string>Parameter must be nonnull but is marked as nullable</string>",
					"<string>Parameter must be non-null but is marked as nullable</string>"),
			new RegexReplacement(
					"<string>Method discards result of readLine after checking if it is nonnull</string>",
					"<string>Method discards result of readLine after checking if it is non-null</string>"),
			new RegexReplacement("<string>private readResolve method not inherited by subclasses</string>",
					"<string>Private readResolve method not inherited by subclasses</string>"));

	/** PC-lint analysis groups that are deleted in version {@value #ANALYSIS_PROFILE_VERSION_5}. */
	private static final List<String> VERSION5_PC_LINT_GROUPS = Arrays.asList("PC-lint syntax errors (C)",
			"PC-lint syntax errors (C++)", "PC-lint internal errors (C)", "PC-lint internal errors (C++)",
			"PC-lint fatal errors (C)", "PC-lint fatal errors (C++)", "PC-lint warnings (C)",
			"PC-lint warnings (C++)", "PC-lint informational (C)", "PC-lint informational (C++)",
			"PC-lint notes (C)", "PC-lint notes (C++)");

	/** Replacements that are applied to version {@value #ANALYSIS_PROFILE_VERSION_6}. */
	private static final FindingReplacement[] VERSION6_PMD_REPLACEMENTS = new FindingReplacement[] {
			new FindingReplacement("Unused imports", "Java unused code", "Unused imports", "Bad practice"),
			new FindingReplacement(
					Arrays.asList(new FindingMigrationDescription("Unused private elements", "Java unused code")),
					Arrays.asList(
							new FindingMigrationDescription("Avoid unused private fields (Java)", "Unused code"),
							new FindingMigrationDescription("Avoid unused private methods", "Unused code"))),
			new FindingReplacement("Field could be final", "Java checks (built-in)", "Field could be final (Java)",
					"Bad practice") };

	/** The current analysis profile version. */
	public static final EAnalysisProfileVersion CURRENT_VERSION = values()[values().length - 1];
}
