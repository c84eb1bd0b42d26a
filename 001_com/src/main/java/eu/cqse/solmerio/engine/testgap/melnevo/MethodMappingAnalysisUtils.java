package eu.cqse.solmerio.engine.testgap.melnevo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Reads the method mappings (metadata token of each method to source file and line region) from
 * .NET symbol files in the portable PDB format.
 */
public class MethodMappingAnalysisUtils {

	/** Signature of the metadata root ("BSJB"). */
	private static final int METADATA_SIGNATURE = 0x424A5342;

	/** Table number of the Document table. */
	private static final int DOCUMENT_TABLE = 0x30;

	/** Table number of the MethodDebugInformation table. */
	private static final int METHOD_DEBUG_INFORMATION_TABLE = 0x31;

	/** Line number marking compiler-hidden code. */
	private static final int HIDDEN_LINE = 0xFEEFEE;

	/** Token type of method definitions. */
	private static final int METHOD_DEF_TOKEN_TYPE = 0x06000000;

	/**
	 * Analyzes the symbol file. The assembly name is taken from the symbol file name (portable PDB
	 * files do not name their assembly); the expected name is used if the file name is empty.
	 */
	public static MethodMappingContainer analyzeSymbolFile(String symbolFilePath, String expectedAssemblyName)
			throws SolmeRioException {
		byte[] data;
		try {
			data = Files.readAllBytes(Paths.get(symbolFilePath));
		} catch (IOException e) {
			throw new SolmeRioException("Cannot read symbol file " + symbolFilePath, e);
		}
		// Only the last extension is removed: "App.Core.pdb" gives "App.Core", while ".pdb" gives
		// an empty name.
		String assemblyName = new File(symbolFilePath).getName().replaceFirst("\\.[^.]*$", "");
		if (assemblyName.isEmpty()) {
			assemblyName = expectedAssemblyName;
		}
		try {
			return new MethodMappingContainer(assemblyName, new PortablePdbReader(data).readMethodMappings());
		} catch (RuntimeException e) {
			throw new SolmeRioException("Symbol file " + symbolFilePath + " is no valid portable PDB file: "
					+ e.getMessage(), e);
		}
	}

	/** The method mappings of an assembly. */
	public static class MethodMappingContainer {

		/** The assembly name. */
		private final String assemblyName;

		/** The mappings. */
		private final List<MethodMapping> methodMappings;

		/** Constructor. */
		public MethodMappingContainer(String assemblyName, List<MethodMapping> methodMappings) {
			this.assemblyName = assemblyName;
			this.methodMappings = Collections.unmodifiableList(methodMappings);
		}

		/** Returns the assembly name. */
		public String getAssemblyName() {
			return assemblyName;
		}

		/** Returns the mappings. */
		public List<MethodMapping> getMethodMappings() {
			return methodMappings;
		}
	}

	/** The mapping of one method. */
	public static class MethodMapping {

		/** The metadata token (decimal). */
		private final String methodToken;

		/** The source file, if known. */
		private final String sourceFile;

		/** The line region (start line 0xFEEFEE for compiler-hidden code). */
		private final LineBasedRegion region;

		/** Constructor. */
		public MethodMapping(String methodToken, String sourceFile, LineBasedRegion region) {
			this.methodToken = methodToken;
			this.sourceFile = sourceFile;
			this.region = region;
		}

		/** Returns the metadata token. */
		public String getMethodToken() {
			return methodToken;
		}

		/** Returns the source file if known. */
		public Optional<String> getSourceFile() {
			return Optional.ofNullable(sourceFile);
		}

		/** Returns the line region. */
		public LineBasedRegion getRegion() {
			return region;
		}
	}

	/** Reader of the tables of a portable PDB file needed for method mappings. */
	private static class PortablePdbReader {

		/** The file content. */
		private final ByteBuffer buffer;

		/** Offsets of the streams by name. */
		private final Map<String, Integer> streamOffsets = new HashMap<>();

		/** Constructor. */
		private PortablePdbReader(byte[] data) {
			this.buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		}

