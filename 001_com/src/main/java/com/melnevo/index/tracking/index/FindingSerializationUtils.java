/*
 * Writes tracked findings to a DataOutputStream in a fixed binary layout and reads them back from
 * a DataInputStream. A tracked finding is written in nested layers. First come the detached
 * finding's texts, location, assessment, siblings, secondary locations, properties and statement
 * path. Then come the index finding's analysis timestamp and type id, and last the tracked
 * finding's id, birth commit, partition and death commit. The fields carry no tags, so each reader
 * must consume them in exactly the order its writer produced them, and any change to one side must
 * be mirrored on the other.
 */
package com.melnevo.index.tracking.index;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for serializing and deserializing findings from/to storage.
 */
public class FindingSerializationUtils {

    /**
     * Serialize a list of findings to the output stream.
     */
    public static void serializeFindingsList(List<TrackedFinding> findings, DataOutputStream dos)
            throws IOException {
        // The count prefix tells the reader how many records follow, since the records carry no
        // terminator; an empty list is written as just this zero.
        dos.writeInt(findings.size());
        for (TrackedFinding trackedFinding : findings) {
            serializeTrackedFinding(trackedFinding, dos);
        }
    }

    /**
     * Deserialize findings from the input stream.
     */
    public static ArrayList<TrackedFinding> deserializeFindingsList(DataInputStream dis)
            throws IOException {
        // Reads back the count written by serializeFindingsList; a zero count yields an empty
        // list, and a truncated stream fails with an EOFException from the underlying reads.
        int count = dis.readInt();
        ArrayList<TrackedFinding> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            result.add(deserializeTrackedFinding(dis));
        }
        return result;
    }

    /**
     * Serialize a tracked finding to stream.
     */
    public static void serializeTrackedFinding(TrackedFinding finding, DataOutputStream dos)
            throws IOException {
        // The index-finding fields come first, then the tracked fields in the order
        // deserializeTrackedFinding passes them to the constructor: id, birth commit, partition,
        // death commit.
        serializeIndexFinding(finding, dos);
        dos.writeUTF(finding.getId());
        writeCommit(dos, finding.getBirthCommit());
        dos.writeUTF(finding.getFindingIndexPartition());
        writeCommit(dos, finding.getDeathCommit());
    }

    /**
     * Serialize nullable commit descriptor.
     */
    private static void writeCommit(DataOutputStream dos, CommitDescriptor commit) throws IOException {
        // A presence flag precedes the commit, so a null commit costs one byte and the reader
        // knows whether a branch name and timestamp follow.
        dos.writeBoolean(commit != null);
        if (commit != null) {
            dos.writeUTF(commit.getBranchName());
            dos.writeLong(commit.getTimestamp());
        }
    }

    /**
     * Deserialize a tracked finding from stream.
     */
    public static TrackedFinding deserializeTrackedFinding(DataInputStream dis) throws IOException {
        // Java evaluates constructor arguments left to right, so these reads run in the order the
        // fields were written; reordering the arguments would mix up the fields.
        return new TrackedFinding(deserializeIndexFinding(dis), dis.readUTF(),
                readCommit(dis), dis.readUTF(), readCommit(dis));
    }

    /**
     * Read a nullable commit descriptor.
     */
    private static CommitDescriptor readCommit(DataInputStream dis) throws IOException {
        // False means writeCommit was given null and wrote nothing else for this commit.
        boolean hasCommit = dis.readBoolean();
        if (!hasCommit) {
            return null;
        }
        String branchName = dis.readUTF();
        long commitTimestamp = dis.readLong();
        return new CommitDescriptor(branchName, commitTimestamp);
    }

    /**
     * Serialize an index finding.
     */
    private static void serializeIndexFinding(IndexFinding finding, DataOutputStream dos) throws IOException {
        serializeDetachedFinding(finding, dos);
        dos.writeLong(finding.getAnalysisTimestamp());
        dos.writeUTF(finding.getTypeId());
    }

    /**
     * Deserialize an index finding.
     */
    private static IndexFinding deserializeIndexFinding(DataInputStream dis) throws IOException {
        // Left-to-right evaluation reads the detached finding, then the timestamp, then the type
        // id, matching serializeIndexFinding.
        return new IndexFinding(deserializeDetachedFinding(dis), dis.readLong(), dis.readUTF());
    }

    /**
     * Serialize a detached finding.
     */
    private static void serializeDetachedFinding(DetachedFinding finding, DataOutputStream dos)
            throws IOException {
        dos.writeUTF(finding.getGroupName());
        dos.writeUTF(finding.getCategoryName());
        dos.writeUTF(finding.getMessage());
        serializeLocation(finding.getLocation(), dos);
        ETrafficLightColor assessment = finding.getAssessment();
        // Zero marks a missing assessment, so each colour is stored as its ordinal plus one; for
        // example, ordinal 2 is written as 3. Stored values therefore depend on the enum's
        // constant order.
        if (assessment == null) {
            dos.writeByte(0);
        } else {
            dos.writeByte(assessment.ordinal() + 1);
        }

        dos.writeInt(finding.getSiblingLocations().size());
        for (ElementLocation el : finding.getSiblingLocations()) {
            serializeLocation(el, dos);
        }

        // Secondary locations follow the siblings; serializeSecondaryLocations shortens those
        // whose uniform path repeats the primary one.
        serializeSecondaryLocations(finding, dos);

        // Properties are written as a short count followed by key and compactly encoded value
        // pairs, in the map's iteration order.
        dos.writeShort(finding.getProperties().size());
        for (Map.Entry<String, Object> entry : finding.getProperties().entrySet()) {
            dos.writeUTF(entry.getKey());
            StorageUtils.writeCompactObject(entry.getValue(), dos);
        }

        // The statement path is written last, so readStatementPath can skip it for records that
        // end right after the properties.
        serializeStatementPath(finding, dos);
    }

    /**
     * Serializes a finding's statement path into the given output stream.
     */
    private static void serializeStatementPath(DetachedFinding finding, DataOutputStream dos) throws IOException {
        // A null path and an empty path are both written as a zero count, so after reading they
        // cannot be told apart.
        if (finding.getStatementPath() != null) {
            dos.writeShort(finding.getStatementPath().size());
            for (int i = 0; i < finding.getStatementPath().size(); i++) {
                // Each element is preceded by its list position, which the reader reads and
                // discards.
                dos.writeInt(i);
                StorageUtils.writeCompactObject(finding.getStatementPath().get(i), dos);
            }
        } else {
            dos.writeShort(0);
        }
    }

    /**
     * Serialize finding's secondary locations state.
     */
    private static void serializeSecondaryLocations(DetachedFinding finding, DataOutputStream dos)
            throws IOException {
        dos.writeInt(finding.getSecondaryLocations().size());
        for (ElementLocation el : finding.getSecondaryLocations()) {
            // A secondary location that shares the primary location's uniform path is stored with
            // an empty path, so the same string is not written twice; readSecondaryLocations
            // restores the primary path for any empty one.
            if (finding.getLocation().getUniformPath().equals(el.getUniformPath())) {
                // optimization for case where uniform path is duplicated
                el = cloneLocationWithUniformPath(el, "");
            }
            serializeLocation(el, dos);
        }
    }

    /** Clone location instance with a different uniform path */
    private static ElementLocation cloneLocationWithUniformPath(ElementLocation el, String uniformPath) {
        // Keeps the subtype and its raw offsets or qualified name and replaces only the uniform
        // path, which is passed for both path arguments just as deserializeLocation does.
        if (el instanceof TextRegionLocation) {
            TextRegionLocation textRegionLocation = (TextRegionLocation) el;
            return new TextRegionLocation(uniformPath, uniformPath, textRegionLocation.getRawStartOffset(),
                    textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
                    textRegionLocation.getRawEndLine());
        } else if (el instanceof QualifiedNameLocation) {
            QualifiedNameLocation qualifiedNameLocation = (QualifiedNameLocation) el;
            return new QualifiedNameLocation(qualifiedNameLocation.getQualifiedName(), uniformPath, uniformPath);
        } else {
            return new ElementLocation(uniformPath, uniformPath);
        }
    }

    /**
     * Deserialize a detached finding.
     */
    private static DetachedFinding deserializeDetachedFinding(DataInputStream dis) throws IOException {
        // Reads in the order serializeDetachedFinding wrote: three strings, the location, then the
        // assessment byte.
        String groupName = dis.readUTF();
        String categoryName = dis.readUTF();
        String message = dis.readUTF();
        ElementLocation location = deserializeLocation(dis);
        ETrafficLightColor assessment = null;
        byte rawAssessment = dis.readByte();
        if (rawAssessment != 0) {
            // Undoes the plus-one shift, so a stored 3 selects values()[2]; a zero byte leaves the
            // assessment null.
            assessment = ETrafficLightColor.values()[rawAssessment - 1];
        }

        DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, location,
                assessment);

        int numSiblings = dis.readInt();
        for (int i = 0; i < numSiblings; i++) {
            finding.addSiblingLocation(deserializeLocation(dis));
        }
        readSecondaryLocations(dis, location, finding);

        // Reads the short count written by serializeDetachedFinding, then that many key and value
        // pairs.
        int numProperties = dis.readShort();
        for (int i = 0; i < numProperties; i++) {
            finding.setProperty(dis.readUTF(), StorageUtils.readCompactObject(dis));
        }

        readStatementPath(dis, finding);

        return finding;
    }

    /**
     * Reads the statement path data from the input stream and sets it on the finding.
     */
    private static void readStatementPath(DataInputStream dis, DetachedFinding finding) throws IOException {
        // The statement path is read only while bytes remain in the stream, so records written
        // without this trailing section still decode.
        if (dis.available() > 0) { // Maintain old index data
            int size = dis.readShort();
            // With a zero count no list is set, and the finding keeps the path it was constructed
            // with.
            if (size > 0) {
                finding.setStatementPath(new ArrayList<>(size));
            }
            for (int i = 0; i < size; i++) {
                // The stored position is skipped; elements are appended in stream order instead.
                dis.readInt(); // ignore index in list
                // The cast expects each compact object here to be a StatementPathElement, as
                // serializeStatementPath wrote them.
                StatementPathElement element = (StatementPathElement) StorageUtils.readCompactObject(dis);
                finding.getStatementPath().add(element);
            }
        }
    }

    /**
     * Read finding's secondary locations state.
     */
    private static void readSecondaryLocations(DataInputStream dis, ElementLocation location,
                                               DetachedFinding finding) throws IOException {
        int numSecondaryLocations = dis.readInt();
        for (int i = 0; i < numSecondaryLocations; i++) {
            ElementLocation el = deserializeLocation(dis);
            // An empty uniform path marks a location that serializeSecondaryLocations shortened,
            // and it is rebuilt with the primary location's path.
            if (StringUtils.isEmpty(el.getUniformPath())) {
                el = cloneLocationWithUniformPath(el, location.getUniformPath());
            }
            finding.addSecondaryLocation(el);
        }
    }

    /**
     * Serialize an element location.
     */
    private static void serializeLocation(ElementLocation location, DataOutputStream dos) throws IOException {
        // Every location starts with a type byte and its uniform path; only text-region and
        // qualified-name locations append extra fields.
        dos.writeByte(getLocationType(location.getClass()));
        dos.writeUTF(location.getUniformPath());
        if (location instanceof TextRegionLocation) {
            TextRegionLocation textRegionLocation = (TextRegionLocation) location;
            // The four raw ints are written in the order deserializeLocation passes them to the
            // TextRegionLocation constructor: start offset, end offset, start line, end line.
            dos.writeInt(textRegionLocation.getRawStartOffset());
            dos.writeInt(textRegionLocation.getRawEndOffset());
            dos.writeInt(textRegionLocation.getRawStartLine());
            dos.writeInt(textRegionLocation.getRawEndLine());
        } else if (location instanceof QualifiedNameLocation) {
            dos.writeUTF(((QualifiedNameLocation) location).getQualifiedName());
        }
    }

    /**
     * Get the location type code for serialization.
     */
    private static byte getLocationType(Class<? extends ElementLocation> clazz) throws IOException {
        // Matching is by exact class, so a subclass of any of these three types is rejected with
        // an IOException rather than stored as its parent.
        if (ElementLocation.class.equals(clazz)) {
            return 1;
        } else if (TextRegionLocation.class.equals(clazz)) {
            return 2;
        } else if (QualifiedNameLocation.class.equals(clazz)) {
            return 3;
        }
        throw new IOException("Unsupported location type: " + clazz.getName());
    }

    /**
     * Deserialize an element location.
     */
    private static ElementLocation deserializeLocation(DataInputStream dis) throws IOException {
        // The type code from getLocationType decides what else to read: nothing for 1, four ints
        // for 2, one string for 3.
        byte type = dis.readByte();
        String uniformPath = dis.readUTF();
        switch (type) {
            case 1:
                return new ElementLocation(uniformPath, uniformPath);
            case 2:
                return new TextRegionLocation(uniformPath, uniformPath, dis.readInt(),
                        dis.readInt(), dis.readInt(), dis.readInt());
            case 3:
                return new QualifiedNameLocation(dis.readUTF(), uniformPath, uniformPath);
            default:
                // Any other byte means the stream is not at a location record, so decoding stops
                // with an IOException.
                throw new IOException("Unknown/invalid location type: " + type);
        }
    }
}
