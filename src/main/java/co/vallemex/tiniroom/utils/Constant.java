/*
 * Holds the app's shared constants, grouped in nested classes by use: push type strings, intent
 * extra keys, request codes, and integer codes for room, view, refresh, user-action and dialog
 * kinds. The push receiver compares PushType values with an incoming Push type, stores the payload
 * under IntentKey.PUSH_PAYLOAD, and sets RefreshType.ALL after a member removal.
 */
package co.vallemex.tiniroom.utils;

public class Constant {
	/**
	 * 1000*60*60*24*7 is 604,800,000 ms, or seven days. It is computed in int arithmetic and stays
	 * below Integer.MAX_VALUE, so it does not overflow before widening to long.
	 */
	public static final long REGISTER_DELAY=1000*60*60*24*7;
	public static final String BUCKETED_MSG = "you have been bucketed";
	public class PostActiviyRequestCode{
		public static final int DELETE_POST = 0;
		public static final int REFRESH_ROOM = 1;
		public static final int REFRESH_POST = 2;	
	}
	public class PushIntent{
		public static final String POST_ID = "post_id";
		public static final String CIRCLE_ID = "circle_id";
		public static final String NOTIFICATION_ID = "notification_id";
		
	}
	/**
	 * Matched with case-sensitive equals against the push payload's type; for example,
	 * "Remove_user" routes a push to the receiver's removal branch.
	 */
	public class PushType{
		public static final String NEW_MEMBER = "New_member";
		public static final String REMOVE_USER = "Remove_user";
		public static final String BROADCAST = "Broadcast";
		public static final String POST = "Post";
		public static final String COMMENT = "Comment";
		public static final String REPORT_POST = "Report_post";
		public static final String REPORT_COMMENT = "Report_comment";
		public static final String LIKE = "Like";
	}
	public class IntentKey{
		public static final String COLOR_TO_UPDATE = "color_to_update";
		public static final String ROOM_NAME_TO_UPDATE = "room_name_to_update";
		public static final String PHOTO_TO_UPLOAD = "photo_to_upload";
		public static final String ROOM_WALL_ID = "room_wall_id";
		public static final String USER_ACTION = "user_action";
		public static final String NEXT_ACTIVITY = "next_activity";
		public static final String PUSH_PAYLOAD = "pushPayload";
		public static final String REFRESH = "refresh";
	}
	public class NextActivity{
		public static final int ROOM_ACTIVITY = 0;
		public static final int CREATE_ROOM_ACTIVITY = 1;
		public static final int SCAN_QRCODE_ACTIVITY = 2;
		public static final int SETTINGS_ACTIVITY = 3;
	}
	/**
	 * Shares codes 0 to 3 with RoomType and adds NO_NEED at -1 plus combined codes at 4 and 5,
	 * while RoomType uses 4 for pinned.
	 */
	public class RefreshType{
		public static final int NO_NEED = -1;
		public static final int PRIVATE = 0;
		public static final int PUBLIC = 1;
		public static final int DEFAULT = 2;
		public static final int ALL = 3;
		public static final int PRIVATE_PUBLIC = 4;
		public static final int PRIVATE_DEFAULT = 5;
		
	}
	public class RoomType{
		public static final int PRIVATE = 0;
		public static final int PUBLIC = 1;
		public static final int DEFAULT = 2;
		public static final int ALL = 3;
		public static final int PINNED = 4;
	}
	public class RoomViewType{
		public static final int NORMAL = 0;
		public static final int LOADMORE = 1;
		public static final int NULL = 2;
		public static final int MARGIN = 3;
		public static final int LOADING = 4;
		public static final int LAST = 5;
	}
	public class UserAction{
		public static final int LOG_IN = 0;
		public static final int SIGN_UP = 1;
		public static final int CHANGE_PWD = 2;
		
	}
	public class ActionDialogType{
		public static final int MOD_COMMENT = 0;
		public static final int MOD_POST = 1;
		public static final int USER_COMMENT = 2;
		public static final int USER_POST = 3;
		public static final int REPORT_COMMENT = 4;
		public static final int COMMENT_OWNER = 5;
	}
	/**
	 * Repeats six PushType strings with identical values, so a type taken from a push compares
	 * equal to either constant.
	 */
	public class NotificationType{
		public static final String NEW_MEMBER = "New_member";
				public static final String LIKE = "Like";
				public static final String REPORT_POST = "Report_post";
				public static final String REPORT_COMMENT = "Report_comment";
				public static final String POST = "Post";
				public static final String COMMENT = "Comment";
	}
}
