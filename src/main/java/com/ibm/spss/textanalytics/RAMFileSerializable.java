/*
 * A Lucene in-memory file that reports each buffer it allocates to its owning directory. It can be
 * written out as length, buffer count and buffers, and rebuilt from that layout by the stream
 * constructor.
 */
package com.ibm.spss.textanalytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.lucene.store.RAMFile;

/**
 * One in-memory file of a {@link RAMDirectorySerializable}, that can be written to a byte
 * stream and read back from it.
 */
public class RAMFileSerializable extends RAMFile {

	/**
	 * The directory that counts this file's bytes; null once the file is replaced or deleted.
	 * While it is set, each buffer the file allocates is added to the directory's bytesSize.
	 */
	RAMDirectorySerializable directory;

	/** An empty file of the given directory. */
	public RAMFileSerializable(RAMDirectorySerializable directory) {
		this.directory = directory;
	}

	/**
	 * Reads back a file written by {@link #toBytes(DataOutputStream)}. The bytes read are not
	 * added to the directory's bytesSize: the directory restores its total itself.
	 */
	public RAMFileSerializable(RAMDirectorySerializable directory, DataInputStream din) throws IOException {
		// Reads the fields in the order toBytes writes them; a truncated stream ends in an
		// EOFException.
		long length = din.readLong();
		int nbBuffers = din.readInt();
		for (int i = 0; i < nbBuffers; i++) {
			int size = din.readInt();
			// addBuffer allocates through newBuffer, which counts bytes only while directory is
			// set. directory is still null here and is assigned after the loop.
			byte[] buffer = addBuffer(size);
			din.readFully(buffer);
		}
		// The length can be below the buffer total when the last buffer is partly filled, for
		// example two 1024-byte buffers holding a 1500-byte file.
		setLength(length);
		this.directory = directory;
	}

	@Override
	protected byte[] newBuffer(int size) {
		RAMDirectorySerializable dir = this.directory;
		if (dir != null) {
			// Locks the directory so that files adding to bytesSize at the same time do not lose
			// updates.
			synchronized (dir) {
				dir.bytesSize += size;
			}
		}
		return new byte[size];
	}

	/**
	 * @return the bytes allocated by this file's buffers
	 */
	public long getBytesSize() {
		return getSizeInBytes();
	}

	/**
	 * Writes the file length, the number of buffers, then each buffer (its size and its bytes).
	 */
	public synchronized void toBytes(DataOutputStream dout) throws IOException {
		dout.writeLong(getLength());
		int nbBuffers = numBuffers();
		dout.writeInt(nbBuffers);
		for (int i = 0; i < nbBuffers; i++) {
			byte[] buffer = getBuffer(i);
			dout.writeInt(buffer.length);
			dout.write(buffer);
		}
	}
}
