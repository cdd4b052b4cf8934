package com.renrora.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;

/**
 * Some tools for Android and the Api usage. Include manage text into file, object
 * into file, manipulate links, errors...
 * 
 */
public class ApiHelpers {
	
	
	/**
	 * Get the package name from a classname. ex : getPackageName("com.lite.Test") return "com.lite"
	 * @param classname String of the "full" classname. 
	 * @return the thing before the class name as expected. 
	 * 
	 */
	public static String getPackageName(String classname) {
		String ret = "";
		// An empty name only prints a message and carries on, so it returns "", as does a name
		// with no dot such as "Test".
		if(classname.length() == 0) {
			System.out.println("Empty String Exception");
		}
		int lastDot = classname.lastIndexOf(".");
		if(lastDot != -1) {
			ret = classname.substring(0, lastDot);
		}
		return ret;
	}
	
	
	/**
	 * Save an object into a file for future use. 
	 * 
	 * @param context must be a context application. Use getApplication() or something else. 
	 * @param filename filename is the name of the backup file. 
	 * @param object can be a String or any Objet that can be serializable. 
	 * @return true if success
	 * 
	 */
	public static boolean saveObjectInFile(Context context, String filename, Object object) {
		boolean success = false;
		File f = null;
		OutputStream os = null;
		try {

			// Dossier de cache interne de l'application
			File cacheDir = context.getCacheDir();
			// Si le dossier n'existe pas
			if (!cacheDir.exists()) {
				// FileOutputStream cannot create the file while its directory is missing, so the
				// cache directory is made first.
				cacheDir.mkdirs();
			}
			f = new File(cacheDir, filename);
			// Any existing file of the same name is truncated and replaced.
			os = new FileOutputStream(f);
			ObjectOutputStream out = new ObjectOutputStream(os);
			// A value that is not Serializable throws NotSerializableException, which is an
			// IOException, so the method returns false and the partly written file goes.
			out.writeObject(object);
			// Closing the object stream first pushes its buffered bytes into the file before the
			// file stream closes.
			out.close();
			os.close();
			// Reached only after both streams closed without error.
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				os.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			f.delete();
		}

		return success;
	}
	
	
	/**
	 * Upper-cases only the first character, using the default locale: "hello" gives "Hello". Null,
	 * "" and one-character strings come back unchanged.
	 */
	public static String humanize(String s) {
		String ret = s;
		if(ret != null) {
			if(ret.length() > 1) {
				ret = ret.substring(0, 1).toUpperCase() + ret.substring(1);
			}
		}
		return ret;
	}

