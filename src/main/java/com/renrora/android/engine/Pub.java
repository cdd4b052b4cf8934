package com.renrora.android.engine;

import fr.rennomex.io.RennoMexWebServiceIO;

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
	 * Text of the first <tag> element, as the RennoMex SDK reads it, or "" when there is none.
	 */
	private static String extract(String xml, String tag) {
		String value = RennoMexWebServiceIO.getValue(xml, tag);
		return value != null ? value : "";
	}
}
