package com.renrora.api.pojo;

import com.renrora.api.Constant;

/**
 * A notice to the user: an action (Constant.ACTION_*) done on one of its items or on itself.
 */
public class Notice extends Resource
{
	private static final long serialVersionUID = 1L;

	protected String action		= "";
	protected String body		= "";
	protected String itemId		= "";
	protected String createdAt	= "";

	@Override
	public void set(String key, String value)
	{
		if(key.equals(Constant.ACTION)) action = value;
		else if(key.equals(Constant.BODY)) body = value;
		else if(key.equals(Constant.ITEM_ID)) itemId = value;
		else if(key.equals(Constant.CREATED_AT)) createdAt = value;
	}

	public String getAction() { return action; }
	public String getBody() { return body; }
	public String getItemId() { return itemId; }
	public String getCreatedSince() { return getSince(createdAt); }
}