		/** Reads the mappings of all methods with debug information. */
		private List<MethodMapping> readMethodMappings() {
			readStreamHeaders();
			Integer tablesOffset = streamOffsets.get("#~");
			Integer blobOffset = streamOffsets.get("#Blob");
			if (tablesOffset == null || blobOffset == null) {
				throw new IllegalArgumentException("missing metadata streams");
			}
			// The #~ header holds HeapSizes at byte 6, the Valid mask at byte 8 and Sorted at byte
			// 16; row counts start at byte 24.
			int position = tablesOffset + 6;
			int heapSizes = buffer.get(position) & 0xFF;
			position += 2;
			long validTables = buffer.getLong(position);
			position += 16;
			int[] rowCounts = new int[64];
			// One 4-byte row count follows for each set bit, in table number order.
			for (int table = 0; table < 64; table++) {
				if ((validTables & (1L << table)) != 0) {
					rowCounts[table] = buffer.getInt(position);
					position += 4;
				}
			}
			// Rows of tables numbered below Document would precede the Document rows and have
			// layouts this reader does not handle, so such files are rejected.
			if ((validTables & ~((1L << DOCUMENT_TABLE) - 1)) != validTables) {
				throw new IllegalArgumentException("unexpected type system tables in symbol file");
			}
			// HeapSizes bit 0x02 widens GUID indices and bit 0x04 widens blob indices to 4 bytes.
			int guidSize = (heapSizes & 0x02) != 0 ? 4 : 2;
			int blobSize = (heapSizes & 0x04) != 0 ? 4 : 2;
			// A simple index takes 2 bytes while the table has fewer than 65536 rows.
			int documentIndexSize = rowCounts[DOCUMENT_TABLE] < 0x10000 ? 2 : 4;

			List<String> documents = new ArrayList<>();
			for (int row = 0; row < rowCounts[DOCUMENT_TABLE]; row++) {
				int nameBlob = readIndex(position, blobSize);
				documents.add(readDocumentName(blobOffset, nameBlob));
				// Each Document row is Name blob, HashAlgorithm GUID, Hash blob and Language GUID;
				// only the name is used.
				position += blobSize + guidSize + blobSize + guidSize;
			}
			List<MethodMapping> mappings = new ArrayList<>();
			for (int row = 0; row < rowCounts[METHOD_DEBUG_INFORMATION_TABLE]; row++) {
				int document = readIndex(position, documentIndexSize);
				int sequencePoints = readIndex(position + documentIndexSize, blobSize);
				position += documentIndexSize + blobSize;
				// A zero blob index means no sequence points; the row is still consumed.
				if (sequencePoints == 0) {
					continue;
				}
				MethodMapping mapping = readSequencePoints(blobOffset + sequencePoints, document, documents,
						String.valueOf(METHOD_DEF_TOKEN_TYPE | (row + 1)));
				if (mapping != null) {
					mappings.add(mapping);
				}
			}
			return mappings;
		}

		/** Reads the stream headers of the metadata root. */
		private void readStreamHeaders() {
			if (buffer.getInt(0) != METADATA_SIGNATURE) {
				throw new IllegalArgumentException("missing metadata signature");
			}
			int versionLength = buffer.getInt(12);
			// Skips signature, versions, reserved word, length, the version string and the 2-byte
			// flags.
			int position = 16 + versionLength + 2;
			int streamCount = buffer.getShort(position) & 0xFFFF;
			position += 2;
			for (int i = 0; i < streamCount; i++) {
				int offset = buffer.getInt(position);
				// Skips the stream's offset and size fields. Offsets count from the metadata root,
				// which is at file offset 0.
				position += 8;
				StringBuilder name = new StringBuilder();
				while (buffer.get(position) != 0) {
					name.append((char) buffer.get(position));
					position++;
				}
				// Moves past the terminating zero and rounds up to 4: a name starting at 20 with
				// its zero at 25 continues at 28.
				position = (position + 4) & ~3;
				streamOffsets.put(name.toString(), offset);
			}
		}

		/** Reads a little endian index of 2 or 4 bytes. */
		private int readIndex(int position, int size) {
			if (size == 2) {
				return buffer.getShort(position) & 0xFFFF;
			}
			return buffer.getInt(position);
		}

		/** Reads a document name blob (separator and parts). */
		private String readDocumentName(int blobOffset, int blobIndex) {
			// A one-element array lets the helpers advance the position.
			int[] cursor = { blobOffset + blobIndex };
			int length = readCompressedUnsigned(cursor);
			int end = cursor[0] + length;
			if (length == 0) {
				return "";
			}
			// The blob starts with a separator byte followed by compressed blob indices of UTF-8
			// parts. Separator '/' with parts "src" and "a.cs" gives "src/a.cs".
			char separator = (char) (buffer.get(cursor[0]++) & 0xFF);
			StringBuilder name = new StringBuilder();
			boolean first = true;
			while (cursor[0] < end) {
				int partIndex = readCompressedUnsigned(cursor);
				// Separator 0 joins the parts directly. An empty part (index 0) still gets its
				// separator.
				if (!first && separator != 0) {
					name.append(separator);
				}
				first = false;
				if (partIndex != 0) {
					int[] partCursor = { blobOffset + partIndex };
					int partLength = readCompressedUnsigned(partCursor);
					byte[] part = new byte[partLength];
					for (int i = 0; i < partLength; i++) {
						part[i] = buffer.get(partCursor[0] + i);
					}
					name.append(new String(part, StandardCharsets.UTF_8));
				}
			}
			return name.toString().replace('\\', '/');
		}

