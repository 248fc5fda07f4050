package jp.cyriria.sdk.sns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A structured tweet, as the web SNSService sends it. Every field is sent as given; a null field is
 * left out.
 */
public class PostTwitter {
	public final String status;
	public final String in_reply_to_status_id;
	public final String possibly_sensitive;
	public final String lat;
	public final String lng;
	public final String place_id;
	public final String display_coordinates;
	public final String trim_user;
	public final String media_ids;

	public PostTwitter(String status, String in_reply_to_status_id, String possibly_sensitive, String lat,
			String lng, String place_id, String display_coordinates, String trim_user, String media_ids) {
		this.status = status;
		this.in_reply_to_status_id = in_reply_to_status_id;
		this.possibly_sensitive = possibly_sensitive;
		this.lat = lat;
		this.lng = lng;
		this.place_id = place_id;
		this.display_coordinates = display_coordinates;
		this.trim_user = trim_user;
		this.media_ids = media_ids;
	}

	/**
	 * The request body: each field under its own name.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("status", status);
		json.put("in_reply_to_status_id", in_reply_to_status_id);
		json.put("possibly_sensitive", possibly_sensitive);
		json.put("lat", lat);
		json.put("lng", lng);
		json.put("place_id", place_id);
		json.put("display_coordinates", display_coordinates);
		json.put("trim_user", trim_user);
		json.put("media_ids", media_ids);
		return json;
	}
}
