/*
 * Binds Comment objects to recycled ViewComment rows, showing owner and content plus a failure
 * icon for comments not yet sent. The icon opens a dialog. After it closes, delete drops the
 * comment from the shared list. Retry asks the hosting PostDetailActivity to create a new comment
 * with the same content and then drops the failed one.
 */
package co.vallemex.tiniroom.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import co.vallemex.tiniroom.activity.PostDetailActivity;
import co.vallemex.tiniroom.object.Comment;
import co.vallemex.tiniroom.utils.AlphaChanger;
import co.vallemex.tiniroom.view.MyDialog;
import co.vallemex.tiniroom.view.ViewComment;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter{
	private Context ct;
	private ArrayList<Comment> data;
    private MyDialog dialogAlert;
    private Integer color;
    
	public CommentListAdapter(Context ct,ArrayList<Comment> data,Integer color){
		this.ct = ct;
		this.data = data;
		this.color = color;
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Comment getItem(int pos) {
		return data.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are not used; every row reports 0.
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewComment view;
		if(convertView == null)
			view = new ViewComment(parent.getContext());
		else
			view = (ViewComment) convertView;
		
		//Set view
	
		view.content.setText(data.get(pos).getContent());
		view.owener.setText(data.get(pos).getOwnerName());
		// A new touch listener is set on each bind, replacing the one left from the row's earlier
		// use.
		view.setOnTouchListener(new AlphaChanger(0.5f));
		//Failed-to-send icon
		if(data.get(pos).hasSent()){
			view.imgAlert.setVisibility(View.GONE);
		}
		else{
			view.imgAlert.setVisibility(View.VISIBLE);
			// Only unsent rows get a click listener; a sent row keeps any earlier listener, though
			// its icon is hidden.
			view.imgAlert.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					dialogAlert = new MyDialog(ct,color,"留言尚未送出","可能是網路出了點問題，您的留言無法送出","刪除","再試一次");

					dialogAlert.setOnComfirmBtnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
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
							dialogAlert.setOnDismissListener(new OnDismissListener(){

								@Override
								public void onDismiss(DialogInterface dialog) {
									//Resend this msg
									PostDetailActivity act = (PostDetailActivity)ct;
									// ct must be a PostDetailActivity here. Removing pos after
									// createComment replaces the failed entry, so the bind-time
									// pos must still point at the same comment.
									act.createComment(data.get(pos).getContent());
									data.remove(pos);
									notifyDataSetChanged();
								
								}});
						dialogAlert.Mydismiss();

						}
						});
					dialogAlert.show();
				
				}});
			}
		return (view);
	}
	
}
