/*
 * Binds a list of ChatMessage objects to recycled ViewChatMsg rows. Each row shows an optional
 * date header, the sender, the content and a clock time. A row is marked as the user's own when
 * its owner id equals the stored client id, and it shows a sending or failed icon by status.
 * Tapping the failed icon opens a dialog whose delete or retry runs only after the dialog closes,
 * acting on the list passed to the constructor.
 */
package co.vallemex.tiniroom.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import co.vallemex.tiniroom.activity.ChatActivity;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.ChatMessage;
import co.vallemex.tiniroom.view.MyDialog;
import co.vallemex.tiniroom.view.ViewChatMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ChatMsgListAdapter extends BaseAdapter{
	private Context ct;
	private ArrayList<ChatMessage> data;
    private MyDialog dialogAlert;
    private Integer color;
    
	public ChatMsgListAdapter(Context ct,ArrayList<ChatMessage> data,Integer color){
		this.ct = ct;
		this.data = data;
		this.color = color;
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ChatMessage getItem(int pos) {
		return data.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewChatMsg view;
		// A recycled view is cast straight to ViewChatMsg, so the list must only hand back rows
		// this adapter created.
		if(convertView == null)
			view = new ViewChatMsg(parent.getContext());
		else
			view = (ViewChatMsg) convertView;
		
		//Set view
		view.setDate(data.get(pos).isDate());
		if(data.get(pos).isDate()){
			view.textDate.setText(timestampToString(data.get(pos).getSentDate(),true));
		}
		// equals is called on the owner id, so that id must not be null.
		view.setMe(data.get(pos).getOwnerId().equals(SpfHelper.getClientId()));
		view.content.setText(data.get(pos).getContent());
		view.owener.setText(data.get(pos).getOwnerName());
		view.textTime.setText(timestampToString(data.get(pos).getSentDate(),false));
		//Status icons: 1 = sent, 0 = sending, 2 = failed
		if(data.get(pos).getStatus() == 1){
			// A status other than 0, 1 or 2 changes neither icon, leaving whatever a recycled row
			// last showed.
			view.imgAlert.setVisibility(View.GONE);
			view.imgSending.setVisibility(View.GONE);
		}
		else if(data.get(pos).getStatus() == 0){
			view.imgAlert.setVisibility(View.GONE);
			view.imgSending.setVisibility(View.VISIBLE);
		}
		else if(data.get(pos).getStatus() == 2){
			view.imgAlert.setVisibility(View.VISIBLE);
			view.imgSending.setVisibility(View.GONE);
			// The listener captures pos as it was at bind time, and dialogAlert is one field
			// reused for whichever row was tapped last.
			view.imgAlert.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					dialogAlert = new MyDialog(ct,color,"留言尚未送出","可能是網路出了點問題，您的留言無法送出","刪除","再試一次");

					dialogAlert.setOnComfirmBtnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							// The dismiss listener is attached only when a button is pressed, so
							// the removal runs after the dialog closes and not on other
							// dismissals.
							dialogAlert.setOnDismissListener(new OnDismissListener(){

								@Override
								public void onDismiss(DialogInterface dialog) {
									//Delete this msg
									data.remove(pos);
									notifyDataSetChanged();
								
								}});
						dialogAlert.Mydismiss();
						}
						});
					dialogAlert.setOnGoBtnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							// Retry needs ct to be a ChatActivity; this adapter does not remove
							// the message from the list here.
							dialogAlert.setOnDismissListener(new OnDismissListener(){

								@Override
								public void onDismiss(DialogInterface dialog) {
									//Resend this msg
									ChatActivity act = (ChatActivity)ct;
									act.reSendMsg(data.get(pos));
								
								}});
						dialogAlert.Mydismiss();

						}
						});
					dialogAlert.show();

					
				}});
			}
		return (view);
	}
	private String timestampToString(Long timeStamp,boolean isDate){
		Calendar calendar = Calendar.getInstance();  
		calendar.setTimeInMillis(timeStamp);  
		String time = "";
		if(isDate){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		    time = sdf.format(calendar.getTime());  			
		}
		else{
			// Example: 14:05 formats as "02:05 PM", and the marker is then swapped, giving "下午
			// 02:05". The AM/PM text follows the default locale, so where those markers are absent
			// the string is returned as formatted.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		    time = sdf.format(calendar.getTime()); 
		    if(time.contains("AM")){
		    	time = "上午 " + time.replace(" AM","");
		    }
		    if(time.contains("PM")){
		    	time = "下午 " + time.replace(" PM", "");
		    }
		}
		
		return time;
		}
}
