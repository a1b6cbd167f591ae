/*
 * Holds one comment's id, text, author name and author id, plus whether it was sent; every value
 * is fixed by the constructor and only read afterwards.
 */
package co.vallemex.tiniroom.object;

public class Comment {
	private String id;
	private String content;
	private String owner_name;
	private String owner_id;
	private boolean hasSent;
	
	public Comment(String id, String content, String owner_name, String owner_id, boolean hasSent) {
		this.id = id;
		this.owner_name = owner_name;
		this.owner_id = owner_id;
		this.content = content;
		this.hasSent = hasSent;
	}
	
	public String getId () {
		return id;
	}
	
	public String getOwnerName () {
		return owner_name;
	}
	
	public String getOwnerId () {
		return owner_id;
	}
	
	public String getContent () {
		return content;
	}
	
	public boolean hasSent () {
		return hasSent;
	}
}
