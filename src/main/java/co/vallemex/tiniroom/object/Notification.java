/*
 * ActiveAndroid model stored in the Notification table, with each annotated field saved as the
 * named column. It is filled either by the ORM through the empty constructor or from a JSON body.
 * In the JSON path every key is read in its own try block, so a missing key leaves only that field
 * unset and the rest still load. targetUser and readed never come from JSON; callers set them
 * afterwards.
 */
package co.vallemex.tiniroom.object;

import co.vallemex.tiniroom.helper.RoomHelper;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Notification")
public class Notification extends Model implements Serializable {
  @Column(name = "notification_id")
  private String notification_id;
  @Column(name = "createdAt")
  private String createdAt;
  /**
   * Derived from createdAt in the same try block, so it stays 0 when created_at is missing.
   */
  @Column(name = "timestamp")
  private long timestamp;
  @Column(name = "type")
  private String type;
  @Column(name = "circleId")
  private String circleId;
  @Column(name = "postId")
  private String postId;
  @Column(name = "parentId")
  private String parentId;
  @Column(name = "ownerId")
  private String ownerId;
  @Column(name = "message")
  private String message;
  @Column(name = "targetUser")
  private String targetUser;
  /**
   * Starts false for JSON-built objects; only setReaded changes it.
   */
  @Column(name = "readed")
  private boolean readed = false;

  /**
   * Needed by ActiveAndroid, which creates the object this way when loading a row.
   */
  public Notification() {  
  }
  
  public Notification(JSONObject body) {
    try {
      createdAt = body.getString("created_at");
      timestamp = RoomHelper.convertStringToLong(createdAt);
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
      parentId = body.getString("parent_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      ownerId = body.getString("owner_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      type = body.getString("type");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      message = body.getString("message");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      // The JSON id goes here, separate from the row id that Model manages.
      notification_id = body.getString("id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public String getNotificationId(){
    return notification_id;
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
  
  public String getCreatedAt(){
   return createdAt; 
  }
  
  public String getMessage(){
    return message;
  }
  
  public String getParentId(){
    return parentId;
  }
  
  public String getTargetUser(){
    return targetUser;
  }
  
  public String getOwnerId(){
    return ownerId;
  }
  
  public void setTargetUser(String userId){
    targetUser = userId;
  }
  
  public void setReaded(boolean readed){
    this.readed = readed;
  }
  
  public boolean isReaded(){
    return readed;
  }
}
