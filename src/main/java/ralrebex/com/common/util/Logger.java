/*
 * Static logger that sends every message to logcat under one tag and, once init has set a log
 * directory, also appends it to a per-day text file there. All levels go through logToFile, which
 * is synchronized so that concurrent writes do not interleave.
 */
package ralrebex.com.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	public static File LOG_DIRECTORY;

	private static final String TAG = "RALREBEX";

	private static Context context;

	public static final void init(Context context) {
		Logger.context = context;

		// Uses the first external files directory. If that lookup throws, a toast is shown and
		// file logging stays off, because LOG_DIRECTORY remains null.
		try {
			LOG_DIRECTORY = context.getExternalFilesDirs(null)[0];
		} catch (Exception e) {
			Toast.makeText(context, "Logger - Unable to get log directory", Toast.LENGTH_LONG).show();
		}

		Logger.info("Logger initialized. Log directory: " + (LOG_DIRECTORY != null ? LOG_DIRECTORY.getAbsolutePath() : null));
	}

	/*
	 * Debug stuff
	 */
	public static void debug(String message) {
		Log.d(TAG, message);
		logToFile("DEBUG", message, null);
	}

	public static void debug(String message, Throwable t) {
		Log.d(TAG, message, t);
		logToFile("DEBUG", message, t);
	}

	/*
	 * Info stuff
	 */
	public static void info(String message) {
		Log.i(TAG, message);
		logToFile("INFO", message, null);
	}

	public static void info(String message, Throwable t) {
		Log.i(TAG, message, t);
		logToFile("INFO", message, t);
	}

	/*
	 * Warning stuff
	 */
	public static void warn(String message) {
		Log.w(TAG, message);
		logToFile("WARN", message, null);
	}

	public static void warn(String message, Throwable t) {
		Log.w(TAG, message, t);
		logToFile("WARN", message, t);
	}

	/*
	 * Error stuff
	 */
	public static void error(String message) {
		Log.e(TAG, message);
		logToFile("ERROR", message, null);
	}

	public static void error(String message, Throwable t) {
		Log.e(TAG, message, t);
		logToFile("ERROR", message, t);
	}

	@SuppressLint("SimpleDateFormat")
	private synchronized static void logToFile(String logLevel, String message, Throwable t) {
		if (LOG_DIRECTORY != null) {
			Date now = new Date();
			String log = DateFormatter.formatDateTime(now) + " " + logLevel + "\t" + message;
			if (t != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				t.printStackTrace(pw);
				log += "\n" + sw.toString();
			}
			log += "\n";

			try {
				if (!LOG_DIRECTORY.exists()) {
					LOG_DIRECTORY.mkdirs();
				}

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// The file name carries the current day and is opened in append mode, so each
				// day's file builds up entries. Write failures go only to logcat and never recurse
				// into this method.
				try (FileOutputStream out = new FileOutputStream(new File(LOG_DIRECTORY, "log-" + sdf.format(now)) + ".txt", true)) {
					out.write(log.getBytes());
				}
			} catch (Exception e) {
				Log.e(TAG, "Unable to write log '" + message + "'", e);
			}
		}
	}
}
