/*
 * Defines string keys and one long as public static final constants; each string value is the
 * lower-case, underscore form of its name. Methods.post sends every Bundle key as a multipart part
 * name and encodeUrl writes keys into a query string, so a key used there becomes the field name
 * the server sees. Because these are compile-time constants, Java copies their values into the
 * classes that read them, so a changed value takes effect only once those classes are rebuilt.
 */
package com.renrora.api;

/**
 * Keys to add the parameters in bundle between Methods/Client and your Application. 
 *
 */
public class Constant {
	//Put here all constants
	public static final long userSerialVersionUID = 4L;
	
    /**
     * None of these keys starts with "image", so Methods.post sends a value stored under any of
     * them as a UTF-8 text part and never as a file.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String NOTICE = "notice";
    public static final String ERROR = "error";
    public static final String CODE = "code";
    public static final String VALUE = "value";
    public static final String ALT = "alt";
    public static final String SRC = "src";
    public static final String TYPE = "type";
    public static final String POS = "pos";
    public static final String SLOT = "slot";
    public static final String ELEMENT = "element";
    public static final String SITE = "site";
    public static final String DM = "dm";
    public static final String NOTIF = "notif";
    public static final String TAG = "tag";
    public static final String URI = "uri";
    /**
     * Inside Methods a bare URL or URI means the java.net class it imports, so these keys must be
     * written there as Constant.URL and Constant.URI.
     */
    public static final String URL = "url";
    /**
     * Same text as the "body" part name that Methods.createComment writes literally, so changing
     * this value leaves that request unchanged.
     */
    public static final String BODY = "body";
    
    public static final String LOGIN = "login";
    public static final String ITEM = "item";
    public static final String ITEMS_COUNT = "items_count";
    /**
     * Same text as the "item_id" part that Methods.createComment writes literally; the two stay in
     * step only by hand.
     */
    public static final String ITEM_ID = "item_id";    
    public static final String LINK = "link";
    public static final String USER_ID = "user_id";
    public static final String TO_USER_ID = "to_user_id";
    public static final String USER_LOGIN = "user_login";
    public static final String TO_USER_LOGIN = "to_user_login";
    public static final String USER_AVATAR_SMALL = "user_avatar_small";
    public static final String USER_AVATAR_MEDIUM = "user_avatar_medium";
    public static final String TO_USER_AVATAR_SMALL = "to_user_avatar_small";
    public static final String TO_USER_AVATAR_MEDIUM = "to_user_avatar_medium";
    public static final String SITE_ID = "site_id";
    public static final String SCORE = "score";
    public static final String VOTE_AGAINST_COUNT = "vote_against_count";
    public static final String VOTE_FOR_COUNT = "vote_for_count";
    public static final String COMMENTS_COUNT = "comments_count";
    
    public static final String USER = "user";
    public static final String GENDER = "gender";
    public static final String BIRTHDAY = "birthday";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String BIO = "bio";
    public static final String LOCATION = "location";
   
    public static final String WEBSITE = "website";
    public static final String AVATAR = "avatar";
    public static final String ORIGINAL = "original";
    public static final String BIG = "big";
    public static final String MEDIUM = "medium";
    public static final String SMALL = "small";
    public static final String CONNECTED_AT = "connected_at";
    /**
     * These are strings, not booleans: a flag put into a Bundle with putString must be read back
     * with getString, because getBoolean on that key returns false.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String SETTINGS = "settings";
    public static final String PUB = "pub";
    public static final String HAS_ANDROID = "has_android";
    public static final String HAS_IPHONE = "has_iphone";
    public static final String FOLLOWERS_COUNT = "followers_count";
    public static final String FOLLOWINGS_COUNT = "followings_count";
    public static final String FOLLOWINGS_IDS = "followings_ids";
    public static final String USERS_IDS = "users_ids";
    public static final String USERS_LOGINS = "users_logins";
    
    public static final String COMMENT = "comment";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String PERMALINK = "permalink";
    
    public static final String BLOCKED_IDS = "blocked_ids";
    
    /**
     * Every key here uses only lower-case letters and underscores, which URLEncoder.encode leaves
     * as they are, so encodeUrl outputs, for example, "action=pings_create" unchanged.
     */
    public static final String ACTION_PINGS_CREATE = "pings_create";
    public static final String ACTION_JADORES_CREATE = "jadores_create";
    public static final String ACTION_FOLLOWS_CREATE = "follows_create";
    public static final String ACTION_COMMENTS_CREATE = "comments_create";
    public static final String ACTION_COMMENTS_CREATE_ON_THREAD = "comments_create_on_thread";
    public static final String ACTION_ITEMS_CREATE = "items_create";
    public static final String ACTION = "action";
    
    /**
     * The item and comment variants only add a suffix to the two generic values, so an equals test
     * on "votes_create_for" does not match "votes_create_for_item", while a startsWith test on it
     * matches all three.
     */
    public static final String ACTION_VOTES_CREATE_AGAINST_ITEM = "votes_create_against_item";
    public static final String ACTION_VOTES_CREATE_FOR_ITEM = "votes_create_for_item";
    public static final String ACTION_VOTES_CREATE_AGAINST_COMMENT = "votes_create_against_comment";
    public static final String ACTION_VOTES_CREATE_FOR_COMMENT = "votes_create_for_comment";
    public static final String ACTION_VOTES_CREATE_AGAINST = "votes_create_against";
    public static final String ACTION_VOTES_CREATE_FOR = "votes_create_for";
    
    
}
