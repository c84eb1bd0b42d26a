package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Writes entities of a {@link SerializedEntityPool} as Java serialization stream, which
 * {@link java.io.ObjectInputStream} can read. Handles are assigned anew in the order of writing, so the pool
 * may have been changed before.
 */
public final class SerializedEntitySerializer implements ObjectStreamConstants {

	/** The largest length of strings written as TC_STRING. */
	private static final int MAX_SHORT_STRING_LENGTH = 0xffff;

	/** The bytes written. */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/** The stream written to. */
	private final DataOutputStream output = new DataOutputStream(bytes);

	/** The new handles of the entities written so far, by their handle in the pool. */
	private final Map<Integer, Integer> writtenHandles = new HashMap<>();

	/** The new handles of the field type signatures written so far. */
	private final Map<String, Integer> writtenSignatures = new HashMap<>();

	/** The next new handle. */
	private int nextHandle = SerializedEntityPool.FIRST_HANDLE;

	/**
	 * Instances come only from serializeToBytes, so each stream starts with empty handle maps and
	 * a fresh handle counter.
	 */
	private SerializedEntitySerializer() {
		// use serializeToBytes
	}

	/** Serializes the entities (e.g. the root entities of a pool) with all entities they refer to. */
	public static byte[] serializeToBytes(List<? extends SerializedEntityBase> entities) throws IOException {
		SerializedEntitySerializer serializer = new SerializedEntitySerializer();
		// ObjectInputStream reads this header in its constructor, so it has to come before any
		// content.
		serializer.output.writeShort(STREAM_MAGIC);
		serializer.output.writeShort(STREAM_VERSION);
		for (SerializedEntityBase entity : entities) {
			// All entities share one handle table. An entity already written for an earlier root
			// is written again only as a TC_REFERENCE.
			serializer.writeContent(entity.getHandle(), entity.getPool());
		}
		serializer.output.flush();
		return serializer.bytes.toByteArray();
	}

	/** Writes the content element (object or block data) with the handle (null for null). */
	private void writeContent(Integer handle, SerializedEntityPool pool) throws IOException {
		// Negative pool handles denote block data. Block data takes no stream handle and is never
		// recorded, so it is written in full each time it is referenced.
		if (handle != null && handle < 0) {
			byte[] data = pool.getEntity(handle, SerializedBlockData.class).getData();
			// Up to 255 bytes take a one-byte length. For example, 300 bytes need TC_BLOCKDATALONG
			// with a four-byte length.
			if (data.length <= 0xff) {
				output.writeByte(TC_BLOCKDATA);
				output.writeByte(data.length);
			} else {
				output.writeByte(TC_BLOCKDATALONG);
				output.writeInt(data.length);
			}
			output.write(data);
			return;
		}
		writeObject(handle, pool);
	}

	/** Writes the object with the handle: a reference if it was written before, else the object itself. */
	private void writeObject(Integer handle, SerializedEntityPool pool) throws IOException {
		if (handle == null) {
			output.writeByte(TC_NULL);
			return;
		}
		// Keyed by pool handle. Repeated or cyclic references become TC_REFERENCE to the handle
		// the stream gave the entity.
		Integer writtenHandle = writtenHandles.get(handle);
		if (writtenHandle != null) {
			output.writeByte(TC_REFERENCE);
			output.writeInt(writtenHandle);
			return;
		}
		SerializedEntityBase entity = pool.getEntityOrNull(handle);
		if (entity instanceof SerializedStringObject) {
			writeString(((SerializedStringObject) entity).getValue());
			writtenHandles.put(handle, nextHandle++);
		} else if (entity instanceof SerializedClass) {
			writeClass((SerializedClass) entity, pool);
		} else if (entity instanceof SerializedClassObject) {
			output.writeByte(TC_CLASS);
			writeObject(((SerializedClassObject) entity).getClassHandle(), pool);
			// The reader numbers the Class object after its descriptor, so the handle is assigned
			// only after the descriptor is written.
			writtenHandles.put(handle, nextHandle++);
		} else if (entity instanceof SerializedEnumLiteral) {
			SerializedEnumLiteral literal = (SerializedEnumLiteral) entity;
			output.writeByte(TC_ENUM);
			writeObject(literal.getClassHandle(), pool);
			// The enum constant is numbered after its class descriptor and before its name string,
			// matching the order the reader assigns handles.
			writtenHandles.put(handle, nextHandle++);
			writeObject(literal.getNameHandle(), pool);
		} else if (entity instanceof SerializedArray) {
			writeArray((SerializedArray) entity, pool);
		} else if (entity instanceof SerializedObject) {
			writeNewObject((SerializedObject) entity, pool);
		} else {
			throw new IOException("No serializable entity with handle " + handle);
		}
	}

	/** Writes a string (TC_STRING or TC_LONGSTRING with its modified UTF-8). */
	private void writeString(String value) throws IOException {
		// Lengths over 65535 bytes need TC_LONGSTRING with an eight-byte length. Names written by
		// writeUTF have no such fallback and throw UTFDataFormatException above that size.
		byte[] encoded = ModifiedUtf8.encode(value);
		if (encoded.length <= MAX_SHORT_STRING_LENGTH) {
			output.writeByte(TC_STRING);
			output.writeShort(encoded.length);
		} else {
			output.writeByte(TC_LONGSTRING);
			output.writeLong(encoded.length);
		}
		output.write(encoded);
	}

