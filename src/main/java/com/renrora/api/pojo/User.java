/*
 * Holds one user profile as mostly string fields and copies it across Android parcels field by
 * field. Counts, flags and dates stay as the strings they were set with, and some methods derive
 * values from them: age from the birthday, follow and block checks from comma-separated id lists,
 * and role checks from the login. The followings list is a parsed cache of strFollowings:
 * getFollowings fills it, isFollowing reads it, and removeFollowing writes it back to the string.
 * The login and password credentials feed isConnected and getAuth.
 */
package com.renrora.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renrora.api.ApiHelpers;
import com.renrora.api.Auth;
import com.renrora.api.Constant;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class User extends Resource implements Parcelable
{
	protected String id 				= "";
	protected String login 				= "";
	protected String password 			= "";
	/**
	 * Counts and score are kept as decimal strings, not numbers, and hold "0" until a value is
	 * set.
	 */
	protected String itemsCount			= "0";
	protected String followingsCount 	= "0";
	protected String followersCount 	= "0";
	protected String commentsCount 		= "0";
	protected String birthday 			= "";
	protected String firstName 			= "";
	protected String lastName 			= "";
	protected String website 			= "";
	protected String gender 			= "";
	protected String updatedAt 			= "";
	protected String createdAt 			= "";
	protected String connectedAt 		= "";
	protected String score 				= "0";
	protected String avatarSmallUrl 	= "";
	protected String avatarMediumUrl 	= "";
	protected String avatarOriginalUrl 	= "";
	protected String location 			= "";
	/**
	 * The platform and premium flags are the strings "true" or "false"; the boolean setters write
	 * only those two values, and the readers compare against "true".
	 */
	protected String has_android		= "false";
	protected String has_iphone			= "false";
	/**
	 * Comma-separated id list that getFollowings parses into followings.
	 */
	protected String strFollowings 		= "";
	/**
	 * Comma-separated ids that hasBlocked splits again on each call.
	 */
	protected String blockedIds			= "";
	protected String bio	 			= "";
	protected String mobileId 			= "";
	protected String premium			= "false";
	
	public boolean toFollow				= false;
	
	/** List of followings. */
	protected ArrayList<String> followings;
	
	private static final long serialVersionUID = Constant.userSerialVersionUID;			
	
	/**
	 * Rebuilds a User through the Parcel constructor, so the read order in readFromParcel applies.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public User createFromParcel(Parcel in)
		{
			return new User( in );
		}

		public User[] newArray(int size)
		{
			return new User[size];
		}
	};
	
	/**
	 * Instantiate a new User.
	 */
	public User()
	{
		this.followings = new ArrayList<String>();
	}
	
	/**
	 * Instantiate a new User from a Parcel.
	 */
	public User(Parcel in)
	{
		// Only readFromParcel runs here, so followings stays null and mobileId and toFollow keep
		// their defaults until set; getFollowings rebuilds the list from strFollowings on demand.
		readFromParcel(in);
	}	
	
	public void init()
	{
		// Replaces followings with an empty list, which makes the next isFollowing or
		// getFollowings reparse strFollowings.
		this.followings = new ArrayList<String>();
	}
	
	/**
	 * Debug dump with one line per listed field; password and avatar URLs are left out, and each
	 * following id is followed by a comma.
	 */
	public String toString()
	{
		String ret = "\n----------------------";
		ret += "\nid="+id;
		ret += "\nlogin="+login;
		ret += "\nitemsCount="+itemsCount;
		ret += "\nfollowingsCount="+followingsCount;
		ret += "\nfollowersCount="+followersCount;
		ret += "\ncommentsCount="+commentsCount;
		ret += "\nbirthday="+birthday;
		ret += "\nfirstName="+firstName;
		ret += "\nlastName="+lastName;
		ret += "\nwebsite="+website;
		ret += "\ngender="+gender;
		ret += "\nupdatedAt="+updatedAt;
		ret += "\ncreatedAt="+createdAt;
		ret += "\nscore="+score;
		ret += "\nstrFollowings="+strFollowings;
		ret += "\nblockedIds="+blockedIds;
		ret += "\nbio="+bio;
		ret += "\nhas_android="+has_android;
		ret += "\nhas_iphone="+has_iphone;
		
		if(followings != null)
		{
			ret += "\nfollowings=";
			for(String following : followings)
				ret += following+",";
		}
		
		return ret;
	}
	
	public boolean isConnected()
	{
		// Both login and password must be non-null and non-empty; getAuth relies on this check.
		return (this.getLogin() !=null && !this.getLogin().equals("")) && 
				(this.getPassword() != null && !this.getPassword().equals(""));
	}
	
	public int getAge()
	{
		// Stays -1 when the birthday is missing or fails to parse as year-month-day.
		int ret = -1;
		if(this.getBirthday() != null && !this.getBirthday().equals(""))
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Calendar now = Calendar.getInstance();
			long nowMili = now.getTimeInMillis();
			Calendar birthday = Calendar.getInstance();
			long birthdayMili = 0;
			try {
				Date birthdayDate = df.parse(this.getBirthday());
				birthday.setTime(birthdayDate);
				birthdayMili = birthday.getTimeInMillis();
				long resultMilli = (nowMili - birthdayMili);
				// A year is taken as 365.25 days of milliseconds, so the result is whole elapsed
				// years rounded down; for example, 30.9 such years gives 30.
				long year =  (long) (1000L * 60 * 60 * 24 * 365.25);
				ret = (int) (resultMilli / year );
			}
			catch (Exception e) { System.out.println(this.getClass().getName()+" getAge() error "+e.getMessage()); }
		}
		// Ages outside 13 to 79 are reported as -1, including a birthday in the future, which
		// gives zero or less.
		if(ret < 13 || ret > 79)
			ret = -1;
		return ret;
	}
	
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getLogin()
	{
		return login;
	}
	
	public String getPassword()
	{
		return password;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getItemsCount()
	{
		return itemsCount;
	}

	public void setItemsCount(String itemsCount)
	{
		this.itemsCount = itemsCount;
	}

	public String getFollowingsCount()
	{
		return followingsCount;
	}

	public void setFollowingsCount(String followingsCount)
	{
		this.followingsCount = followingsCount;
	}

	public String getFollowersCount()
	{
		return followersCount;
	}

	public void setFollowersCount(String followersCount)
	{
		this.followersCount = followersCount;
	}

	public String getCommentsCount()
	{
		return commentsCount;
	}

	public void setCommentsCount(String commentsCount)
	{
		this.commentsCount = commentsCount;
	}

	public String getBirthday()
	{
		return birthday;
	}
	
	public void setConnectedAt(String connectedAt)
	{
		this.connectedAt = connectedAt;
	}

	public void setBirthday(String birthday)
	{
		this.birthday = birthday;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getWebsite()
	{
		return website;
	}

	public void setWebsite(String website)
	{
		this.website = website;
	}

	public String getGender()
	{
		return gender;
	}
	
	public String getGenderInWord()
	{
		// Gender codes other than "m" and "f", including null, give the undefined label.
		String ret = "Non défini";
		if(isMale())
			ret = "Homme";
		else if(isFemale())
			ret = "Femme";
		return ret;
	}
	
	public boolean isMale()
	{
		return (this.getGender() != null && this.getGender().equals("m"));
	}
	
	public boolean isFemale()
	{
		return (this.getGender() != null && this.getGender().equals("f"));
	}
	
	public boolean isAdmin()
	{
		boolean ret = false;
		// Compared in lower case, so any casing of the login matches; a null login gives false.
		if(getLogin() != null)
			ret =  getLogin().toLowerCase().equals("admin");
			
		return ret;
	}
	
	public boolean isAdministrator()
	{
		boolean ret = false;
		// True for any of four fixed logins, compared case-insensitively; a null login gives
		// false.
		if(getLogin() != null)
			ret =  getLogin().toLowerCase().equals("staff_a") || getLogin().toLowerCase().equals("staff_b") || getLogin().toLowerCase().equals("staff_c") || getLogin().toLowerCase().equals("staff_d");
		
		return ret;
	}

	public void setGender(String gender)
	{
		this.gender = gender;
	}

	public String getUpdatedAt()
	{
		return updatedAt;
	}
	
	public String getConnectedAt()
	{
		return connectedAt;
	}
	
	public boolean isConnected2RenroraAPI()
	{
		boolean ret = false;
		
		// Minutes since the last connection time; only values from 0 to 15 inclusive count as
		// connected, so a negative result is rejected too.
		long min = ApiHelpers.getMinutesSince(connectedAt);
		
		if(min >= 0 && min <= 15)
			ret = true;
		
		return ret ;
	}

	public void setUpdatedAt(String updatedAt)
	{
		this.updatedAt = updatedAt;
	}

	public String getCreatedAt()
	{
		return createdAt;
	}

	public void setCreatedAt(String createdAt)
	{
		this.createdAt = createdAt;
	}

	public String getScore()
	{
		return score;
	}
	
	public String getAvatarSmallUrl()
	{
		return avatarSmallUrl;
	}

	public String getAvatarMediumUrl()
	{
		return avatarMediumUrl;
	}

	public String getAvatarOriginalUrl()
	{
		return avatarOriginalUrl;
	}

	public String getStrFollowings()
	{
		return strFollowings;
	}

	public String getBlockedIds()
	{
		return blockedIds;
	}

	public String getBio()
	{
		return bio;
	}
	
	public String getMobileId()
	{
		return mobileId;
	}

	public String getLocation()
	{
		return location;
	}

	public boolean hasAndroid()
	{
		return this.has_android.equals("true");
	}
	
	public boolean hasIphone()
	{
		return this.has_iphone.equals("true");
	}
	
	public boolean isPremium()
	{
		boolean ret = false;
		// A non-empty login decides alone: only the listed logins are premium, and the stored
		// premium flag is not consulted. The flag is read only when login is null or empty.
		if(this.login != null && this.login.length() > 0)
		{
			String l = this.login.toLowerCase();
			if(l.equals("staff_b") || l.equals("staff_a") || l.equals("admin") || l.equals("staff_c"))
				ret = true;
		}
		else
		{
			ret = premium.equals("true");
		}
		return ret;
	}
	
	public ArrayList<String> getFollowings(boolean force)
	{
		// Process if not already done OR if force the process.
		if( (followings == null || followings.size() == 0 || force) && strFollowings != null)
		{
			// A fresh list replaces the old one, so lists returned by earlier calls are no longer
			// updated by addFollowing or removeFollowing.
			followings = new ArrayList<String>();
			
			// String.split drops trailing empty parts, so "12,34," gives two ids, while an empty
			// string gives one empty id.
			String[] followingIds = strFollowings.split(",");
			
			for(int i=0; i<followingIds.length; i++)
				followings.add(followingIds[i]);
		}
		
		return followings;
	}

	/**
	 * Parses strFollowings on first use. A null user_id is never followed, nor is anyone while
	 * both followings and strFollowings are null.
	 */
	public boolean isFollowing(String user_id)
	{
		if (followings == null || followings.size() == 0)
			getFollowings(false);
		// Membership is exact string equality through indexOf.
		return user_id != null && followings != null ? followings.indexOf(user_id) >= 0 : false;
	}
	
	public boolean hasBlocked(String user_id)
	{
		boolean result = false;
		
		// Splits the whole list on every call; an id matches only as an exact element, so "3" does
		// not match in "31,32".
		if(user_id != null && user_id.length() > 0 && blockedIds != null && blockedIds.length() > 0)
		{
			String[] blockedIdsTab = this.blockedIds.split(",");
			if(blockedIdsTab != null)
				result = Arrays.asList(blockedIdsTab).contains(user_id);
		}
		
		return result;
	}

	public boolean addFollowing(String following_id)
	{
		boolean result = false;
		
		// Appends to the parsed list only, without updating strFollowings or checking for
		// duplicates. Returns false when the list is null, as after construction from a Parcel
		// before getFollowings has run.
		if (this.followings != null)
		{
			this.followings.add(following_id);
			result = true;
		}
		else
			System.out.println("user.addFollowings():  Error : Followings empty !");

		return result;
	}
	
	public boolean removeFollowing(String following_id)
	{
		// Removes only the first matching occurrence.
		boolean removed = this.followings != null ? this.followings.remove(following_id) : false;
		// strFollowings follows, or isFollowing would parse an emptied list back from it.
		if (removed)
			strFollowings = TextUtils.join(",", followings);
		return removed;
	}
	
	public Auth getAuth()
	{
		// Null unless isConnected holds, so callers must check before using the credentials.
		return this.isConnected() ? new Auth(this.getLogin(), this.getPassword()) : null;
	}
	
	public void setScore(String score)
	{
		this.score = score;
	}
	
	public void setAvatarSmallUrl(String avatarSmallUrl)
	{
		this.avatarSmallUrl = avatarSmallUrl;
	}

	public void setAvatarMediumUrl(String avatarMediumUrl)
	{
		this.avatarMediumUrl = avatarMediumUrl;
	}

	public void setAvatarOriginalUrl(String avatarOriginalUrl)
	{
		this.avatarOriginalUrl = avatarOriginalUrl;
	}

	public void setStrFollowings(String followings)
	{
		this.strFollowings = followings;
	}

	public void setBlockedIds(String blockedIds)
	{
		this.blockedIds = blockedIds;
	}

	public void setBio(String bio)
	{
		this.bio = bio;
	}
	
	public void setMobileId(String mobileId)
	{
		this.mobileId = mobileId;
	}

	public void setFollowings(ArrayList<String> followings)
	{
		this.followings = followings;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}
	
	public void setHasAndroid(boolean has_android)
	{
		this.has_android = has_android ? "true":"false";
	}
	
	public void setHasIphone(boolean has_iphone)
	{
		this.has_iphone = has_iphone ? "true":"false";
	}
	
	public void setPremium(boolean premium)
	{
		this.premium = premium ? "true":"false";
	}

	// Parcelling part
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes the fields in a fixed order that readFromParcel must mirror exactly; mobileId,
	 * toFollow and followings are not written. A new field has to go at the same position in both
	 * methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(id);
		dest.writeString(login);
		dest.writeString(password);
		dest.writeString(itemsCount);
		dest.writeString(followingsCount);
		dest.writeString(followersCount);
		dest.writeString(commentsCount);
		dest.writeString(birthday);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(website);
		dest.writeString(gender);
		dest.writeString(updatedAt);
		dest.writeString(createdAt);
		dest.writeString(score);
		dest.writeString(avatarSmallUrl);
		dest.writeString(avatarMediumUrl);
		dest.writeString(avatarOriginalUrl);
		dest.writeString(location);
		dest.writeString(has_android);
		dest.writeString(has_iphone);
		dest.writeString(strFollowings);
		dest.writeString(blockedIds);
		dest.writeString(connectedAt);
		dest.writeString(bio);
		dest.writeString(premium);
	}
	
	private void readFromParcel(Parcel in)
	{
		id 					= in.readString();
		login 				= in.readString();
		password 			= in.readString();
		itemsCount 			= in.readString();
		followingsCount 	= in.readString();
		followersCount 		= in.readString();
		commentsCount 		= in.readString();
		birthday 			= in.readString();
		firstName 			= in.readString();
		lastName 			= in.readString();
		website 			= in.readString();
		gender 				= in.readString();
		updatedAt 			= in.readString();
		createdAt 			= in.readString();
		score 				= in.readString();
		avatarSmallUrl 		= in.readString();
		avatarMediumUrl 	= in.readString();
		avatarOriginalUrl 	= in.readString();
		location 			= in.readString();
		has_android 		= in.readString();
		has_iphone 			= in.readString();
		strFollowings 		= in.readString();
		blockedIds 			= in.readString();
		connectedAt 		= in.readString();
		bio 				= in.readString();
		premium				= in.readString();
	}
}
