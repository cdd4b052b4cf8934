/*
 * Holds one comment that ResourcesParser fills key by key through set. The parser attaches the
 * author with setUser when a user element closes inside the comment.
 */
package com.renrora.api.pojo;

import com.renrora.api.Constant;

/**
 * A comment on an item, with its author.
 */
public class Comment extends Resource
{
	private static final long serialVersionUID = 1L;

	protected String id			= "";
	protected String body		= "";
	protected String createdAt	= "";
	/**
	 * A blank User until an author is attached, so a comment with no user element still returns a
	 * User.
	 */
	protected User user			= new User();

	@Override
	public void set(String key, String value)
	{
		if(key.equals(Constant.ID)) id = value;
		else if(key.equals(Constant.BODY)) body = value;
		else if(key.equals(Constant.CREATED_AT)) createdAt = value;
	}

	public String getId() { return id; }
	public String getBody() { return body; }
	public String getCreatedSince() { return getSince(createdAt); }
	public User getUser() { return user; }
	public void setUser(User user) { this.user = user; }
}
