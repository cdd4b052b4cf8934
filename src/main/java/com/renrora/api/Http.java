package com.renrora.api;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the API's requests: GET with the params in the query string, POST as multipart.
 */
public class Http {

	/**
	 * @param auth null to send no Authorization header.
	 */
	public HttpResponse get(String url, Bundle params, Auth auth) throws IOException {
		String query = Methods.encodeUrl(params);
		if (query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		return send(new HttpGet(url), auth);
	}

	/**
	 * A key that starts with "image" (sent as "image") or the key "avatar" holds a file path and
	 * goes as a file part, as Methods.post does; the other params go as UTF-8 text parts.
	 */
	public HttpResponse post(String url, Bundle params, Auth auth) throws IOException {
		HttpPost post = new HttpPost(url);
		MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (params != null) {
			for (String key : params.keySet()) {
				String value = params.getString(key);
				if (key.startsWith("image") || key.equals(Constant.AVATAR)) {
					multipart.addPart(key.startsWith("image") ? "image" : key, new FileBody(new File(value)));
				} else {
					multipart.addPart(key, new StringBody(value, "text/plain", Charset.forName("UTF-8")));
				}
			}
		}
		post.setEntity(multipart);
		return send(post, auth);
	}

	protected HttpResponse send(HttpRequestBase request, Auth auth) throws IOException {
		if (auth != null) {
			request.setHeader("Authorization", auth.getBasicHeader());
		}
		return new DefaultHttpClient().execute(request);
	}
}
