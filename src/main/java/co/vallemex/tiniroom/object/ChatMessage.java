/*
 * Holds one chat message with its sender, send time and delivery status; only the status and the
 * date flag can change after construction.
 */
package co.vallemex.tiniroom.object;

public class ChatMessage {
	private String id;
	private String content;
	private String owner_name;
	private String owner_id;
	private Long sent_date;
	
	/**
	 * Not set by the constructor; stays false until setIsDate is called.
	 */
	private boolean isDate = false;
	private int status;
	
	/**
	 * Status codes for getStatus and setStatus; neither the constructor nor setStatus checks a
	 * value against them.
	 */
	public static final int SUCCESS = 1;
	public static final int SENDING = 0;
	public static final int FAILED = 2;
	
	public ChatMessage (String id, String content, String owner_name, String owner_id, Long sent_date, int status) {
		this.id = id;
		this.owner_name = owner_name;
		this.owner_id = owner_id;
		this.content = content;
		this.status = status;
		this.sent_date = sent_date;
	}
	
	public String getMsgId () {
		return id;
	}
	
	public String getOwnerName () {
		return owner_name;
	}
	
	public String getOwnerId () {
		return owner_id;
	}
	
	public Long getSentDate () {
		return sent_date;
	}
	
	public String getContent () {
		return content;
	}
	 
	public boolean isDate () {
		return isDate;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setIsDate (boolean isDate) {
		this.isDate = isDate;
	}
}
