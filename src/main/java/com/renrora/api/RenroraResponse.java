package com.renrora.api;

import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Notice;
import com.renrora.api.pojo.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * An answer of the API: its Status header and its XML body, read through ResourcesParser.
 */
public class RenroraResponse {

	protected String status = "";
	protected byte[] body = new byte[0];
	protected ResourcesParser parser = null;
	protected boolean parsed = false;

	public RenroraResponse(HttpResponse response) {
		Header h = response.getFirstHeader("Status");
		if (h != null) {
			status = h.getValue().trim();
		}
		try {
			if (response.getEntity() != null) {
				body = EntityUtils.toByteArray(response.getEntity());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (body == null) {
			body = new byte[0];
		}
	}

	/**
	 * @return the value of the Status header ("200", "404"...), "" when the answer has none.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Parses the body once. Every getter parses first if needed.
	 * @return true when the body is a well-formed XML document.
	 */
	public boolean parse() {
		if (parser == null) {
			parser = new ResourcesParser();
			try {
				if (body.length > 0) {
					SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(body), parser);
					parsed = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return parsed;
	}

	/**
	 * @return "" for a success (200 or 201) with no error element; else the error texts, one a line,
	 * or a message with the status when a failed answer holds none.
	 */
	public String getErrorsMessagesString() {
		parse();
		StringBuilder sb = new StringBuilder();
		for (String error : parser.getErrors()) {
			sb.append(error).append("\n");
		}
		if (sb.length() == 0 && !status.equals("200") && !status.equals("201")) {
			sb.append("Erreur du serveur (").append(status.length() > 0 ? status : "sans statut").append(")");
		}
		return sb.toString();
	}

	public ArrayList<Item> getItems() {
		parse();
		return parser.getItems();
	}

	/**
	 * @return the items whose author's id is none of blockedIds (an item without author id stays).
	 */
	public ArrayList<Item> getItemsWithoutBlockedUsers(String[] blockedIds) {
		List<String> blocked = Arrays.asList(blockedIds);
		ArrayList<Item> ret = new ArrayList<Item>();
		for (Item item : getItems()) {
			String userId = item.getUser().getId();
			if (userId.length() == 0 || !blocked.contains(userId)) {
				ret.add(item);
			}
		}
		return ret;
	}

	public ArrayList<User> getUsers() {
		parse();
		return parser.getUsers();
	}

	public ArrayList<Comment> getComments() {
		parse();
		return parser.getComments();
	}

	public ArrayList<Dm> getDms() {
		parse();
		return parser.getDms();
	}

	public ArrayList<Notice> getNotices() {
		parse();
		return parser.getNotices();
	}

	public Item getFirstItem() {
		return getItems().isEmpty() ? null : getItems().get(0);
	}

	public User getFirstUser() {
		return getUsers().isEmpty() ? null : getUsers().get(0);
	}

	public Dm getFirstDm() {
		return getDms().isEmpty() ? null : getDms().get(0);
	}

	/**
	 * @return the body, e.g. the ad feed.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(body);
	}

	public String toString() {
		return "Status " + status + "\n" + new String(body, Charset.forName("UTF-8"));
	}
}
