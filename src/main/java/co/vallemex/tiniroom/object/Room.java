/*
 * Combines data from a circle JSON object and a wall JSON object. setCircleData fills the circle
 * id, room type, member count and bucketed flag, and setWallData fills the name, owner, topic,
 * creation time, cover photo, color and the adult and read-only flags. Both write wall_id, the
 * circle from its name and the wall from its id, so the call made last decides the value. A
 * missing required key throws JSONException partway, leaving the fields already assigned in place.
 * Setters cover the fields a caller builds by hand.
 */
package co.vallemex.tiniroom.object;

import android.graphics.Color;

import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room {
	private int viewType = 0;
	private Integer color;
	private String name;
	private String cover_photo;
	private String wall_id;
	private String topic_id;
	private String owner_id;
	private String circle_id;
	private Long created_at;
	private int member_count = 0;
	private boolean adult_only = false;
	private boolean read_only = false;
	private String roomType;
	private boolean marked = false;
	private boolean isBucketed = false;

	public Room() {

	}

	public Room(int viewType) {
		this.viewType = viewType;
	}

	public int getRoomViewType() {
		return viewType;
	}

	public Integer getColor() {
		return color;
	}

	public String getName() {
		return name;
	}

	public String getCoverPhotoUrl() {
		if (cover_photo != null && cover_photo.contains("/") && !cover_photo.contains("http://") && !cover_photo.contains("https://")) {
			this.cover_photo = "http://" + cover_photo;
		}
		return cover_photo;
	}

	public String getWallId() {
		return wall_id;
	}

	public String getTopicId() {
		return topic_id;
	}

	public String getOwnerId() {
		return owner_id;
	}

	public String getCircleId() {
		return circle_id;
	}

	public Long getCreatedAt() {
		return created_at;
	}

	public Integer getMemberCount() {
		return member_count;
	}

	public boolean isMarked() {
		return marked;
	}

	public boolean isAdultOnly() {
		return adult_only;
	}

	public boolean isReadOnly() {
		return read_only;
	}

	public String getRoomType() {
		return roomType;
	}

	public boolean isBucketed() {
		return isBucketed;
	}

	public void setBucketed(boolean isBucketed) {
		this.isBucketed = isBucketed;
	}

	public void setMarked(boolean isMarked) {
		this.marked = isMarked;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public void setAdultOnly(boolean isAdultOnly) {
		this.adult_only = isAdultOnly;
	}

	public void setRoomType(String roomType) {
		this.roomType = roomType;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCoverPhotoUrl(String cover_photo) {
		this.cover_photo = cover_photo;
	}

	public void setWallId(String wall_id) {
		this.wall_id = wall_id;
	}

	public void setOwnerId(String owner_id) {
		this.owner_id = owner_id;
	}

	public void setCircleId(String circle_id) {
		this.circle_id = circle_id;
	}

	public void setMemberCount(int member_count) {
		this.member_count = member_count;
	}
	
	public void setCircleData(JSONObject circleJSON) throws JSONException {
		wall_id = circleJSON.getString("name");
		circle_id = circleJSON.getString("id");
		// customFields and its value key are required; if either is absent this throws before the
		// member count and bucketed flag are set.
		roomType = circleJSON.getJSONObject("customFields").getString("value");
		
		if (circleJSON.has("users")) {
			// Updated only when users is present; otherwise the earlier count, 0 by default,
			// stays.
			member_count = circleJSON.getJSONArray("users").length();
		}
		
		//set isbucketed
		if (circleJSON.getJSONObject("customFields").has("bucketed_user")
        && circleJSON.getJSONObject("customFields").get("bucketed_user") instanceof JSONArray) {
      JSONArray bucketedUsers = circleJSON.getJSONObject("customFields").getJSONArray(
          "bucketed_user");
      // Any entry equal to the saved user id sets isBucketed; nothing here clears it, so a true
      // value from an earlier call stays.
      for (int i = 0; i < bucketedUsers.length(); i++) {
      	if(bucketedUsers.getString(i).equals(SpfHelper.getUserId())) {
      		isBucketed = true;
      	}
      }
    }
	}
	
	public void setWallData(JSONObject wallJSON) throws JSONException {
		wall_id = wallJSON.getString("id");
		this.name = wallJSON.getString("name");
		this.created_at = RoomHelper.convertStringToLong(wallJSON.getString("created_at"));

		topic_id = wallJSON.getJSONObject("customFields").getString("topic_id");
		owner_id = wallJSON.getJSONObject("user").getString("id");

		// The image is optional; without it or its url, cover_photo keeps its value.
		if (wallJSON.has("image")) {
			if (wallJSON.getJSONObject("image").has("url")) {
			  cover_photo = wallJSON.getJSONObject("image").getString("url");
			}
		}
		String r_color = "#ff" + wallJSON.getJSONObject("customFields").getString("color");
		String rgbColor;
		// The color must be exactly six characters and gets an opaque ff alpha: 3366cc becomes
		// #ff3366cc, while fff falls back to black #ff000000. Six characters that are not hex make
		// Color.parseColor throw IllegalArgumentException.
		if (wallJSON.getJSONObject("customFields").getString("color").length() == 6) {
			rgbColor = "#ff" + wallJSON.getJSONObject("customFields").getString("color");
		} else {
			rgbColor = "#ff000000";
		}
		color = Color.parseColor(rgbColor);
		// The key is required, and only the exact text true sets the flag; True or false clear it.
		if (wallJSON.getJSONObject("customFields").getString("age18_restricted")
				.equals("true")) {
			adult_only = true;
		} else {
			adult_only = false;
		}
		if (wallJSON.getJSONObject("customFields").getString("read_only")
				.equals("true")) {
			read_only = true;
		} else {
			read_only = false;
		}

	}

	@Override
	public String toString() {
		// A HashMap, so the printed order of entries is not fixed.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("wallId", this.getWallId());
		map.put("wallCoverPhoto", this.getCoverPhotoUrl());
		map.put("wallName", this.getName());
		map.put("color", this.getColor());
		map.put("circleId", this.getCircleId());
		map.put("ownerId", this.getOwnerId());
		map.put("circleId", this.getCircleId());
		map.put("topic_id", this.getTopicId());
		map.put("memberCount", this.getMemberCount());
		map.put("adult_only", this.isAdultOnly());
		map.put("read_only", this.isReadOnly());
		map.put("roomType", this.getRoomType());
		return map.toString();
	}

}