	/** Writes a new class descriptor. */
	private void writeClass(SerializedClass serializedClass, SerializedEntityPool pool) throws IOException {
		if (serializedClass.isProxy()) {
			output.writeByte(TC_PROXYCLASSDESC);
			// A proxy descriptor is numbered right after its tag, before the interface names.
			writtenHandles.put(serializedClass.getHandle(), nextHandle++);
			output.writeInt(serializedClass.getProxyInterfaceNames().size());
			for (String interfaceName : serializedClass.getProxyInterfaceNames()) {
				output.writeUTF(interfaceName);
			}
		} else {
			output.writeByte(TC_CLASSDESC);
			output.writeUTF(serializedClass.getName());
			output.writeLong(serializedClass.getSerialVersionUID());
			// Name and serial version take no handles. The descriptor's handle has to come before
			// the field signature strings, which do take handles.
			writtenHandles.put(serializedClass.getHandle(), nextHandle++);
			output.writeByte(serializedClass.getFlags());
			output.writeShort(serializedClass.getFields().size());
			for (SerializedField field : serializedClass.getFields()) {
				output.writeByte(field.getTypeCode());
				output.writeUTF(field.getName());
				if (!field.isPrimitive()) {
					writeSignature(field.getTypeSignature());
				}
			}
		}
		// The annotation and superclass follow the fields. A null superclass handle is written as
		// TC_NULL.
		writeAnnotation(serializedClass.getAnnotation(), pool);
		writeObject(serializedClass.getSuperClassHandle(), pool);
	}

	/** Writes the type signature string of a field, as reference if it was written before. */
	private void writeSignature(String signature) throws IOException {
		// Signatures are plain strings, not pool entities, so they are deduplicated by value in a
		// map of their own.
		Integer writtenHandle = writtenSignatures.get(signature);
		if (writtenHandle != null) {
			output.writeByte(TC_REFERENCE);
			output.writeInt(writtenHandle);
			return;
		}
		writeString(signature);
		writtenSignatures.put(signature, nextHandle++);
	}

	/** Writes the contents and the end-of-block-data marker. */
	private void writeAnnotation(List<Integer> annotation, SerializedEntityPool pool) throws IOException {
		for (Integer handle : annotation) {
			writeContent(handle, pool);
		}
		// An empty annotation consists only of this end marker.
		output.writeByte(TC_ENDBLOCKDATA);
	}

	/** Writes a new array. */
	private void writeArray(SerializedArray array, SerializedEntityPool pool) throws IOException {
		output.writeByte(TC_ARRAY);
		writeObject(array.getClassHandle(), pool);
		// Assigned before the elements, so an element referring back to the array becomes a
		// reference.
		writtenHandles.put(array.getHandle(), nextHandle++);
		SerializedClass arrayClass = pool.getEntity(array.getClassHandle(), SerializedClass.class);
		// The array class name carries the element code at index 1. For example, "[I" gives 'I',
		// and "[[I" gives '[', which writes the elements as object handles.
		char elementTypeCode = arrayClass.getName().charAt(1);
		output.writeInt(array.getElements().size());
		for (Object element : array.getElements()) {
			writeValue(elementTypeCode, element, pool);
		}
	}

	/** Writes a new object with the data of all its classes. */
	private void writeNewObject(SerializedObject object, SerializedEntityPool pool) throws IOException {
		output.writeByte(TC_OBJECT);
		writeObject(object.getClassHandle(), pool);
		// Assigned before the field values, so a value referring back to this object becomes a
		// reference.
		writtenHandles.put(object.getHandle(), nextHandle++);
		for (SerializedFieldSet fieldSet : object.getFieldSets()) {
			SerializedClass serializedClass = pool.getEntity(fieldSet.getClassHandle(), SerializedClass.class);
			// Externalizable classes have no field values; their data comes only from the custom
			// data block.
			if (!serializedClass.isExternalizable()) {
				List<SerializedField> fields = serializedClass.getFields();
				if (fields.size() != fieldSet.getValues().size()) {
					throw new IOException("Object of class " + serializedClass.getName() + " has "
							+ fieldSet.getValues().size() + " values for " + fields.size() + " fields.");
				}
				for (int i = 0; i < fields.size(); i++) {
					writeValue(fields.get(i).getTypeCode(), fieldSet.getValue(i), pool);
				}
			}
			// A null list writes no annotation and no end marker, so the field set has to agree
			// with what the reader expects from the class flags.
			if (fieldSet.getWriteObjectData() != null) {
				writeAnnotation(fieldSet.getWriteObjectData(), pool);
			}
		}
	}

	/** Writes a value of the type: a boxed primitive, or the handle of an object (null for null). */
	private void writeValue(char typeCode, Object value, SerializedEntityPool pool) throws IOException {
		switch (typeCode) {
		case 'B':
			// Values have to be boxed with exactly the matching type; for example, an Integer
			// under 'B' throws ClassCastException.
			output.writeByte((Byte) value);
			break;
		case 'C':
			output.writeChar((Character) value);
			break;
		case 'D':
			output.writeDouble((Double) value);
			break;
		case 'F':
			output.writeFloat((Float) value);
			break;
		case 'I':
			output.writeInt((Integer) value);
			break;
		case 'J':
			output.writeLong((Long) value);
			break;
		case 'S':
			output.writeShort((Short) value);
			break;
		case 'Z':
			output.writeBoolean((Boolean) value);
			break;
		case 'L':
		case '[':
			// Object and array values are pool handles, and null is written as TC_NULL.
			writeObject((Integer) value, pool);
			break;
		default:
			throw new IOException("Unknown field type code " + typeCode);
		}
	}
}