		/** Reads the sequence points of a method and returns its mapping (null if it has none). */
		private MethodMapping readSequencePoints(int blobPosition, int initialDocument, List<String> documents,
				String token) {
			int[] cursor = { blobPosition };
			int length = readCompressedUnsigned(cursor);
			int end = cursor[0] + length;
			// Skips the LocalSignature. The initial document is stored in the blob only if the
			// table row names none.
			readCompressedUnsigned(cursor);
			int document = initialDocument;
			if (document == 0) {
				document = readCompressedUnsigned(cursor);
			}
			int minLine = Integer.MAX_VALUE;
			int maxLine = Integer.MIN_VALUE;
			int startLine = -1;
			boolean firstRecord = true;
			boolean anyPoint = false;
			while (cursor[0] < end) {
				int ilOffsetDelta = readCompressedUnsigned(cursor);
				// A zero IL delta after the first record switches the document; the mapping uses
				// the document current at the end.
				if (ilOffsetDelta == 0 && !firstRecord) {
					document = readCompressedUnsigned(cursor);
					continue;
				}
				firstRecord = false;
				anyPoint = true;
				int deltaLines = readCompressedUnsigned(cursor);
				int deltaColumns;
				// The column delta is unsigned when the line delta is 0, otherwise signed.
				if (deltaLines == 0) {
					deltaColumns = readCompressedUnsigned(cursor);
				} else {
					deltaColumns = readCompressedSigned(cursor);
				}
				// Hidden points still set anyPoint, so a method with only hidden points maps to
				// the hidden line region.
				if (deltaLines == 0 && deltaColumns == 0) {
					// hidden sequence point
					continue;
				}
				// The first visible point has an absolute start line and column, later ones signed
				// deltas; columns are read only to advance.
				if (startLine < 0) {
					startLine = readCompressedUnsigned(cursor);
					readCompressedUnsigned(cursor);
				} else {
					startLine += readCompressedSigned(cursor);
					readCompressedSigned(cursor);
				}
				minLine = Math.min(minLine, startLine);
				// The end line is the start line plus the line delta. The region spans the
				// smallest start to the largest end.
				maxLine = Math.max(maxLine, startLine + deltaLines);
			}
			if (!anyPoint) {
				return null;
			}
			String sourceFile = null;
			// Document numbers are 1-based; an out-of-range number leaves the source file unknown.
			if (document >= 1 && document <= documents.size()) {
				sourceFile = documents.get(document - 1);
			}
			if (minLine == Integer.MAX_VALUE) {
				return new MethodMapping(token, sourceFile, new LineBasedRegion(HIDDEN_LINE, HIDDEN_LINE));
			}
			return new MethodMapping(token, sourceFile, new LineBasedRegion(minLine, maxLine));
		}

		/** Reads a compressed unsigned integer (ECMA-335 II.23.2) at the cursor. */
		private int readCompressedUnsigned(int[] cursor) {
			// One byte holds values up to 0x7F, two bytes up to 0x3FFF, otherwise four bytes carry
			// 29 bits: 0x81 0x02 reads as 258.
			int first = buffer.get(cursor[0]) & 0xFF;
			if ((first & 0x80) == 0) {
				cursor[0] += 1;
				return first;
			}
			if ((first & 0xC0) == 0x80) {
				int value = ((first & 0x3F) << 8) | (buffer.get(cursor[0] + 1) & 0xFF);
				cursor[0] += 2;
				return value;
			}
			int value = ((first & 0x1F) << 24) | ((buffer.get(cursor[0] + 1) & 0xFF) << 16)
					| ((buffer.get(cursor[0] + 2) & 0xFF) << 8) | (buffer.get(cursor[0] + 3) & 0xFF);
			cursor[0] += 4;
			return value;
		}

		/** Reads a compressed signed integer (ECMA-335 II.23.2) at the cursor. */
		private int readCompressedSigned(int[] cursor) {
			int start = cursor[0];
			int raw = readCompressedUnsigned(cursor);
			int size = cursor[0] - start;
			// The sign is in the low bit, and a set bit subtracts half the range of the width:
			// 0x7F reads as 0x3F - 0x40 = -1.
			int value = raw >>> 1;
			if ((raw & 1) == 0) {
				return value;
			}
			if (size == 1) {
				return value - 0x40;
			}
			if (size == 2) {
				return value - 0x2000;
			}
			return value - 0x10000000;
		}
	}
}
