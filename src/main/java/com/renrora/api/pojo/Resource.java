package com.renrora.api.pojo;

import com.renrora.api.ApiHelpers;

import java.io.Serializable;

/**
 * Base of the API's records: serializable, and able to tell how long ago a date of the API was.
 */
public class Resource implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Short French age of an API date: "5 min", "3 h" or "2 j"; "" when the date can't be read.
	 */
	public String getSince(String date)
	{
		long min = ApiHelpers.getMinutesSince(date);
		if(min < 0)
			return "";
		if(min < 60)
			return min+" min";
		if(min < 60 * 24)
			return (min / 60)+" h";
		return (min / (60 * 24))+" j";
	}

	/**
	 * Sets the field that the XML element key (e.g. "title", "image/small") names; unknown keys are
	 * ignored. Used by ResourcesParser.
	 */
	public void set(String key, String value)
	{
	}
}
