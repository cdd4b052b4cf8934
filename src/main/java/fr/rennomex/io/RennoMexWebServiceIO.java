package fr.rennomex.io;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

import fr.rennomex.ESGMediaStaticURL;
import fr.rennomex.EGSInstance;

/**
 * The RennoMex ad server: an answer is <pub><image>URL</image><link>URL</link></pub>, an empty body
 * means no ad. The media are stored in the application's private files.
 */
public class RennoMexWebServiceIO {

	private Context context;
	private HttpClient httpclient;

	public RennoMexWebServiceIO(Context context) {
		this.context = context;
		httpclient = new HttpClient(context);
	}

	/**
	 * The answer for pid/sid, posted with the position when both coordinates are given; null on failure.
	 */
	public String getPub(int pid, int sid, Double latitude, Double longitude) {
		String url = ESGMediaStaticURL.getEGSURL(pid, sid);
		if (latitude != null && longitude != null)
			return httpclient.getString(url, latitude, longitude);
		return httpclient.getString(url);
	}

	/**
	 * The file that holds the media of pid/sid, in the application's files, where storeFile
	 * renames the media into place.
	 */
	public File getMediaFile(int pid, int sid) {
		return new File(context.getFilesDir(), "egsmedia_" + pid + "_" + sid);
	}

	/**
	 * The media is written aside then renamed, so a view never decodes it while another task of the
	 * same slot writes it.
	 * 
	 * @return the media's content type, or null if it could not be stored
	 */
	public String storeFile(String url, File dest) {
		try {
			File part = File.createTempFile(dest.getName(), null, dest.getParentFile());
			String contentType = httpclient.storeFile(url, part);
			if (contentType != null && part.renameTo(dest))
				return contentType;
			part.delete();
		} catch (IOException e) {
			EGSInstance.log("Media not stored: " + e);
		}
		return null;
	}

	/**
	 * The text of the answer's first element named tag, or null if the answer has none or it is empty.
	 */
	public static String getValue(String answer, String tag) {
		if (answer == null || answer.trim().length() == 0)
			return null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(answer));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
					String value = parser.nextText().trim();
					return value.length() > 0 ? value : null;
				}
			}
		} catch (Exception e) {
			EGSInstance.log("Bad answer: " + answer);
		}
		return null;
	}
}
