/*
 * Turns Base64 text that holds gzip data back into a string: decompress uses the charset named by
 * the file.encoding system property, while decompressWithCharset decodes the Base64, inflates the
 * bytes and decodes the result with the given charset. It returns null for null input or when
 * inflating or decoding fails.
 */
package cn.xiaoneng.c.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class CompressUtil {
	public static final String decompress(String str) throws IOException {
		return decompressWithCharset(str, System.getProperty("file.encoding"));
	}

	public static final String decompressWithCharset(String str, String charset)
			throws IOException {
		if (str == null)
			return null;
		byte[] bt = Base64.decode(str.getBytes(), Base64.DEFAULT);
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		GZIPInputStream gunzip = null;
		try {
			out = new ByteArrayOutputStream();
			in = new ByteArrayInputStream(bt);
			gunzip = new GZIPInputStream(in);
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 only at the end of the gzip data, and each pass copies a chunk of up
			// to 1024 bytes.
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			return out.toString(charset);
		} catch (IOException e) {
			// 解压失败时返回null
		} finally {
			if (gunzip != null) {
				try {
					gunzip.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only when the catch above swallowed an IOException, for example a bad gzip
		// header or an unknown charset name, so null tells callers the text could not be
		// decompressed.
		return null;
	}
}
