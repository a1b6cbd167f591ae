/*
 * Handles incoming push broadcasts. onReceive parses the JSON payload and copies the fields of its
 * "android" object into instance fields, then picks a path by whether the application reports
 * itself in the foreground. In the background, showNoti posts a system notification whose
 * PendingIntent, built by getNotificationPendingIntent, opens MainActivity carrying the whole
 * payload. In the foreground, the payload is reparsed as a Push. A removal push drops the room
 * from the pinned list and refreshes the screens; any other push marks the room for an inbox
 * refresh. showNoti reads json, so onReceive must set it first.
 */
package co.vallemex.tiniroom.receiver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;

import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.InboxHelper;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.view.MyDialog;

import com.arrownock.push.PushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushReceiver extends PushBroadcastReceiver {
	/**
	 * Parsed payload from the current broadcast; showNoti builds its intent extra from it.
	 */
	JSONObject json;
	/**
	 * Defaults for keys the "android" object lacks. A key that is present overwrites its field,
	 * and a missing key leaves whatever value the field already held.
	 */
	String title="";
	String alert="";
	String icon="";
	String sound="";
	Boolean vibrate=true;
	Integer badge=0;

	@Override
	public void onReceive(final Context context, Intent intent) {
		TiniroomApplication mTA=(TiniroomApplication)context.getApplicationContext();
		boolean isAppForeground=mTA.isAppOnForeground();
		boolean mainActivityOnForeground=mTA.isMainActivityOnForeground();
		Log.e("isAppForeground",isAppForeground+"?");
		Log.e("MainActivity.foreground",mainActivityOnForeground+"?");
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Broadcasts without a "payload" extra are ignored entirely.
			if (bundle.containsKey("payload")) {
				String payload = bundle.getString("payload");
				Log.e("Recv_Push", "payload = " + payload);
				try {
					json = new JSONObject(payload);
					// getJSONObject throws JSONException when "android" is absent or is not an
					// object, which skips all handling below and lands in the catch.
					JSONObject androidJson= json.getJSONObject("android");
					if(androidJson.has("alert")){
						alert= androidJson.getString("alert");
					}
					if(androidJson.has("title")){
						title= androidJson.getString("title");
					}
					if(androidJson.has("icon")){
						icon= androidJson.getString("icon");
					}
					if(androidJson.has("sound")){
						sound= androidJson.getString("sound");
					}
					if(androidJson.has("vibrate")){
						vibrate= androidJson.getBoolean("vibrate");
					}
					if(androidJson.has("badge")){
						badge= androidJson.getInt("badge");
					}

					// With no app screen visible there is nothing to update in place, so the user
					// only gets a system notification.
					if(!isAppForeground){

						showNoti(context);
					}else{
						Log.e("RoomHelper.sRoom == null",(RoomHelper.sRoom == null)+"");
						// The payload is parsed a second time into a Push, which supplies the type
						// and circle id used by both branches.
						final Push push=new Push(new JSONObject(payload));
						// getType is null-checked before equals, so a push without a type goes to
						// the else branch instead of throwing.
						if(push.getType()!=null&&push.getType().equals(Constant.PushType.REMOVE_USER)){
							MainActivity.needRefresh=Constant.RefreshType.ALL;
							// Only the first pinned room with a matching circle id is removed. The
							// break right after remove keeps the shifted indexes from being
							// walked.
							for(int i=0;i<MainActivity.pinnedRoomList.size();i++){
								if(MainActivity.pinnedRoomList.get(i).getCircleId().equals(push.getCircleId())){
									MainActivity.pinnedRoomList.remove(i);
									break;
								}
							}
							if(mainActivityOnForeground){
								mTA.mAct.refreshData();
							}
							// The user was removed from the room currently open: tell them and go back to the main screen
							if(RoomHelper.sRoom!=null&&RoomHelper.sRoom.getCircleId().equals(push.getCircleId())){
								// The activity at index 0 of foregroundAct hosts the dialog; with
								// an empty list no dialog is shown.
								if(mTA.foregroundAct.size()>0){
									final Activity curAct=mTA.foregroundAct.get(0);
									String des=context.getString(R.string.bucketed_description)+context.getString(R.string.bucketed_description_this_room)
											+context.getString(R.string.bucketed_description_remove);
									final MyDialog dialogAlert = new MyDialog(curAct, RoomHelper.sRoom.getColor(),
											context.getString(R.string.bucketed_use),
											des,
											"好", null);
									dialogAlert.setOnComfirmBtnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											// The listener is attached just before Mydismiss, so
											// MainActivity starts only once the dialog has closed.
											dialogAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
												public void onDismiss(DialogInterface dialog) {
													Log.e("setOnComfirmBtnClickListener","onclick");
													curAct.startActivity(new Intent(curAct,MainActivity.class));
												}
											});
											dialogAlert.Mydismiss();
										}
									});
									dialogAlert.show();
								}


							}
						}else{
							// Every other push type marks its room and forces the next inbox load
							// for that circle to refresh, whichever screen is open.
							mTA.markedRoom.add(push.getCircleId());
							InboxHelper.setForceRefreshInbox(push.getCircleId(),true);
							if(mainActivityOnForeground){
								mTA.mAct.showBadgeOnRoom();
							}
							if(mTA.foregroundAct.size()>0){
								Activity curAct=mTA.foregroundAct.get(0);
								// Only an open RoomActivity is refreshed directly: broadcast
								// pushes reload its broadcasts, and all other types reload its
								// inbox.
								if(curAct instanceof RoomActivity){
									RoomActivity roomAct=(RoomActivity) curAct;
									if(Constant.PushType.BROADCAST.equals(push.getType())){
										roomAct.refreshBroadcast(null);
									}else{
										roomAct.refreshInbox(null);
									}
								}
							}
						}						
					}

				} catch (JSONException e) {
					// A malformed payload is only logged, so neither a notification nor a refresh
					// happens.
					e.printStackTrace();
				}

			}
		}
	}

	
	
	
	/**
	 * Tapping the notification opens MainActivity with the raw payload under PUSH_PAYLOAD.
	 * CLEAR_TOP brings an existing MainActivity forward and closes the activities above it.
	 */
	public void showNoti(Context ct){
		NotificationManager noMgr = (NotificationManager) ct
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityManager activityManager = (ActivityManager) ct.getSystemService(Context.ACTIVITY_SERVICE);
		Intent intent = new Intent();
		intent.setClass(ct, MainActivity.class);
		intent.putExtra(Constant.IntentKey.PUSH_PAYLOAD, json.toString());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(ct);
		// The vibration pattern waits 100 ms, vibrates 100 ms, pauses 100 ms, then vibrates 100
		// ms.
		nb.setContentTitle(title)
		.setContentText(alert).setAutoCancel(true)
		.setVibrate(new long[]{100,100,100,100})
		.setTicker(alert);
		nb.setSmallIcon(R.drawable.appicon_128);

		// The payload's sound value is not used as a tone name; when the check passes, the
		// device's default notification sound plays.
		if (sound!=null){
			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			nb.setSound(alarmSound);
		}
		PendingIntent pendingIntent=getNotificationPendingIntent(ct, intent);
		// The existing PendingIntent for request code 0 is cancelled and a new one is built, so
		// the tap delivers this push's payload.
		pendingIntent.cancel();
		nb.setContentIntent(getNotificationPendingIntent(ct, intent));
		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		noMgr.notify(0, nb.build());
	}


	/**
	 * Back navigation from the opened screen follows MainActivity's declared parent activities.
	 * Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces its
	 * extras.
	 */
	private PendingIntent getNotificationPendingIntent(Context context, Intent intent) {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(intent);
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
