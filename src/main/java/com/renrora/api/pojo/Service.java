/*
 * Holds one service's settings. Renrora's addService builds one per service, and the instances are
 * looked up by id or app name. No setters are shown: fields are set in the constructor and read
 * through getters.
 */
package com.renrora.api.pojo;

/**
 * One service (site) of the network: its names, host, item type and ad settings.
 */
public class Service
{
	protected int id;
	protected int icon;
	protected String code, appName, shortAppName, type, host, domain, itemName, defaultSince;
	protected String pubSwelenSlotId, pubRennoMex, admobId;

	/**
	 * Takes thirteen positional arguments, eleven Strings and two ints. Swapping two String
	 * arguments still compiles but stores the values in the wrong fields.
	 */
	public Service(int id, String code, String appName, String shortAppName, int icon, String type,
			String host, String domain, String itemName, String defaultSince, String pubSwelenSlotId,
			String pubRennoMex, String admobId)
	{
		this.id = id;
		this.code = code;
		this.appName = appName;
		this.shortAppName = shortAppName;
		this.icon = icon;
		this.type = type;
		this.host = host;
		this.domain = domain;
		this.itemName = itemName;
		this.defaultSince = defaultSince;
		this.pubSwelenSlotId = pubSwelenSlotId;
		this.pubRennoMex = pubRennoMex;
		this.admobId = admobId;
	}

	public int getId() { return id; }
	public String getCode() { return code; }
	public String getAppName() { return appName; }
	public String getShortAppName() { return shortAppName; }
	public int getIcon() { return icon; }
	public String getType() { return type; }
	public String getHost() { return host; }
	public String getDomain() { return domain; }
	public String getItemName() { return itemName; }
	public String getDefaultSince() { return defaultSince; }
	public String getPubSwelenSlotId() { return pubSwelenSlotId; }
	public String getPubRennoMex() { return pubRennoMex; }
	public String getAdmobId() { return admobId; }
}
