package org.solmerio.lib.commons.serialization.classes;

/**
 * A field of a {@link SerializedClass}: its name and type code, and for object fields the type
 * signature (e.g. "Ljava/lang/String;").
 */
public class SerializedField {

	/** The name of the field. */
	private String name;

	/** The type code: B, C, D, F, I, J, S, Z for primitives, L for objects, [ for arrays. */
	private final char typeCode;

	/** The type signature of object and array fields, null for primitives. */
	private String typeSignature;

	/** Constructor. */
	public SerializedField(String name, char typeCode, String typeSignature) {
		this.name = name;
		// The type code is final, so only the name and signature of a field can change.
		this.typeCode = typeCode;
		// The serializer writes the signature only for 'L' and '[' fields; it stays null for
		// primitives.
		this.typeSignature = typeSignature;
	}

	/** Returns the name of the field. */
	public String getName() {
		return name;
	}

	/** Renames the field. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the type code. */
	public char getTypeCode() {
		return typeCode;
	}

	/** Returns whether the field holds a primitive value. */
	public boolean isPrimitive() {
		// Every code other than 'L' and '[' counts as primitive here, including unknown codes.
		return typeCode != 'L' && typeCode != '[';
	}

	/** Returns the type signature of object and array fields, null for primitives. */
	public String getTypeSignature() {
		return typeSignature;
	}

	/** Sets the type signature of an object or array field. */
	public void setTypeSignature(String typeSignature) {
		this.typeSignature = typeSignature;
	}
}
