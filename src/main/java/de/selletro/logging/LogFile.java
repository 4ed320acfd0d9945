/*
 * Appends timestamped lines to a log file in a fixed folder on external storage, and can delete
 * the default file. The text-only overload passes the fixed file name to the general append, which
 * creates the folder and file on first use and then opens, appends to and closes a writer on each
 * call. Failures go to the Android log instead of being thrown.
 */
package de.selletro.logging;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFile {
	private final static String fileName = "CallBlocker.log";

	
	public static void delete() {
		// Uses the same folder and default name as append; the result of delete is ignored, so a
		// missing file is silently skipped.
		File file = new File(getFolderPath()+"/"+fileName);
		file.delete();
	}

	/**
	 * Append to log file
	 * @param text
	 * @param is_logging_enabled
	 */
	public static void append(String text, boolean is_logging_enabled) {
		LogFile.append(fileName, text, is_logging_enabled);
	}

	/**
	 * Get the absolute path of the log folder
	 * @return path
	 */
	public static String getFolderPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallBlocker";
	}
	
	/**
	 * Append to log file
	 * @param fileName
	 * @param text
	 * @param is_logging_enabled
	 */
	public static void append(String fileName, String text, boolean is_logging_enabled) {
		// When disabled, nothing on disk is created or touched, not even the folder.
		if( ! is_logging_enabled)
			return;

		try {
			
			File folderPath = new File(getFolderPath());
			File logfile = new File(folderPath, fileName);
			if (!logfile.exists()) {
				// The result of mkdirs is not checked; if the folder cannot be made, createNewFile
				// throws and the method returns.
				folderPath.mkdirs();
				try {
					logfile.createNewFile();
				} catch (IOException e) {
					Log.e("CallBlocker", e.getMessage());
					return;
				}
			}

			// write the log line
			String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US).format(new Date());
			// Each entry is timestamp, tab, text, then CRLF, so text "blocked" becomes
			// "<timestamp>\tblocked\r\n".
			String line = timestamp + "\t" + text + "\r\n";
			try {
				// The true flag opens in append mode, so earlier lines are kept.
				FileWriter fileWriter = new FileWriter(logfile, true);
				try {
					fileWriter.append(line);
				} finally {
					// Closing in finally releases the file even when append throws.
					fileWriter.close();
				}
			} catch (IOException e) {
				Log.e("CallBlocker", e.getMessage());
				return;
			}
		} catch (Exception e) {
			// Catches failures beyond IOException, such as those from resolving the storage
			// folder.
			Log.e("CallBlocker", e.getMessage());
		}
	}
}
