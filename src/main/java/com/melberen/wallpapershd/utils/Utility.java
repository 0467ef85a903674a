/*
 * Static helpers for external storage: a check of whether it can be read or written, plus a few
 * marker files in one directory under its root. One file holds the date of the last write as
 * yyyy-MM-dd. A second file, whose name ends with the server version, acts as a flag by existing
 * or not. Write errors are ignored, so callers cannot tell whether a write worked.
 */
package com.melberen.wallpapershd.utils;

import android.os.Environment;

import com.melberen.wallpapershd.constants.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {
	
	public static boolean getExternalStorageAvailability(boolean readable){
		boolean available = false;
		boolean canWrite = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		     // We can read and write the media
		     available = canWrite = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		     // We can only read the media
		     available = true;
		     canWrite = false;
		} else {
		     // Something else is wrong. It may be one of many other states, but all we need
		     //  to know is we can neither read nor write
		     available = canWrite = false;
		}
		
		// With readable=true, mounted or read-only media count as available; with readable=false,
		// the result is true only when mounted.
		return (readable ? available : canWrite);
	}
	
	public static void writeNewsLastDate(){
		File root = Environment.getExternalStorageDirectory();
		File myDir = new File(root, Constants.NOTIFICATIONS_FILE_DIR);			
		// mkdir creates only the last directory and its result is ignored; if it fails, the
		// FileWriter throws and the write is skipped.
		myDir.mkdir();
		File file = new File(myDir, Constants.NOTIFICATIONS_FILE_NAME);
		
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));			
			writer.write(df.format(new Date()));			
			writer.close();
		} catch (IOException e) {			
		}		
	}
	
	
	public static String readNewsLastDate(){
		File root = Environment.getExternalStorageDirectory();
		File myDir = new File(root, Constants.NOTIFICATIONS_FILE_DIR);
		
		// "0000-00-00" is returned when no date was stored. It sorts before any yyyy-MM-dd date,
		// so a string comparison treats it as older.
		if (!myDir.exists())
			return "0000-00-00";
		
		File file = new File(myDir, Constants.NOTIFICATIONS_FILE_NAME);
		String line, last = "0000-00-00";
		
		if (!file.canRead())
			return last;
		
		try {			
			BufferedReader reader = new BufferedReader(new FileReader(file));
			
			// Only the last line is kept, so a file with extra lines yields the final one and an
			// empty file yields the default.
			while ((line = reader.readLine()) != null)
				last = line;
			
			reader.close();
		} catch (Exception e) {			
		}
				
		return last;
	}
	
	public static boolean readNewsLockFile(){
		File root = Environment.getExternalStorageDirectory();
		File myDir = new File(root, Constants.NOTIFICATIONS_FILE_DIR);
		
		if (!myDir.exists())
			return false;
					
		// Because the name includes the server version, a lock written for one version is not seen
		// after the version changes.
		File file = new File(myDir, Constants.UPDATE_LOCK_FILE_NAME + Constants.appServerVersion);		
		
		return file.canRead();
	}
	
	public static void writeNewsLockFile(){
		File root = Environment.getExternalStorageDirectory();
		File myDir = new File(root, Constants.NOTIFICATIONS_FILE_DIR);			
		myDir.mkdir();
		File file = new File(myDir, Constants.UPDATE_LOCK_FILE_NAME + Constants.appServerVersion);
		
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));			
			// write(int) emits a single character with code 1; the reader only checks that the
			// file can be read, never its content.
			writer.write(1);			
			writer.close();
		} catch (IOException e) {			
		}			
	}
	
	public static void deleteNewsLockFile(){
		File root = Environment.getExternalStorageDirectory();
		File myDir = new File(root, Constants.NOTIFICATIONS_FILE_DIR);
		
		if (!myDir.exists())
			return;
		
		File file = new File(myDir, Constants.UPDATE_LOCK_FILE_NAME + Constants.appServerVersion);
		file.delete();
	}
}
