/*
 * Holds an item that ResourcesParser fills: set maps each child element to a field. The image URLs
 * arrive under keys that the parser prefixes with "image/", and the author is attached through
 * setUser. The counts stay strings that default to "0", and every other text field defaults to "".
 */
package com.renrora.api.pojo;

import com.renrora.api.Constant;

/**
 * An item (joke, picture, discussion...) of a service, with its author.
 */
public class Item extends Resource
{
	private static final long serialVersionUID = 1L;

	protected String id					= "";
	protected String title				= "";
	protected String teaser				= "";
	protected String url				= "";
	protected String type				= "";
	protected String tagsString			= "";
	protected String siteId				= "";
	protected String permalink			= "";
	/**
	 * Kept as the text the API sends, with "0" until the element is read. No numeric check is made
	 * here.
	 */
	protected String commentsCount		= "0";
	protected String voteForCount		= "0";
	protected String createdAt			= "";
	protected String updatedAt			= "";
	protected String imageUrl			= "";
	protected String imageMediumUrl		= "";
	protected String imageOriginalUrl	= "";
	/**
	 * A blank User until the parser attaches the author, so getUser() returns a User even when the
	 * answer has no user element.
	 */
	protected User user					= new User();

	@Override
	public void set(String key, String value)
	{
		if(key.equals(Constant.ID)) id = value;
		else if(key.equals(Constant.TITLE)) title = value;
		else if(key.equals(Constant.BODY)) teaser = value;
		else if(key.equals(Constant.URL)) url = value;
		else if(key.equals(Constant.TYPE)) type = value;
		else if(key.equals("tags")) tagsString = value;
		else if(key.equals(Constant.SITE_ID)) siteId = value;
		else if(key.equals(Constant.PERMALINK)) permalink = value;
		else if(key.equals(Constant.COMMENTS_COUNT)) commentsCount = value;
		else if(key.equals(Constant.VOTE_FOR_COUNT)) voteForCount = value;
		else if(key.equals(Constant.CREATED_AT)) createdAt = value;
		else if(key.equals(Constant.UPDATED_AT)) updatedAt = value;
		else if(key.equals("image/"+Constant.SMALL)) imageUrl = value;
		else if(key.equals("image/"+Constant.MEDIUM)) imageMediumUrl = value;
		else if(key.equals("image/"+Constant.ORIGINAL)) imageOriginalUrl = value;
	}

	/** A text item: its author's avatar stands for the image. */
	public boolean isQuote()
	{
		// An exact, case-sensitive match on the type element, so an item without a type is never a
		// quote.
		return type.equals("quote");
	}

	public String getId() { return id; }
	public String getTitle() { return title; }
	public String getTeaser() { return teaser; }
	public String getUrl() { return url; }
	public String getTagsString() { return tagsString; }
	public String getSiteId() { return siteId; }
	public String getPermalink() { return permalink; }
	public String getCommentsCount() { return commentsCount; }
	public String getVoteForCount() { return voteForCount; }
	public String getCreatedSince() { return getSince(createdAt); }
	public String getUpdatedSince() { return getSince(updatedAt); }
	public String getImageUrl() { return imageUrl; }
	public String getImageMediumUrl() { return imageMediumUrl; }
	public String getImageOriginalUrl() { return imageOriginalUrl; }
	public User getUser() { return user; }
	public void setUser(User user) { this.user = user; }
}
