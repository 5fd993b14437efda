/*
 * Compresses and decompresses whole byte arrays in zlib format. Output drains through a 4096-byte
 * buffer until the stream reports finished, and end() always runs in finally to free native
 * memory.
 */
package cat.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib (Deflater/Inflater) compression
 */
public class Compression {

	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(data);
			// Calling finish() before the loop makes deflate flush everything. Without it,
			// finished() never becomes true.
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!deflater.finished()) {
				out.write(buf, 0, deflater.deflate(buf));
			}
			return out.toByteArray();
		}finally {
			deflater.end();
		}
	}

	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				out.write(buf, 0, n);
				// If inflate makes no progress while it is unfinished and needs input or a
				// dictionary, the data is truncated or dictionary-based. Without this check the
				// loop would spin forever.
				if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("incomplete compressed data");
				}
			}
			return out.toByteArray();
		}finally {
			inflater.end();
		}
	}
}
