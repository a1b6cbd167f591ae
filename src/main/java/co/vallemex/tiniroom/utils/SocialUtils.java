/*
 * Lists relative endpoint paths for a social backend API, with one nested class per resource and
 * one constant per operation. Most paths take the form resource/operation.json. Broadcast,
 * notification and notification_read instead sit under an objects/ prefix.
 */
package co.vallemex.tiniroom.utils;

/**
 * @describe Social SDK APIs
 */
public class SocialUtils {
	public class User
	{
		public static final String CREATE = "users/create.json";
		public static final String GET = "users/get.json";
		public static final String AUTH = "users/auth.json";
		public static final String UPDATE = "users/update.json";
	}
	public class Circle
	{
		public static final String CREATE = "circles/create.json";
		public static final String GET = "circles/get.json";
		public static final String UPDATE = "circles/update.json";
		public static final String QUERY = "circles/query.json";
	}
	public class Wall
	{
		public static final String CREATE = "walls/create.json";
		public static final String GET = "walls/get.json";
		public static final String QUERY = "walls/query.json";
		public static final String UPDATE = "walls/update.json";
	}
	/**
	 * Photos can only be created through this set of paths.
	 */
	public class Photo
	{
		public static final String CREATE = "photos/create.json";
	}
	public class Post
	{
		public static final String CREATE = "posts/create.json";
		public static final String GET = "posts/get.json";
		public static final String QUERY = "posts/query.json";
		public static final String UPDATE = "posts/update.json";
		public static final String DELETE = "posts/delete.json";
	}
	public class Comment
	{
		public static final String CREATE = "comments/create.json";
		public static final String GET = "comments/get.json";
		public static final String UPDATE = "comments/update.json";
		public static final String QUERY = "comments/query.json";
	}
	/**
	 * Broadcasts offer only create and query, with no get, update or delete path.
	 */
	public class Broadcast
	{
		public static final String CREATE = "objects/broadcast/create.json";
		public static final String QUERY = "objects/broadcast/query.json";
	}
	public class Like
	{
		public static final String CREATE = "likes/create.json";
		public static final String DELETE = "likes/delete.json";
		public static final String QUERY = "likes/query.json";
	}
	/**
	 * Notifications are looked up through search rather than query.
	 */
	public class Notification{
		public static final String CREATE = "objects/notification/create.json";
		public static final String SEARCH = "objects/notification/search.json";
	}
	/**
	 * Read markers support create, query and update, but have no delete path.
	 */
	public class NotificationRead{
		public static final String CREATE = "objects/notification_read/create.json";
		public static final String QUERY = "objects/notification_read/query.json";
		public static final String UPDATE = "objects/notification_read/update.json";
	}
	

}
