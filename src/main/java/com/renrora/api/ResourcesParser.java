/*
 * Turns an API XML answer into records in one SAX pass. startElement pushes each element's name,
 * and either a new record or null, onto two parallel stacks. characters() buffers the element's
 * text. endElement pops both stacks and finds the nearest enclosing record. It then either
 * attaches the popped user to that record, files the popped record in its list, keeps error text,
 * or stores leaf text as a field of the enclosing record. The lists are read through the getters
 * once parsing ends.
 */
package com.renrora.api;

import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Notice;
import com.renrora.api.pojo.Resource;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the API's XML answers: collects the items, comments, users, DMs and notices,
 * whether alone or in their list element, and the texts of the error elements. A user inside an
 * item or a comment is its author.
 */
public class ResourcesParser extends DefaultHandler {

	/**
	 * Each record is added when its end tag closes, in document order. The getters return these
	 * same lists, not copies.
	 */
	protected ArrayList<Item> items = new ArrayList<Item>();
	protected ArrayList<Comment> comments = new ArrayList<Comment>();
	protected ArrayList<User> users = new ArrayList<User>();
	protected ArrayList<Dm> dms = new ArrayList<Dm>();
	protected ArrayList<Notice> notices = new ArrayList<Notice>();
	/**
	 * The trimmed text of each error element, in document order. An empty element adds "".
	 */
	protected ArrayList<String> errors = new ArrayList<String>();

	// Open elements, innermost last, with the record each one opened (or null).
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Resource> records = new ArrayList<Resource>();
	/**
	 * The buffer is cleared at every start and end tag. A parent therefore sees only the text
	 * after its last child, while a leaf element, the kind that is stored as a field, gets its
	 * whole text.
	 */
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// qName is used when it is not empty, and localName otherwise.
		String name = qName.length() > 0 ? qName : localName;
		Resource record = null;
		// Only these five element names open a record. Any other element pushes null and acts as
		// either a field or a wrapper.
		if (name.equals(Constant.ITEM)) {
			record = new Item();
		} else if (name.equals(Constant.COMMENT)) {
			record = new Comment();
		} else if (name.equals(Constant.USER)) {
			record = new User();
		} else if (name.equals(Constant.DM)) {
			record = new Dm();
		} else if (name.equals(Constant.NOTICE)) {
			record = new Notice();
		}
		// The name and the record are pushed together so that both stacks keep the same depth, and
		// endElement pops them in step.
		names.add(name);
		records.add(record);
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = names.remove(names.size() - 1);
		Resource record = records.remove(records.size() - 1);
		String value = text.toString().trim();
		text.setLength(0);
		Resource owner = null;
		// Walks outward past null entries, which skips wrapper elements. For example, in
		// <item><user><avatar><small>, the owner of small is the user.
		for (int i = records.size() - 1; owner == null && i >= 0; i--) {
			owner = records.get(i);
		}
		// The name of the element directly enclosing this one is used to prefix nested keys. It is
		// "" when the closing element is the root.
		String parent = names.isEmpty() ? "" : names.get(names.size() - 1);

		// The order of branches matters. A user owned by a Dm or a Notice matches none of the
		// three user branches or any later one, so it is dropped. An item, comment, Dm or notice
		// is filed whatever encloses it.
		if (record instanceof User && owner instanceof Item) {
			((Item) owner).setUser((User) record);
		} else if (record instanceof User && owner instanceof Comment) {
			((Comment) owner).setUser((User) record);
		} else if (record instanceof User && (owner == null || owner instanceof User)) {
			users.add((User) record);
		} else if (record instanceof Item) {
			items.add((Item) record);
		} else if (record instanceof Comment) {
			comments.add((Comment) record);
		} else if (record instanceof Dm) {
			dms.add((Dm) record);
		} else if (record instanceof Notice) {
			notices.add((Notice) record);
		} else if (record == null && name.equals(Constant.ERROR)) {
			errors.add(value);
		} else if (record == null && owner instanceof User) {
			// A child of the avatar element becomes "avatar/" plus its name. For example,
			// <avatar><medium>u</medium></avatar> in a user sets the medium avatar URL to u.
			setUserField((User) owner, parent.equals(Constant.AVATAR) ? parent + "/" + name : name, value);
		} else if (record == null && owner != null) {
			// Other records get the bare name, or "image/" plus the name when the element sits
			// inside an image element. Text outside any record is ignored.
			owner.set(parent.equals("image") ? parent + "/" + name : name, value);
		}
	}

	/**
	 * Maps a user field key to its setter, and ignores unknown keys. The three boolean flags go
	 * through Boolean.parseBoolean, so anything but a case-insensitive "true", including "" or
	 * "1", gives false.
	 */
	protected void setUserField(User u, String key, String value) {
		if (key.equals(Constant.ID)) u.setId(value);
		else if (key.equals(Constant.LOGIN)) u.setLogin(value);
		else if (key.equals(Constant.ITEMS_COUNT)) u.setItemsCount(value);
		else if (key.equals(Constant.FOLLOWINGS_COUNT)) u.setFollowingsCount(value);
		else if (key.equals(Constant.FOLLOWERS_COUNT)) u.setFollowersCount(value);
		else if (key.equals(Constant.COMMENTS_COUNT)) u.setCommentsCount(value);
		else if (key.equals(Constant.SCORE)) u.setScore(value);
		else if (key.equals(Constant.BIRTHDAY)) u.setBirthday(value);
		else if (key.equals(Constant.FIRST_NAME)) u.setFirstName(value);
		else if (key.equals(Constant.LAST_NAME)) u.setLastName(value);
		else if (key.equals(Constant.WEBSITE)) u.setWebsite(value);
		else if (key.equals(Constant.GENDER)) u.setGender(value);
		else if (key.equals(Constant.LOCATION)) u.setLocation(value);
		else if (key.equals(Constant.BIO)) u.setBio(value);
		else if (key.equals(Constant.CREATED_AT)) u.setCreatedAt(value);
		else if (key.equals(Constant.UPDATED_AT)) u.setUpdatedAt(value);
		else if (key.equals(Constant.CONNECTED_AT)) u.setConnectedAt(value);
		else if (key.equals(Constant.HAS_ANDROID)) u.setHasAndroid(Boolean.parseBoolean(value));
		else if (key.equals(Constant.HAS_IPHONE)) u.setHasIphone(Boolean.parseBoolean(value));
		else if (key.equals("premium")) u.setPremium(Boolean.parseBoolean(value));
		else if (key.equals(Constant.FOLLOWINGS_IDS)) u.setStrFollowings(value);
		else if (key.equals(Constant.BLOCKED_IDS)) u.setBlockedIds(value);
		else if (key.equals(Constant.AVATAR + "/" + Constant.SMALL)) u.setAvatarSmallUrl(value);
		else if (key.equals(Constant.AVATAR + "/" + Constant.MEDIUM)) u.setAvatarMediumUrl(value);
		else if (key.equals(Constant.AVATAR + "/" + Constant.ORIGINAL)) u.setAvatarOriginalUrl(value);
	}

	public ArrayList<Item> getItems() {
		return items;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public ArrayList<User> getUsers() {
		return users;
	}

	public ArrayList<Dm> getDms() {
		return dms;
	}

	public ArrayList<Notice> getNotices() {
		return notices;
	}

	/**
	 * Empty when the answer held no error element, which RenroraResponse treats as no error text.
	 */
	public ArrayList<String> getErrors() {
		return errors;
	}
}