	/**
	 * To recover an object (or a String) from it's file backup. 
	 * 
	 * @param context must be a context application. Use getApplication() or something else. 
	 * @param filename filename is the name of the backup file. 
	 * @return Object, or null if an error occurred. 
	 * 
	 */
	public static Object restoreObjectFromFile(Context context, String filename) {
		Object obj = null;
		File f = null;
		FileInputStream fis = null;
	// Get internal storage
		try {
			// Get the application's internal cache directory
			File cacheDir = context.getCacheDir();
			// f is set before the first call that can throw IOException, so both catch blocks
			// always have a file to delete.
			f = new File(cacheDir, filename);
			System.out.println("File recup => " + f.getCanonicalPath());
			// A missing file throws FileNotFoundException into the IOException branch, so null is
			// returned.
			fis = new FileInputStream(f);
			ObjectInputStream in = new ObjectInputStream(fis);
			// The caller casts the result back to the type that saveObjectInFile wrote under the
			// same filename.
			obj = in.readObject();
			System.out.println("Recup de : " + obj);
			in.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			// delete the unreadable file
			f.delete();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// delete the unreadable file
			f.delete();
		} finally {
			// closes the file when reading it failed; a second close does nothing
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	
	/** 
	 * Save Text to a file. 
	 * 
	 * @param context must be a context application. Use getApplication() or something else. 
	 * @param filename filename is the name of the file. 
	 * @param text String to save in the file. 
	 * @return boolean true if success.  
	 * 
	 */
	public static boolean saveTextInRenroraFolder(Context context, String filename, String text) {
		boolean success = false;
		File f = null;
		BufferedWriter out = null;
		try {

			// The folder is picked on every call from the card state. Save, restore and delete
			// reach the same file only while that state is unchanged; a file written to the card
			// is not found through the cache fallback.
			File cacheDir = null;
			// Get the directory based on the sdcard state
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(
						android.os.Environment.getExternalStorageDirectory(),
						"renrora");
			} else {
				cacheDir = context.getCacheDir();
			}
			// If not exist, we create it
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			f = new File(cacheDir, filename);
			// FileWriter overwrites any existing file and uses the platform default charset. A
			// null text makes write throw, and the catch turns that into false and drops the file.
			out = new BufferedWriter(new FileWriter(f));
			out.write(text);
			out.flush();
			out.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			// The file was opened, so emptied: it is closed and goes.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
				f.delete();
			}
		}

		return success;
	}
	
	
	/**
	 * Retrieve text from a file in the default app directory (on SDCard if exists or in internal storage otherwise).
	 * 
	 * @param context : must be a Application Context. Use getApplication() or getApplicationContext(). 
	 * @param filename : filename is the name of the file.
	 * @return String which is retrieved from the recorded file. 
	 * 
	 */
	public static String restoreTextFromRenroraFolder(Context context, String filename) {
		String text = null;
		File f = null;
		try {

			File cacheDir = null;
			// Get the directory based on the sdcard state
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(
						android.os.Environment.getExternalStorageDirectory(),
						"renrora");
			} else {
				cacheDir = context.getCacheDir();
			}

			f = new File(cacheDir, filename);
			// A missing file returns null without reaching the catch.
			if(f.exists()) {
				BufferedReader in = new BufferedReader(new FileReader(f));
				StringBuffer sb = new StringBuffer();
				String sCurrentLine;
				while ((sCurrentLine = in.readLine()) != null) {
					// readLine drops line terminators and none are added back, so "a\nb" is
					// restored as "ab".
					sb.append(sCurrentLine);
				}
				text = sb.toString();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// delete the unreadable file
			if(f.exists()) {
				f.delete();
			}
		}

		return text;
	}
	
	
	/**
	 * Delete a file in the app folder. 
	 * @param context : must be a Application Context. Use getApplication() or getApplicationContext(). 
	 * @param filename : filename is the name of the file. 
	 * @return boolean true if success
	 * 
	 */
	public static boolean deleteFileFromRenroraFolder(Context context, String filename) {
		
		File cacheDir = null;
		// Get the directory based on the sdcard state
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"renrora");
		} else {
			cacheDir = context.getCacheDir();
		}

		File f = new File(cacheDir, filename);
		// False covers both an absent file and a failed delete.
		if(f.exists()) {
			return f.delete();
		} else {
			return false;
		}
	}
	
	
	/**
	 * Extract errors from api XML response. 
	 * 
	 * @param errors String of the xml
	 * @return errors List of strings formated in a bloc.
	 * 
	 */
	public static String extractErrors(String errors) {
		String tag = "error";
		String s = errors;
		StringBuffer res = new StringBuffer();
		// Entities are decoded first so that escaped tags such as &lt;error&gt; become real tags
		// to search for.
		s = StringEscapeUtils.unescapeHtml(s);
		int start = s.indexOf("<" + tag + ">");
		while (start >= 0) {
			// Skips the opening tag: "error".length() + 2 = 7 characters for "<error>".
			start = start + tag.length() + 2;
			int end = s.indexOf("</" + tag + ">");
			if (end > 0) {
				String tagValue = s.substring(start, end);
				res.append(tagValue + "\n");
				// Cuts through the '<' of the closing tag, so the next search starts after the
				// value just read. Example: "<errors><error>A</error><error>B</error></errors>"
				// yields "A\nB\n".
				s = s.substring(end + 1);
				start = s.indexOf("<" + tag + ">");
			} else {
				// An opening tag with no closing tag ends the scan. Input without any error tag
				// yields "".
				start = -1;
			}
		}
		return res.toString();
	}
	
	
	/**
	 * Build the errors String from a server response. 
	 * it will remove everything which is not the error tag 
	 */
	public static String extractErrors(HttpResponse response) {
		// on lit ce qu'il y a dans la reponse
		BufferedReader reader = null;
		StringBuffer buf = new StringBuffer("");
		try {
			// Closing the reader in finally also closes the entity's content stream. Bytes are
			// decoded with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));
			String currentLine = reader.readLine();
			while (currentLine != null) {
				buf.append(currentLine);
				buf.append("\n");
				currentLine = reader.readLine();
			}
		} catch (Exception e) {
			// A read failure keeps the lines read so far, and they are still passed on for
			// extraction.
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return extractErrors(buf.toString());
	}
	
	
	/**
	 * Convert the InputStream into String using a byte stored in a stream buffer. It's not the most efficient way. 
	 * 
	 * @param is InputStream which has to be parsed into String. 
	 * @return String. 
	 * 
	 */
	public static String inputStreamToString(InputStream is) {
		StringBuffer total = new StringBuffer();

		// Read the InputStream in chunks of characters
		char[] b = new char[4096];
		try {
			// One reader decodes the whole stream with the platform default charset, so a character
			// split between two reads stays whole. The stream stays open for the caller to close,
			// and an IOException returns what was read before it.
			InputStreamReader reader = new InputStreamReader(is);
			for (int n; (n = reader.read(b)) != -1;) {
				total.append(b, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Convert the StringBuffer to a String
		return total.toString();
	}
	
	
	/**
	 *  remove the first url from the string.
	 *
	 * @param the string with(or without) url.
	 * @return list of 2 strings : [0] = string without the first link.
	 * 	[1] = the first link, or an empty string.
	 * 
	 */
	public static ArrayList<String> extractUrlFromString(String str) {
		ArrayList<String> ret = new ArrayList<String>();
		// str must not be null. Splitting on each single whitespace character turns runs of spaces
		// into empty items, which are not URLs and come back as lone spaces.
		String[] parts = str.split("\\s");
		String strWithoutUrl = "";
		String strUrl = "";
		boolean found = false;

		for (String item : parts) {
			try {
				// c'est un url
				URL url = new URL(item);

				if (!found) {
					strUrl = url.toString();

				} else {
					strWithoutUrl += item + " ";
				}
				found = true;
			} catch (Exception e) {
				// pas un url
				strWithoutUrl += item + " ";
			}
		}

		ret.add(strWithoutUrl);
		ret.add(strUrl);
		return ret;
	}
	
	
	/**
	 * Count number of minutes between created_at and now. 
	 * 
	 * @param<br>: pass a String date from the API.  
	 * @return : give number of minutes. Otherwise -1. 
	 * 
	 */
	public static long getMinutesSince(String date) {
		long diffMins = -1;
		if (date != null && !date.equals("")) {
			// The date must end with a zone offset such as "+0200". Each call builds its own
			// SimpleDateFormat, which is not safe to share between threads.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ");

			Calendar now = Calendar.getInstance();

			long nowMili = now.getTimeInMillis();

			Calendar createdAt = Calendar.getInstance();

			try {
				Date parsed = df.parse(date);
				createdAt.setTime(parsed);
				long createdAtMili = createdAt.getTimeInMillis();

				long diffMili = nowMili - createdAtMili;

				// Integer division truncates toward zero, so 150000 ms gives 2. A time 60 to 119
				// seconds in the future also gives -1, the same value returned for null, empty or
				// unparseable input.
				diffMins = diffMili / 1000 / 60;
			} catch (ParseException pe) {
				pe.printStackTrace();
			}

		}
		return diffMins;

	}

}
