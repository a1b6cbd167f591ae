/*
 * Feeds a list of Notification objects into recycled ViewInboxNotification rows, handing each row
 * its whole item through setData.
 */
package co.vallemex.tiniroom.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import co.vallemex.tiniroom.object.Notification;
import co.vallemex.tiniroom.view.ViewInboxNotification;

import java.util.ArrayList;

public class InboxNotificationListAdapter extends BaseAdapter{
	private ArrayList<Notification> data;
    
	public InboxNotificationListAdapter(ArrayList<Notification> data){
		this.data = data;

	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Notification getItem(int pos) {
		return data.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewInboxNotification view;
		// A recycled view is cast without a check, so only rows made here may come back.
		if(convertView == null)
			view = new ViewInboxNotification(parent.getContext());
		else
			view = (ViewInboxNotification) convertView;
		
		//Set view
		view.setData(data.get(pos));

		return (view);
	}
	
	
	
	
}
