package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedField;
import org.solmerio.lib.commons.serialization.objects.SerializedArray;
import org.solmerio.lib.commons.serialization.objects.SerializedBlockData;
import org.solmerio.lib.commons.serialization.objects.SerializedClassObject;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedFieldSet;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Parses a Java serialization stream (as written by {@link java.io.ObjectOutputStream}) into a
 * {@link SerializedEntityPool} without loading any of the serialized classes. Streams with resets,
 * exceptions or externalizable data of the old protocol version are not supported.
 */
public final class SerializedEntityParser implements ObjectStreamConstants {

	/** The stream read. */
	private final DataInputStream input;

	/** The pool filled. */
	private final SerializedEntityPool pool = new SerializedEntityPool();

	private SerializedEntityParser(byte[] data) {
		this.input = new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Returns whether the data starts like a Java serialization stream. */
	public static boolean isSerializedObjectStream(byte[] data) {
		// The casts matter: STREAM_MAGIC is a short with its high bit set, so an unsigned int from
		// the bytes would never equal it.
		return data != null && data.length >= 4 && (short) (((data[0] & 0xff) << 8) | (data[1] & 0xff)) == STREAM_MAGIC
				&& (short) (((data[2] & 0xff) << 8) | (data[3] & 0xff)) == STREAM_VERSION;
	}

	/** Parses the serialization stream. */
	public static SerializedEntityPool parse(byte[] data) throws IOException {
		if (!isSerializedObjectStream(data)) {
			throw new IOException("Not a Java serialization stream.");
		}
		SerializedEntityParser parser = new SerializedEntityParser(data);
		parser.input.skipBytes(4);
		// A byte array stream reports exactly the bytes left, so every top-level content is read.
		while (parser.input.available() > 0) {
			parser.pool.addRoot(parser.readContent(parser.input.readByte()));
		}
		return parser.pool;
	}

	/** Reads a content element starting with the type code and returns its handle (null for null). */
	private Integer readContent(byte typeCode) throws IOException {
		switch (typeCode) {
		case TC_BLOCKDATA:
			// The short form's length is one unsigned byte, 0 to 255.
			return readBlockData(input.readUnsignedByte());
		case TC_BLOCKDATALONG:
			return readBlockData(input.readInt());
		default:
			return readObject(typeCode);
		}
	}

	/** Reads block data of the given length. */
	private int readBlockData(int length) throws IOException {
		byte[] data = new byte[length];
		input.readFully(data);
		// The stream gives block data no handle; a separate negative counter keeps the following
		// handles aligned with the stream's reference numbers.
		SerializedBlockData blockData = new SerializedBlockData(pool.createBlockDataHandle(), data);
		pool.add(blockData);
		return blockData.getHandle();
	}

	/** Reads an object starting with the type code and returns its handle (null for null). */
	private Integer readObject(byte typeCode) throws IOException {
		switch (typeCode) {
		case TC_NULL:
			return null;
		case TC_REFERENCE:
			// Reference numbers match pool handles: both start at the first handle and count up in
			// assignment order.
			return input.readInt();
		case TC_STRING:
			return readString(input.readUnsignedShort());
		case TC_LONGSTRING:
			return readString(input.readLong());
		case TC_CLASSDESC:
		case TC_PROXYCLASSDESC:
			return readClassDescriptor(typeCode);
		case TC_CLASS:
			return readClassObject();
		case TC_ARRAY:
			return readArray();
		case TC_ENUM:
			return readEnum();
		case TC_OBJECT:
			return readNewObject();
		default:
			throw new IOException(String.format("Unsupported type code 0x%02x in serialization stream.", typeCode));
		}
	}

	/** Reads a string of the given (modified UTF-8) byte length. */
	private int readString(long length) throws IOException {
		// Java arrays are int-indexed, so longer strings cannot be held.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("String too long: " + length);
		}
		byte[] bytes = new byte[(int) length];
		input.readFully(bytes);
		SerializedStringObject string = new SerializedStringObject(pool.createHandle(), ModifiedUtf8.decode(bytes));
		pool.add(string);
		return string.getHandle();
	}

