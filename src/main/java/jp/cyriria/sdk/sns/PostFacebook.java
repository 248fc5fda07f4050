package jp.cyriria.sdk.sns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A structured Facebook post, as the web SNSService sends it. Every field is sent as given; a null
 * field is left out.
 */
public class PostFacebook {
	public final String message;
	public final String link;
	public final String picture;
	public final String name;
	public final String caption;
	public final String description;
	public final String actions;
	public final String place;
	public final String tags;
	public final String privacy;
	public final String objectAttachment;

	public PostFacebook(String message, String link, String picture, String name, String caption,
			String description, String actions, String place, String tags, String privacy,
			String objectAttachment) {
		this.message = message;
		this.link = link;
		this.picture = picture;
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.actions = actions;
		this.place = place;
		this.tags = tags;
		this.privacy = privacy;
		this.objectAttachment = objectAttachment;
	}

	/**
	 * The request body: each field under its snake_case name.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("message", message);
		json.put("link", link);
		json.put("picture", picture);
		json.put("name", name);
		json.put("caption", caption);
		json.put("description", description);
		json.put("actions", actions);
		json.put("place", place);
		json.put("tags", tags);
		json.put("privacy", privacy);
		json.put("object_attachment", objectAttachment);
		return json;
	}
}
