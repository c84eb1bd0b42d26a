// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// the import or export parameters of a function.
package com.sap.conn.jco;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The import or export parameters of a function, in declaration order.
 */
public class JCoParameterList implements Iterable<JCoField> {

	private final Map<String, JCoField> fields = new LinkedHashMap<>();

	/**
	 * Declares a parameter with the initial value of its type.
	 */
	public void addField(String name, String type) {
		fields.put(name, new JCoField(name, type));
	}

	@Override
	public Iterator<JCoField> iterator() {
		return Collections.unmodifiableCollection(fields.values()).iterator();
	}

	/**
	 * @throws IllegalArgumentException
	 *             when the function declares no such parameter
	 */
	public JCoField getField(String name) {
		final JCoField field = fields.get(name);
		if (field == null) {
			throw new IllegalArgumentException("Field " + name + " is not a member of the parameter list " + fields.keySet());
		}
		return field;
	}

	public String getString(String name) {
		return getField(name).getString();
	}

	public char getChar(String name) {
		return getField(name).getChar();
	}

	public byte[] getByteArray(String name) {
		return getField(name).getByteArray();
	}

	public int getInt(String name) {
		return getField(name).getInt();
	}

	public void setValue(String name, String value) {
		getField(name).setValue(value);
	}

	public void setValue(String name, char value) {
		getField(name).setValue(String.valueOf(value));
	}

	public void setValue(String name, byte[] value) {
		getField(name).setValue(value);
	}

	public void setValue(String name, int value) {
		getField(name).setValue(Integer.valueOf(value));
	}
}
