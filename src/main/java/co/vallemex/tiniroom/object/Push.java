/*
 * Carries the fields of a push payload, built either from explicit values or from a JSON body. In
 * the JSON path each key is read in its own try block, so a missing key leaves only that field
 * null. parentId is never read from JSON and stays null in that path.
 */
package co.vallemex.tiniroom.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Push {
  private String type;
  private String circleId;
  private String postId;
  private String notificationId;
  private String content;
  private String parentId;

  /**
   * Note the argument order: parentId comes before content.
   */
  public Push(String type , String circleId, String postId, String notificationId, String parentId, String content) {
    this.type = type;
    this.circleId = circleId;
    this.postId = postId;
    this.notificationId = notificationId;
    this.content = content;
    this.parentId = parentId;
  }
  
  public Push(JSONObject body) {
    try {
      type = body.getString("type");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      circleId = body.getString("circle_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      postId = body.getString("post_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      notificationId = body.getString("notification_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      // The alert text is nested under the android object; if either is missing, content stays
      // null.
      content = body.getJSONObject("android").getString("alert");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public String getType(){
    return type;
  }
  
  public String getCircleId(){
    return circleId;
  }
  
  public String getPostId(){
    return postId;
  }
  
  public String getNotificationId(){
    return notificationId;
  }
  
  public String getContent(){
    return content;
  }
  
  public String getParentId(){
    return parentId;
  }

  public void setNotificationId(String notificationId){
   this.notificationId = notificationId;
  }
}
