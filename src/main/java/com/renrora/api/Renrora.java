package com.renrora.api;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.renrora.android.engine.R;
import com.renrora.android.engine.RenroraTabActivity;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.User;

import java.util.Hashtable;

/**
 * The client of the API shared by the whole app: the current service, the session user, and the
 * request about to be sent (resource, params, method, host, auth).
 */
public class Renrora implements Cloneable {

	/** The services of the network, by id. */
	public static Hashtable<Integer, Service> SERVICES = new Hashtable<Integer, Service>();

	static {
		addService(6, "jookees", "Jookees", R.drawable.icon_6, "quote", "blague", "24h");
		addService(27, "imagello", "Imagello", R.drawable.icon_27, "picture", "image", "24h");
		addService(28, "twituu", "Twituu", R.drawable.icon_28, "quote", "discussion", "realtime");
		addService(52, "network", "Network", R.drawable.icon_52, "quote", "message", "24h");
		addService(10, "cestlacrise", "C'est la crise", R.drawable.icon_10, "picture", "photo", "24h");
	}

	/** The name of the session file, in the app's cache folder. */
	protected static final String SESSION_FILE = "renrora_session";

	public Facebook mFacebook;

	protected Service currentService;
	protected User currentUser = new User();
	protected String resource = "", method = "GET", host = null;
	protected Bundle params = new Bundle();
	protected boolean withAuth = true;

	/**
	 * The current service is the one whose id R.string.service_id gives.
	 */
	public Renrora(Context context) {
		setServiceById(Integer.parseInt(context.getString(R.string.service_id)));
		mFacebook = new Facebook(RenroraTabActivity.isDevEnv ? RenroraTabActivity.FACEBOOK_APP_ID_DEV
				: RenroraTabActivity.FACEBOOK_APP_ID_PROD);
	}

	private static void addService(int id, String code, String appName, int icon, String type,
			String itemName, String defaultSince) {
		SERVICES.put(id, new Service(id, code, appName, code, icon, type, "www." + code + ".example",
				code + ".example", itemName, defaultSince, "slot-" + code,
				"http://ads.example/rennomex/" + code + ".xml", "admob-" + code));
	}

	// -------------------------------------------------------------------------
	// Services
	// -------------------------------------------------------------------------
	public Service getCurrentService() {
		return currentService;
	}

	/** An unknown id leaves the current service as it is. */
	public void setServiceById(int id) {
		Service s = SERVICES.get(id);
		if (s != null) {
			currentService = s;
		}
	}

	/** @return the service of that app name, or null. */
	public Service getServiceByAppName(String appName) {
		for (Service s : SERVICES.values()) {
			if (s.getAppName().equals(appName)) {
				return s;
			}
		}
		return null;
	}

	/** @return the "from" that the API records for what this app sends. */
	public String getFrom() {
		return "android_official_" + currentService.getShortAppName();
	}

	// -------------------------------------------------------------------------
	// Request
	// -------------------------------------------------------------------------
	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setParams(Bundle params) {
		this.params = (params != null) ? new Bundle(params) : new Bundle();
	}

	/** Adds to the params already set for the next request. */
	public void addParams(Bundle params) {
		this.params.putAll(params);
	}

	/** "GET" or "POST"; delete and put go as POST with a "_method" param. */
	public void setMethod(String method) {
		this.method = method;
	}

	/** The host of the next request only; null or "" means the current service's host. */
	public void setHost(String host) {
		this.host = host;
	}

	/** Whether the next request sends the session's credentials (the default, back after each request). */
	public void setWithAuth(boolean withAuth) {
		this.withAuth = withAuth;
	}

	/**
	 * Takes the request set, for a task that sends it later: the copy sends it, and this client's
	 * host, params and auth are back to their defaults, so the next request set here doesn't change it.
	 */
	public Renrora takeRequest() {
		try {
			Renrora request = (Renrora) clone();
			host = null;
			params = new Bundle();
			withAuth = true;
			return request;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Sends the request set. @return the answer, or null when no answer came. */
	public RenroraResponse execute() {
		return send(method, params);
	}

	/** Sends the request set as a PUT (a POST with _method=put). @return the answer, or null. */
	public RenroraResponse put() {
		Bundle p = new Bundle(params);
		p.putString("_method", "put");
		return send("POST", p);
	}

	protected RenroraResponse send(String method, Bundle params) {
		String url = "http://" + (host != null && host.length() > 0 ? host : currentService.getHost()) + resource;
		Auth auth = withAuth ? currentUser.getAuth() : null;
		// host, params and auth are set for one request.
		host = null;
		this.params = new Bundle();
		withAuth = true;
		try {
			Http http = new Http();
			return new RenroraResponse(method.equalsIgnoreCase("POST") ? http.post(url, params, auth)
					: http.get(url, params, auth));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// -------------------------------------------------------------------------
	// URIs
	// -------------------------------------------------------------------------
	public static String getUriItem(String id) {
		return "/api/items/" + id + ".xml";
	}

	public static String getUriUser(String id) {
		return "/api/users/" + id + ".xml";
	}

	public String getUriCurrentUser() {
		return getUriUser(currentUser.getId());
	}

	public String getUriCurrentUserBlock() {
		return "/api/users/" + currentUser.getId() + "/block.xml";
	}

	public String getUriComment(String id) {
		return "/api/comments/" + id + ".xml";
	}

	public String getUriDm(String id) {
		return "/api/dms/" + id + ".xml";
	}

	public String getUriFollow(String userId) {
		return "/api/follows/" + userId + ".xml";
	}

	// -------------------------------------------------------------------------
	// Session
	// -------------------------------------------------------------------------
	/** Never null: a blank User when nobody is logged in. */
	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User user) {
		currentUser = (user != null) ? user : new User();
	}

	public boolean isSessionValid() {
		return currentUser.isConnected();
	}

	public String getLogin() {
		return currentUser.getLogin();
	}

	public String getPassword() {
		return currentUser.getPassword();
	}

	/** @return true when the user is the session's user. */
	public boolean isOwner(User user) {
		return user != null && user.getId() != null && user.getId().length() > 0
				&& user.getId().equals(currentUser.getId());
	}

	/**
	 * Asks the API who these credentials are. On success the answered user, with the password,
	 * becomes the current user.
	 */
	public boolean checkCredentials(String login, String password) {
		try {
			RenroraResponse response = new RenroraResponse(new Http().get("http://"
					+ currentService.getHost() + "/api/session.xml", null, new Auth(login, password)));
			User user = response.getFirstUser();
			if (response.getStatus().equals("200") && user != null) {
				user.setPassword(password);
				setCurrentUser(user);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void saveSession(Context context) {
		ApiHelpers.saveObjectInFile(context, SESSION_FILE, currentUser);
	}

	public void restoreSession(Context context) {
		Object o = ApiHelpers.restoreObjectFromFile(context, SESSION_FILE);
		if (o instanceof User) {
			currentUser = (User) o;
		}
	}

	public void clearSession(Context context) {
		currentUser = new User();
		saveSession(context);
	}
}
