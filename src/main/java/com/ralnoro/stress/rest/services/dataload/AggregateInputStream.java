package com.ralnoro.stress.rest.services.dataload;

import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream and, when closed, also releases what the stream was made from: another
 * resource to close and a temporary file to delete.
 */
public class AggregateInputStream extends FilterInputStream {

	private final Closeable resource;
	private final File file;

	/**
	 * @param in the stream to read
	 * @param resource closed after the stream; may be null
	 * @param file deleted after the stream is closed; may be null
	 */
	public AggregateInputStream(InputStream in, Closeable resource, File file) {
		super(in);
		this.resource = resource;
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		// The file is deleted even when either close throws; a throw from the stream's own close
		// skips closing the resource.
		try {
			super.close();
			if (resource != null) {
				resource.close();
			}
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}
}
