// Stand-in for the nullwire crash-report library (com.nullwire.trace), which no registry serves.
// It does only what the app calls: register posts an uncaught exception's stack trace to a URL.
package com.nullwire.trace;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionHandler {

	/**
	 * Installs a default uncaught-exception handler that posts the stack trace to url and then hands
	 * the exception on to the handler that was there before. Does nothing if it is installed already.
	 */
	public static boolean register(Context context, String url) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof TraceHandler) {
			return false;
		}
		String packageName = context.getPackageName();
		String version = "unknown";
		try {
			version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("ExceptionHandler", "No package info for " + packageName);
		}
		Thread.setDefaultUncaughtExceptionHandler(new TraceHandler(url, packageName, version, current));
		return true;
	}

	private static class TraceHandler implements Thread.UncaughtExceptionHandler {
		private final String url;
		private final String packageName;
		private final String version;
		private final Thread.UncaughtExceptionHandler previous;

		TraceHandler(String url, String packageName, String version, Thread.UncaughtExceptionHandler previous) {
			this.url = url;
			this.packageName = packageName;
			this.version = version;
			this.previous = previous;
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			final String stacktrace = trace.toString();
			// Sent from a thread of its own: the crashing thread may be the main thread.
			Thread sender = new Thread(new Runnable() {
				public void run() {
					send(stacktrace);
				}
			});
			sender.start();
			try {
				sender.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		}

		private void send(String stacktrace) {
			try {
				byte[] body = ("package_name=" + URLEncoder.encode(packageName, "UTF-8")
						+ "&package_version=" + URLEncoder.encode(String.valueOf(version), "UTF-8")
						+ "&stacktrace=" + URLEncoder.encode(stacktrace, "UTF-8")).getBytes("UTF-8");
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
				conn.getResponseCode();
				conn.disconnect();
			} catch (IOException e) {
				Log.w("ExceptionHandler", "Could not send the stack trace", e);
			}
		}
	}
}
