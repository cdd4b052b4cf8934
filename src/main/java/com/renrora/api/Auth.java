package com.renrora.api;

/**
 * Credentials of a user, sent as an HTTP Basic Authorization header.
 */
public class Auth {

	protected String login, password;

	public Auth(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/**
	 * @return the value of the Authorization header: "Basic " and base64 of "login:password".
	 */
	public String getBasicHeader() {
		return "Basic " + Base64.encodeBytes((login + ":" + password).getBytes());
	}
}
