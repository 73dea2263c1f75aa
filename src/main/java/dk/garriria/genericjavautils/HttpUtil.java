/*
 * Static helpers for HTTP work: splitting a URI's query into a key/value map, building a
 * URL-encoded query string from a map, taking the last '/'-separated segment of a URL, and
 * fetching a resource by GET or POST. getContent and postContent both hand the response stream to
 * readInputStream, which drains and closes it. getContentString adds charset decoding on top of
 * getContent.
 */
package dk.garriria.genericjavautils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {

	public static Map<String,String> decodeUri(String uri) {

		// the query is all after the first '?'; an empty one has no parameters
		String[] parts = uri.split("\\?", 2);
		if (parts.length == 2 && parts[1].length() > 0) {
			return decodeParams(parts[1]);
		}
		
		return new HashMap<String,String>();
	}
	
	/**
	 * Pairs are split on '&' and then '='; only the value is URL-decoded, the key stays as given.
	 * A pair without exactly one '=' maps to null, so "a&b=x%20y" gives {a=null, b="x y"}, and a
	 * repeated key keeps its last value.
	 */
	public static Map<String,String> decodeParams(String req) {
		Map<String,String> res = new HashMap<String,String>();
		
		String[] parts = req.split("&");
		
		for (String s : parts) {
			String[] pair = s.split("=");
			
			String key = pair[0];
			
			String val = null;
			if (pair.length == 2) {
				try {
					val = URLDecoder.decode(pair[1],"UTF-8");
				} catch (UnsupportedEncodingException e) {
					val = pair[1];
				}
			}
			
			res.put(key, val);
		}
		
		return res;
	}

	public static String getLastPart(String url) {
		String[] parts = url.split("/");
		// Trailing empty segments are dropped by split, so "a/b/" yields "b".
		return parts[parts.length-1];
	}
	
	public static String encodeParams(Map<String,String> params) {
		
		StringBuilder sb = new StringBuilder();
		
		boolean isFirst = true;
		
		// Keys come out in the map's own iteration order and are appended unencoded; only values
		// pass through encode.
		for (String key : params.keySet()) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append("&");
			}
			
			String val = params.get(key);
			
			sb.append(key);
			sb.append("=");
			sb.append(encode(val));
		}
		
		return sb.toString();
	}

	/**
	 * A null value becomes an empty string, so {k=null} encodes as "k=".
	 */
	static String encode(String value) {	
		if (value == null) {
			value = "";
		} else {
			try {
				value = URLEncoder.encode(value, "UTF-8");
			} catch (Exception e) {
				// should not happen as UTF-8 is definitly supported
			}
		}
		return value;
		
	}
	
	public static String getContentString(String uri, int timeout) throws IOException {
		return getContentString(uri,timeout,"UTF-8");
	}
	
	public static String getContentString(String uri, int timeout, String encoding) throws IOException {
		byte[] buf = getContent(uri,timeout);
		return new String(buf,encoding);
		
	}
	
	public static byte[] getContent(String uri, int timeout) throws IOException {
		URL url = new URL(uri);
		
		URLConnection connection = url.openConnection();
		// This bounds only the connect phase, in milliseconds; no read timeout is set, so reading
		// the body is not limited here.
		connection.setConnectTimeout(timeout);
		
		InputStream is = connection.getInputStream();
		
		return HttpUtil.readInputStream(is);
	}
	
	
	public static byte[] postContent(String uri, String data, int timeout) throws IOException {
		URL url = new URL(uri);	
		
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setDoOutput(true);			
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(timeout);
		
		// The body must be written and closed before getInputStream, which completes the request
		// and reads the response.
		OutputStream os = connection.getOutputStream();
		os.write(data.getBytes());
		os.close();
	
		InputStream is = connection.getInputStream();
		return readInputStream(is);
		
	}
	
	/**
	 * Reads all content from an input stream and returns it as a byte-array
	 */
	static byte[] readInputStream(InputStream is) throws IOException {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(32768);
	
		try {
			while (true) {
				int count = is.read(buffer);
				if (count==-1) {
					break;
				}
				
				baos.write(buffer, 0, count);
			}
		} finally {
			// Both streams are closed even when reading throws; an exception while closing is
			// ignored, so any exception from the read still propagates.
			try {
				is.close();
				baos.close();
			} catch (Exception e) {
				// swallow
			}
		}

		return baos.toByteArray();
	}
	
	
}
