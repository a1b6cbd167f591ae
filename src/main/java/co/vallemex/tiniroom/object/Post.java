/*
 * Post built from a JSON post object, from explicit values or from a Bundle, and written back to a
 * Bundle by toBundle. toBundle uses the same keys the Bundle constructor reads, so the two
 * round-trip. refreshPost re-parses JSON into an existing instance with the same rules as the JSON
 * constructor. Only the like id, like count and disabled-comment count have setters; getPhotoUrl
 * and getCommentCount adjust values as they return them.
 */
package co.vallemex.tiniroom.object;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {
  
  private String id;
  private String ownerName;
  private String title;
  private String content;
  private String photoUrl;
  private String ownerId;
  private String likeId;
  private String webpage_link;
  private String youtube_link;
  private int likeCount;
  private int commentCount;
  private int disabled_comment_count;

  /**
   * Overwrites the parsed fields in place; likeId is not parsed, so a like id set earlier survives
   * a refresh. A JSONException stops parsing at the failing key, so fields before it hold new
   * values and fields after it keep their old ones.
   */
  public void refreshPost(JSONObject postJSON) {
    try {
      id = postJSON.getString("id");
      title = postJSON.getString("title");
      content = postJSON.has("content") ? postJSON.getString("content") : "";
      likeCount = postJSON.getInt("likeCount");
      commentCount = postJSON.getInt("commentCount");
      // Optional fields are cleared first so a key absent from this JSON resets the value instead
      // of keeping the previous one.
      ownerName = "";
      photoUrl = "";
      ownerId = "";
      webpage_link = "";
      youtube_link = "";
      disabled_comment_count = 0;
      if (postJSON.has("customFields")) {
        JSONObject customFields = postJSON.getJSONObject("customFields");
        ownerName = customFields.optString("nickname", "");
        webpage_link = customFields.optString("webpage_link", "");
        youtube_link = customFields.optString("youtube_link", "");
        // The count arrives as a string or a number; a missing or non-numeric value counts as 0.
        disabled_comment_count = customFields.optInt("disabled_comment_count", 0);
      }
      if (postJSON.has("imageIds")) {
        if (postJSON.getJSONArray("imageIds").length() > 0) {
          // Only the first image's url is kept; an empty array leaves photoUrl as an empty string.
          photoUrl = ((JSONObject) postJSON.getJSONArray("imageIds").get(0)).getString("url");
        }
      }
      if (postJSON.has("user")) {
        ownerId = postJSON.getJSONObject("user").getString("id");
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * A missing id, title, likeCount or commentCount throws and leaves every later field null or 0;
   * likeId is not parsed here and stays null.
   */
  public Post(JSONObject postJSON) {
    try {
      id = postJSON.getString("id");
      title = postJSON.getString("title");
      content = postJSON.has("content") ? postJSON.getString("content") : "";
      likeCount = postJSON.getInt("likeCount");
      commentCount = postJSON.getInt("commentCount");
      ownerName = "";
      photoUrl = "";
      ownerId = "";
      webpage_link = "";
      youtube_link = "";
      disabled_comment_count = 0;
      if (postJSON.has("customFields")) {
        JSONObject customFields = postJSON.getJSONObject("customFields");
        ownerName = customFields.optString("nickname", "");
        webpage_link = customFields.optString("webpage_link", "");
        youtube_link = customFields.optString("youtube_link", "");
        disabled_comment_count = customFields.optInt("disabled_comment_count", 0);
      }
      if (postJSON.has("imageIds")) {
        if (postJSON.getJSONArray("imageIds").length() > 0) {
          photoUrl = ((JSONObject) postJSON.getJSONArray("imageIds").get(0)).getString("url");
        }
      }
      if (postJSON.has("user")) {
        ownerId = postJSON.getJSONObject("user").getString("id");
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public Post(String id, String owerName, String ownerId, String ownerAnId, String title, String content,
      String photoUrl, String webpage_link, String youtube_link, int likeCount, int commentCount, int disabled_comment_count) {
    this.id = id;
    this.ownerName = owerName;
    this.title = title;
    this.content = content;
    this.photoUrl = photoUrl;
    this.likeCount = likeCount;
    this.commentCount = commentCount;
    this.ownerId = ownerId;
    this.webpage_link = webpage_link;
    this.youtube_link = youtube_link;
    // Unlike the JSON constructor, likeId starts as an empty string here.
    this.likeId = "";
    this.disabled_comment_count = disabled_comment_count;
  }
  
  /**
   * Reads the keys toBundle writes; an absent string key gives null and an absent int key gives 0.
   */
  public Post(Bundle b){
    this.id = b.getString("post_id");
    this.ownerName = b.getString("post_ownerName");
    this.title = b.getString("post_title");
    this.content = b.getString("post_content");
    this.photoUrl = b.getString("post_photoUrl");
    this.ownerId = b.getString("post_ownerId");
    this.likeId = b.getString("likeId");
    this.webpage_link = b.getString("webpage_link");
    this.youtube_link = b.getString("youtube_link");
    this.likeCount = b.getInt("likeCount");
    this.commentCount = b.getInt("commentCount");
    this.disabled_comment_count = b.getInt("disabled_comment_count");
  }

  public Bundle toBundle() {
    Bundle b = new Bundle();
    b.putString("post_id",id);
    b.putString("post_ownerName",ownerName); 
    b.putString("post_title",title); 
    b.putString("post_content",content); 
    b.putString("post_photoUrl",photoUrl);
    b.putString("post_ownerId",ownerId); 
    b.putString("likeId",likeId); 
    b.putString("webpage_link",webpage_link); 
    b.putString("youtube_link",youtube_link);
    b.putInt("likeCount" , likeCount);
    b.putInt("commentCount" , commentCount); 
    b.putInt("disabled_comment_count",disabled_comment_count);
    return b;
  }
  
  public void setDisabledCommentCount(int count){
    this.disabled_comment_count = count;
  }
  
  public void setLikeId(String likeId){
    this.likeId = likeId;
  }
  
  public void setLikeCount(int count){
    this.likeCount = count;
  }

  @Override
  public String toString() {
    // Leaves out the owner id, links, like id and disabled-comment count.
    String temp = "id: " + id + " / ownerName: " + ownerName + " / photoUrl: " + photoUrl + " / title: " + title
        + " / content: " + content + " / likeCount: " + likeCount + " / commentCount: " + commentCount;
    return temp;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public String getPhotoUrl() {
    if (photoUrl != null && photoUrl.contains("/") && !photoUrl.contains("http://") && !photoUrl.contains("https://")) {
      this.photoUrl = "http://" + photoUrl;
    }
    return photoUrl;
  }

  public String getOwnerName() {
    return ownerName;
  }

  public String getOwnerId() {
    return ownerId;
  }

  public String getId() {
    return id;
  }

  public int getLikeCount() {
    return likeCount;
  }

  public int getCommentCount() {
    // Reports a negative stored count as 0 without changing the field; -1 reads as 0.
    return commentCount < 0 ? 0 : commentCount;
  }

  public String getLikeId() {
    return likeId;
  }

  public String getYoutubeLink() {
    return youtube_link;
  }
  
  public String getWebpageLink() {
    return webpage_link;
  }
  
  public int getDisabledCommentCount(){
    return disabled_comment_count;
  }
}
