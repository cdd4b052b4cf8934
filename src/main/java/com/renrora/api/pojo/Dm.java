/*
 * Holds a direct message as flat strings. Sender and recipient ids and logins, plus one avatar URL
 * for each, arrive as separate keys through set rather than as nested User records. Every field
 * starts as "", so an absent element leaves an empty string, never null.
 */
package com.renrora.api.pojo;

import com.renrora.api.Constant;

/**
 * A direct message between two users.
 */
public class Dm extends Resource
{
	private static final long serialVersionUID = 1L;

	protected String id						= "";
	protected String body					= "";
	protected String createdAt				= "";
	protected String userId					= "";
	protected String userLogin				= "";
	protected String userAvatarMediumUrl	= "";
	protected String toUserId				= "";
	protected String toUserLogin			= "";
	protected String toUserAvatarSmallUrl	= "";

	@Override
	public void set(String key, String value)
	{
		if(key.equals(Constant.ID)) id = value;
		else if(key.equals(Constant.BODY)) body = value;
		else if(key.equals(Constant.CREATED_AT)) createdAt = value;
		else if(key.equals(Constant.USER_ID)) userId = value;
		else if(key.equals(Constant.USER_LOGIN)) userLogin = value;
		else if(key.equals(Constant.USER_AVATAR_MEDIUM)) userAvatarMediumUrl = value;
		else if(key.equals(Constant.TO_USER_ID)) toUserId = value;
		else if(key.equals(Constant.TO_USER_LOGIN)) toUserLogin = value;
		else if(key.equals(Constant.TO_USER_AVATAR_SMALL)) toUserAvatarSmallUrl = value;
	}

	/** The id of the user on the other side of the DM from myId. */
	public String getOtherUserId(String myId)
	{
		// Compares the sender id with myId and returns the recipient when they match, the sender
		// otherwise. For example, with userId "4" and toUserId "9", myId "4" gives "9" and myId
		// "7" gives "4". An empty myId returns the sender unless userId is also "".
		return userId.equals(myId) ? toUserId : userId;
	}

	public String getId() { return id; }
	public String getBody() { return body; }
	/**
	 * The relative age comes from Resource.getSince, which gives "" when createdAt cannot be read.
	 */
	public String getCreatedSince() { return getSince(createdAt); }
	public String getUserId() { return userId; }
	public String getUserLogin() { return userLogin; }
	public String getUserAvatarMediumUrl() { return userAvatarMediumUrl; }
	public String getToUserId() { return toUserId; }
	public String getToUserLogin() { return toUserLogin; }
	public String getToUserAvatarSmallUrl() { return toUserAvatarSmallUrl; }
}
