package org.solmerio.lib.commons.filesystem;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Wraps a {@link FileInputStream} to support {@link #mark(int)} and {@link #reset()} without buffering, by
 * repositioning the file channel.
 */
public class MarkableFileInputStream extends FilterInputStream {

	/** The channel of the file, used to move the position. */
	private final FileChannel channel;

	/** The marked position, or -1 if none was marked. */
	private long mark = -1;

	/** Constructor. */
	public MarkableFileInputStream(FileInputStream stream) {
		// Reads through this stream and channel moves share the one file position, so reset also
		// moves where the next read starts.
		super(stream);
		this.channel = stream.getChannel();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readLimit) {
		try {
			// The limit is ignored: reset repositions the file instead of replaying a buffer, so
			// any amount may be read after the mark.
			mark = channel.position();
		} catch (IOException e) {
			// Clearing the mark makes a later reset throw instead of jumping to an earlier
			// position.
			mark = -1;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		if (mark < 0) {
			throw new IOException("No mark set or mark could not be determined.");
		}
		channel.position(mark);
	}
}
