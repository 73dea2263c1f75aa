package dk.garriria.traininfo.util;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtil {

	/**
	 * Fetch URL as a string, using UTF-8 encoding.
	 */
	public static String getContentString(String uri, int timeout) throws IOException {
		return getContentString(uri, timeout, "UTF-8");
	}

	/**
	 * Fetch URL as a string, using the specified encoding.
	 */
	public static String getContentString(String uri, int timeout, String encoding) throws IOException {
		byte[] buf = getContent(uri, timeout);
		// An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
		return new String(buf, encoding);
	}

	/**
	 * Download a URL into byte-array. Will ensure the timeout period is not
	 * exceeded, aborting the download as soon as possible. (Timeout is only
	 * checked between reads, so individual reads may take a long time)
	 */
	public static byte[] getContent(String uri, int timeout) throws IOException {
		byte[] buffer = new byte[256]; // read data in smaller chunk 
		ByteArrayOutputStream baos = new ByteArrayOutputStream(32 * 1024);

		long start = SystemClock.elapsedRealtime();

		// The connect timeout is capped at 20 s. A timeout of 15000 stays 15000, and 60000 becomes
		// 20000.
		int ctimeout = Math.min(timeout, 20000);

		URL url = new URL(uri);
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(ctimeout);
		// If opening the stream throws, there is nothing to close, so this call sits outside the
		// try.
		InputStream is = conn.getInputStream();
		try {
			while (true) {
				int count = is.read(buffer);
				if (count == -1)
					break; // end of stream
				baos.write(buffer, 0, count);

				// stop download if we passed timeout
				if (SystemClock.elapsedRealtime() - start > timeout)
					throw new IOException("timeout");
			}
			// all was read ok..

		} finally {
			try {
				is.close();
				baos.close();
			} catch (Exception ex) {
				// dont care
			}
		}
		// A ByteArrayOutputStream keeps its data after close, so it can still be read here.
		return baos.toByteArray();
	}

}
