// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// one parameter of a function, with its ABAP type and value.
package com.sap.conn.jco;

import java.nio.charset.StandardCharsets;

/**
 * A parameter of a function: name, ABAP type (CHAR, STRING, XSTRING or INT) and value.
 */
public class JCoField {

	/** one-character ABAP field; ' ' when initial. */
	public static final String CHAR = "CHAR"; //$NON-NLS-1$
	/** text of any length. */
	public static final String STRING = "STRING"; //$NON-NLS-1$
	/** bytes of any length. */
	public static final String XSTRING = "XSTRING"; //$NON-NLS-1$
	/** 4-byte integer. */
	public static final String INT = "INT"; //$NON-NLS-1$

	private final String name;
	private final String type;
	private Object value;

	/**
	 * Creates a field holding the initial value of its type.
	 */
	public JCoField(String name, String type) {
		this.name = name;
		this.type = type;
		switch (type) {
		case CHAR:
			value = Character.valueOf(' ');
			break;
		case STRING:
			value = "";
			break;
		case XSTRING:
			value = new byte[0];
			break;
		case INT:
			value = Integer.valueOf(0);
			break;
		default:
			throw new IllegalArgumentException("Unsupported ABAP type " + type + " of field " + name);
		}
	}

	public String getName() {
		return name;
	}

	public String getTypeAsString() {
		return type;
	}

	/**
	 * Sets the value, converted to the field's type (e.g. "X" into a CHAR field, a String into an
	 * XSTRING field as UTF-8).
	 */
	public void setValue(Object newValue) {
		switch (type) {
		case CHAR:
			final String text = String.valueOf(newValue);
			// Only the first character is kept, unlike JCo, where a CHAR field holds as many
			// characters as its declared length.
			value = Character.valueOf(text.isEmpty() ? ' ' : text.charAt(0));
			break;
		case STRING:
			value = newValue instanceof byte[] ? new String((byte[]) newValue, StandardCharsets.UTF_8) : String.valueOf(newValue);
			break;
		case XSTRING:
			value = newValue instanceof byte[] ? ((byte[]) newValue).clone() : String.valueOf(newValue).getBytes(StandardCharsets.UTF_8);
			break;
		default:
			value = newValue instanceof Number ? Integer.valueOf(((Number) newValue).intValue()) : Integer.valueOf(String.valueOf(newValue).trim());
		}
	}

	public String getString() {
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
	}

	public char getChar() {
		final String text = getString();
		return text.isEmpty() ? ' ' : text.charAt(0);
	}

	public byte[] getByteArray() {
		return value instanceof byte[] ? ((byte[]) value).clone() : getString().getBytes(StandardCharsets.UTF_8);
	}

	public int getInt() {
		return value instanceof Integer ? (Integer) value : Integer.parseInt(getString().trim());
	}
}
