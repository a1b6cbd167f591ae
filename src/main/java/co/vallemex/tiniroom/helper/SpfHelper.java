/*
 * Wraps the private `Tiniroom` preference file in static accessors for the signed-in user's
 * identity, per-user room nicknames, push registration state and one-time tip flags. `getInstance`
 * must be called with a context before any other method, because it assigns the static `Account`
 * and `editor` that all of them share. Each setter commits at once.
 */
package co.vallemex.tiniroom.helper;

import android.content.Context;
import android.content.SharedPreferences;

import co.vallemex.tiniroom.utils.Constant;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SpfHelper {
	private static SpfHelper mSpf = new SpfHelper();
	/**
	 * Reassigned on every `getInstance` call, together with `Account`.
	 */
	public static SharedPreferences.Editor editor;
	public static SharedPreferences Account;
	
	private SpfHelper() {
	}
	
	public static SpfHelper getInstance(Context ct) {
		Account = ct.getSharedPreferences("Tiniroom", Context.MODE_PRIVATE);
		editor = Account.edit();
		return mSpf;
	}
	
	public static void clearUserId() {
		// Writes empty strings instead of removing the keys, so `isLogin` has to check length as
		// well as presence.
		editor.putString("userId", "").commit();
		editor.putString("userEmail", "").commit();
		editor.putString("clientId", "").commit();
	}
	
	public static void saveUserInfo(String userId, String email, String clientId) {
		editor.putString("userId", userId).commit();
		editor.putString("userEmail", email).commit();
		editor.putString("clientId", clientId).commit();
	}
	
	
	public static void saveNickname(String roomId, String nickname) {
		try {
			// The map is stored under the user id followed by `nicknameMap`; for user `u1` the key
			// is `u1nicknameMap`. This gives each user a separate JSON object from room id to
			// nickname.
			JSONObject nicknameMap = new JSONObject(Account.getString(getUserId() + "nicknameMap", "{}"));
			nicknameMap.put(roomId, nickname);
			
			editor.putString(getUserId() + "nicknameMap", nicknameMap.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static String getNickname(String roomId) {
		String nickname = "";
		try {
			JSONObject nicknameMap = new JSONObject(Account.getString(getUserId() + "nicknameMap", "{}"));
			// A room with no saved nickname throws here and yields `""`.
			nickname = nicknameMap.getString(roomId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nickname;
	}
	
	public static boolean needRegisterAnPush() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// With no stored time the default is 0, so the first check always asks for registration.
		long last = Account.getLong("lastTimeRegisterAnPush", 0);
		// REGISTER_DELAY is one week, so push registration is redone weekly or whenever
		// no anid is stored.
		return (now - last) > Constant.REGISTER_DELAY || getAnid()==null || getAnid().length()==0;
	}
	
	public static void setRegisterAnPushTime() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		editor.putLong("lastTimeRegisterAnPush",now).commit();
	}
	
	public static String getUserId() {
		return Account.getString("userId", "");
	}
	
	public static String getUserEmail() {
		return Account.getString("userEmail", "");
	}
	
	public static String getClientId() {
		return Account.getString("clientId", "");
	}
	
	public static String getAnid() {
		return Account.getString("anid", "");
	}
	
	public static boolean isLogin() {
		return Account.contains("userId") && (getUserId()!=null) && (getUserId().length()>0);
	}
	
	public static int getTipStep() {
		return Account.getInt("tipStep", 0);
	}
	
	public static void saveTipStep(int tipStep) {
		editor.putInt("tipStep", tipStep).commit();
	}

	public static boolean needQRTip() {
		// These tip and animation flags test only whether the key exists; the stored `true` value
		// is never read.
		return !Account.contains("QRTip");
	}

	public static void setQRTipReaded() {
		editor.putBoolean("QRTip", true).commit();
	}
	public static boolean needLoginTip() {
		return !Account.contains("LoginTip");
	}

	public static void setLoginTipReaded() {
		editor.putBoolean("LoginTip", true).commit();
	}

	public static boolean needSplashAnim() {
		return !Account.contains("SplashAnim");
	}

	public static void setNoNeedSplashAnim() {
		editor.putBoolean("SplashAnim", true).commit();
	}
	
	
	public static void saveAnid(String anid) {
		editor.putString("anid", anid).commit();
		// Saving an anid also stamps the time, so registration is not asked for again until the
		// delay has passed.
		setRegisterAnPushTime();
	}
	
	@Override
	public String toString() {
		return "";
	}
}
