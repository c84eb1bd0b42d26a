package eu.cqse.solmerio.engine.testgap.analysis.feature.abap;

import java.util.Locale;
import java.util.Objects;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Identifies an ABAP processing block (method, form, function module, module or event block) as
 * the ABAP coverage tools report it: object name, block kind and block name. The string form
 * "OBJECT#KIND#NAME" (upper case) is the index key.
 */
public class ScovIdFeature {

	/** Separator of the parts of the key. */
	private static final char SEPARATOR = '#';

	/** The (SCOV formatted) object name. */
	private final String objectName;

	/** The kind of the processing block. */
	private final String blockKind;

	/** The name of the processing block (for methods "CLASS=>METHOD"). */
	private final String blockName;

	/** Constructor. */
	public ScovIdFeature(String objectName, String blockKind, String blockName) {
		// Object and block names are upper-cased so that equality and the key ignore case; the
		// kind is kept as given.
		this.objectName = objectName.toUpperCase(Locale.ROOT);
		this.blockKind = blockKind;
		this.blockName = blockName.toUpperCase(Locale.ROOT);
	}

	/** Creates the feature for the processing block entity of the object. */
	public static ScovIdFeature createFrom(String scovObjectName, ShallowEntity method) {
		String name = method.getName();
		if (name == null) {
			// Blocks without a name, such as event blocks, use their subtype as name.
			name = method.getSubtype();
		}
		String kind;
		switch (method.getSubtype()) {
		case "method implementation":
			kind = "METH";
			// Methods are qualified by their class: class "zcl_a" with method "run" gives
			// "ZCL_A=>RUN" after upper-casing.
			if (method.getParent() != null && method.getParent().getName() != null) {
				name = method.getParent().getName() + "=>" + name;
			}
			break;
		case "form":
			kind = "FORM";
			break;
		case "function":
			kind = "FUNC";
			break;
		case "module":
			kind = "MODULE";
			break;
		// Any other subtype counts as an event block.
		default:
			kind = "EVENT";
			break;
		}
		return new ScovIdFeature(scovObjectName, kind, name);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ScovIdFeature)) {
			return false;
		}
		ScovIdFeature feature = (ScovIdFeature) other;
		return objectName.equals(feature.objectName) && blockKind.equals(feature.blockKind)
				&& blockName.equals(feature.blockName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(objectName, blockKind, blockName);
	}

	/** Returns the key "OBJECT#KIND#NAME". */
	@Override
	public String toString() {
		// Example key: "ZPROG#FORM#INIT".
		return objectName + SEPARATOR + blockKind + SEPARATOR + blockName;
	}
}
