/*
 * Inflates a zlib stream into bytes in 1024-byte steps; decompress then turns the result into a
 * UTF-8 string.
 */
package com.taobao.wsg.uatraceutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InflateUtils {

	/*
	 * 解zlib压缩; 数据不完整时抛出DataFormatException
	 * */
	public static byte[] decompressBytes(byte[] data) throws IOException, DataFormatException {
		Inflater inflater = new Inflater();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			inflater.setInput(data);
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// With no output and a need for more input or a dictionary, finished() would stay
				// false and the loop would spin. A truncated stream throws here instead.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("incomplete zlib data");
				}
				out.write(buffer, 0, count);
			}
		} finally {
			// Frees the inflater's native memory both on success and when an exception is thrown.
			inflater.end();
		}
		return out.toByteArray();
	}

	public static String decompress(byte[] data) throws IOException, DataFormatException {
		return new String(decompressBytes(data), "UTF-8");
	}
}