	/** Reads a new class descriptor (after its type code). */
	private int readClassDescriptor(byte typeCode) throws IOException {
		SerializedClass serializedClass;
		if (typeCode == TC_PROXYCLASSDESC) {
			int handle = pool.createHandle();
			int count = input.readInt();
			List<String> interfaceNames = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				interfaceNames.add(input.readUTF());
			}
			serializedClass = new SerializedClass(handle, interfaceNames);
			pool.add(serializedClass);
		} else {
			String name = input.readUTF();
			long serialVersionUID = input.readLong();
			// Taken after name and UID but before the field type strings, which get later handles,
			// matching the stream's numbering.
			int handle = pool.createHandle();
			byte flags = input.readByte();
			serializedClass = new SerializedClass(handle, name, serialVersionUID, flags);
			pool.add(serializedClass);
			int fieldCount = input.readShort();
			for (int i = 0; i < fieldCount; i++) {
				char fieldTypeCode = (char) input.readByte();
				String fieldName = input.readUTF();
				String typeSignature = null;
				if (fieldTypeCode == 'L' || fieldTypeCode == '[') {
					// The signature is a string object or a reference to an earlier one; a
					// non-string entity fails in getEntity.
					Integer signatureHandle = readObject(input.readByte());
					typeSignature = pool.getEntity(signatureHandle, SerializedStringObject.class).getValue();
				}
				serializedClass.addField(new SerializedField(fieldName, fieldTypeCode, typeSignature));
			}
		}
		// Both kinds of descriptor end with annotation contents and the superclass descriptor.
		readAnnotation(serializedClass.getAnnotation());
		serializedClass.setSuperClassHandle(readClassReference());
		return serializedClass.getHandle();
	}

	/** Reads a class descriptor (new, reference or null) and returns its handle or null. */
	private Integer readClassReference() throws IOException {
		byte typeCode = input.readByte();
		// Rejects other contents here so a misplaced object is not taken for a descriptor.
		if (typeCode != TC_NULL && typeCode != TC_REFERENCE && typeCode != TC_CLASSDESC
				&& typeCode != TC_PROXYCLASSDESC) {
			throw new IOException(String.format("Expected a class descriptor, found type code 0x%02x.", typeCode));
		}
		return readObject(typeCode);
	}

	/** Reads a class descriptor that must not be null. */
	private SerializedClass readNonNullClass() throws IOException {
		Integer handle = readClassReference();
		if (handle == null) {
			throw new IOException("Missing class descriptor.");
		}
		return pool.getEntity(handle, SerializedClass.class);
	}

	/** Reads contents up to the end-of-block-data marker into the list. */
	private void readAnnotation(List<Integer> annotation) throws IOException {
		while (true) {
			byte typeCode = input.readByte();
			if (typeCode == TC_ENDBLOCKDATA) {
				return;
			}
			annotation.add(readContent(typeCode));
		}
	}

	/** Reads a class object (after its type code). */
	private int readClassObject() throws IOException {
		SerializedClass serializedClass = readNonNullClass();
		SerializedClassObject classObject = new SerializedClassObject(pool.createHandle(), serializedClass.getHandle());
		pool.add(classObject);
		return classObject.getHandle();
	}

	/** Reads an enum constant (after its type code). */
	private int readEnum() throws IOException {
		SerializedClass serializedClass = readNonNullClass();
		// The constant's handle comes after its class but before its name string, as the stream
		// assigns them.
		int handle = pool.createHandle();
		Integer nameHandle = readObject(input.readByte());
		if (nameHandle == null) {
			throw new IOException("Enum constant without name.");
		}
		pool.add(new SerializedEnumLiteral(handle, serializedClass.getHandle(), nameHandle));
		return handle;
	}

	/** Reads an array (after its type code). */
	private int readArray() throws IOException {
		SerializedClass arrayClass = readNonNullClass();
		SerializedArray array = new SerializedArray(pool.createHandle(), arrayClass.getHandle());
		// Added before its elements so elements referring back to the array resolve.
		pool.add(array);
		int size = input.readInt();
		// Array class names carry the element code second: "[I" gives 'I', "[Ljava.lang.String;"
		// gives 'L', "[[I" gives '[' (read as an object).
		char elementTypeCode = arrayClass.getName().charAt(1);
		for (int i = 0; i < size; i++) {
			array.getElements().add(readValue(elementTypeCode));
		}
		return array.getHandle();
	}

	/** Reads a new object (after its type code). */
	private int readNewObject() throws IOException {
		SerializedClass objectClass = readNonNullClass();
		SerializedObject object = new SerializedObject(pool.createHandle(), objectClass.getHandle());
		// Added before field values so references back to the object resolve.
		pool.add(object);
		// Data is written per class, topmost superclass first.
		for (SerializedClass serializedClass : getHierarchy(objectClass)) {
			if (serializedClass.isExternalizable()) {
				// Old-protocol external data has no end marker, so it cannot be skipped.
				if ((serializedClass.getFlags() & SC_BLOCK_DATA) == 0) {
					throw new IOException("Externalizable data of the old stream protocol is not supported.");
				}
				SerializedFieldSet fieldSet = new SerializedFieldSet(serializedClass.getHandle(), true);
				readAnnotation(fieldSet.getWriteObjectData());
				object.getFieldSets().add(fieldSet);
				continue;
			}
			SerializedFieldSet fieldSet = new SerializedFieldSet(serializedClass.getHandle(),
					serializedClass.hasWriteMethod());
			for (SerializedField field : serializedClass.getFields()) {
				fieldSet.getValues().add(readValue(field.getTypeCode()));
			}
			// Custom writeObject data follows the field values and ends with an end-of-block-data
			// marker.
			if (serializedClass.hasWriteMethod()) {
				readAnnotation(fieldSet.getWriteObjectData());
			}
			object.getFieldSets().add(fieldSet);
		}
		return object.getHandle();
	}

	/** Returns the class and its superclasses, topmost superclass first. */
	/* package */ static List<SerializedClass> getHierarchy(SerializedClass serializedClass, SerializedEntityPool pool)
			throws IOException {
		List<SerializedClass> hierarchy = new ArrayList<>();
		SerializedClass current = serializedClass;
		while (current != null) {
			// Prepending yields the root first: C extends B extends A gives [A, B, C].
			hierarchy.add(0, current);
			Integer superHandle = current.getSuperClassHandle();
			current = superHandle == null ? null : pool.getEntity(superHandle, SerializedClass.class);
		}
		return hierarchy;
	}

	/** Returns the class and its superclasses, topmost superclass first. */
	private List<SerializedClass> getHierarchy(SerializedClass serializedClass) throws IOException {
		return getHierarchy(serializedClass, pool);
	}

	/** Reads a value of the type: a boxed primitive or the handle of an object (null for null). */
	private Object readValue(char typeCode) throws IOException {
		switch (typeCode) {
		case 'B':
			return input.readByte();
		case 'C':
			return input.readChar();
		case 'D':
			return input.readDouble();
		case 'F':
			return input.readFloat();
		case 'I':
			return input.readInt();
		case 'J':
			return input.readLong();
		case 'S':
			return input.readShort();
		case 'Z':
			return input.readBoolean();
		case 'L':
		case '[':
			return readObject(input.readByte());
		default:
			throw new EOFException("Unknown field type code " + typeCode);
		}
	}
}
