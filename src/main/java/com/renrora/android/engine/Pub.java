package com.renrora.android.engine;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A RennoMex ad: <pub><image>URL</image><link>URL</link></pub>. An ad without image is empty.
 */
public class Pub {
	private String image = "";
	private String link = "";

	public void parse(String xml) {
		image = extract(xml, "image");
		link = extract(xml, "link");
	}

	public boolean isEmpty() {
		return image.length() == 0;
	}

	public String getImage() {
		return image;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Text of the first <tag> element, entities decoded, or "" when there is none.
	 */
	private static String extract(String xml, String tag) {
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		if (start < 0 || end < start) {
			return "";
		}
		return StringEscapeUtils.unescapeXml(xml.substring(start + tag.length() + 2, end)).trim();
	}
}
