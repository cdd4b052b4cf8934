/*
 * Builds media request URLs from placement numbers and turns links that use the internal prefix
 * into the same request form.
 */
package fr.rennomex;

import java.net.URLEncoder;

public class ESGMediaStaticURL {
	
	private static final String RENNOMEX_BASEURL = "http://ads.example/serv/media/";
	private static final String INTERNALLINK_PROTOCOL = "inter://?";
	
	public static final String getEGSURL(int pid, int sid){
		return RENNOMEX_BASEURL+pid+"/"+sid+"/j?v=9";
	}
	
	public static final String getLinkURL(String url){
		if(url != null && url.startsWith(INTERNALLINK_PROTOCOL)){
			String suburl = url.replaceFirst("\\Q"+INTERNALLINK_PROTOCOL+"\\E", "").replaceAll("-", "/");
			
			String fragment = "/j?v=9&filtre=";
			fragment+=URLEncoder.encode("{\"os\":\"androidSDK\"}");
			url = RENNOMEX_BASEURL+suburl+fragment;
		}
		return url;
	}
	
	public static final String filterInterURL(String url){
		if(url != null && url.startsWith(INTERNALLINK_PROTOCOL))
			return url.replaceFirst("\\Q"+INTERNALLINK_PROTOCOL+"\\E", "");
		// Any URL without the prefix gives null, not the input.
		return null;
	}

	public static final boolean isIntertitialLink(String url){
		return url != null && url.startsWith(INTERNALLINK_PROTOCOL);
	}
}
