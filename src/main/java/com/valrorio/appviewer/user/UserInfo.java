/*
 * Parses a user profile JSON object into a plain holder of display fields plus a list of Link
 * objects. fromJSON is the only way to create an instance, since the constructor is private. It
 * trims each string field, turns a missing string into an empty one and a missing inbox_count into
 * 0. It then maps each entry of the optional links array to a page, placemark or webpage Link,
 * chosen by the prefix of its link string, and the getters and setters just store and return the
 * parsed values.
 */
package com.valrorio.appviewer.user;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("UserInfo");

	String name;
	String badge;
	String imageURL;
	String mail;
	int inboxCount;
	String info;
	List<Link> links;

	private UserInfo(){}

	public static UserInfo fromJSON(JSONObject json) throws JSONException {
		UserInfo userInfo = new UserInfo();
		userInfo.setName(json.optString("name", "").trim());
		userInfo.setBadge(json.optString("badge", "").trim());
		userInfo.setImageURL(json.optString("image", "").trim());
		userInfo.setMail(json.optString("mail", "").trim());
		userInfo.setInboxCount(json.optInt("inbox_count", 0));
		userInfo.setInfo(json.optString("info", "").trim());

		// An absent links array leaves this list empty rather than null.
		List<Link> links = new ArrayList<>();
		JSONArray linksJsonArray = json.optJSONArray("links");
		if (linksJsonArray != null) {
			for (int i = 0; i < linksJsonArray.length(); i++) {
				// An element that is not an object makes getJSONObject throw JSONException, which
				// aborts the whole parse as fromJSON declares.
				JSONObject linkJson = linksJsonArray.getJSONObject(i);
				// optString without a fallback returns an empty string for a missing key, so such
				// an entry fails both prefix tests and becomes a webpage link with an empty
				// address.
				String link = linkJson.optString("link");
				if (link != null) {
					if (link.startsWith("pages")) {
						// Takes the second slash-separated segment as the id, e.g.
						// "pages/123/more" splits into three parts and gives "123".
						String[] split = link.split("/");
						links.add(Link.forPage(split[1], null, linkJson.optString("title")));
					} else if (link.startsWith("placemark")) {
						String[] split = link.split("/");
						links.add(Link.forPlacemark(linkJson.optString("title"), split[1]));
					} else {
						// assume webpage
						links.add(Link.forWebpage(
								linkJson.optString("title", ""),
								linkJson.optString("link", ""),
								Link.Mode.HOSTED,
								true
						));
					}
				}
			}
		}
		userInfo.setLinks(links);

		return userInfo;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBadge() {
		return badge;
	}
	public void setBadge(String badge) {
		this.badge = badge;
	}
	public String getImageURL() {
		return imageURL;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public int getInboxCount() {
		return inboxCount;
	}
	public void setInboxCount(int inboxCount) {
		this.inboxCount = inboxCount;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}

	public List<Link> getLinks() {
		return links;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

	@Override
	public String toString() {
		return "UserInfo{" +
				"name='" + name + '\'' +
				", badge='" + badge + '\'' +
				", imageURL='" + imageURL + '\'' +
				", mail='" + mail + '\'' +
				", inboxCount=" + inboxCount +
				", info='" + info + '\'' +
				", links=" + links +
				'}';
	}
}
