/*
 * Shows a horizontally scrolling strip of chat rooms with a centred loading spinner, fills it page
 * by page from the social service, and opens or joins a room when one is tapped. Each fetch method
 * stores the requested page, queries circles on a worker thread, keeps the qualifying circles in
 * dataMap keyed by wall id and then calls fetchWall. fetchWall loads those walls, merges them into
 * dataList and ends in onFetchSuccess or onFetchFailure on the UI thread. dataList is the very
 * list the adapter draws; besides rooms it holds placeholder rows (load-more, loading, last,
 * padding) whose positions the paging methods track. The host Context is cast to Activity and
 * MainActivity, and the owner drives paging by calling a fetch method with the next page from the
 * load-more listener.
 */
package co.vallemex.tiniroom.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.adapter.RoomListAdapter;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.utils.ImageLoader;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view holds two children, the list and the spinner, and keeps all paging state itself;
 * callers only pick a fetch method, a page number and the two listeners.
 */
public class RoomMenu extends RelativeLayout {
	
	private Context ct;
	private TiniroomApplication mTA;
	
	/**
	 * Passed to RoomListAdapter in the constructor, so every row change here must be made in place
	 * and followed by notifyDataSetChanged; assigning a new list would leave the adapter drawing
	 * the old one.
	 */
	public ArrayList<Room> dataList;
	/**
	 * The rows inserted at the head of dataList by the latest updatePinnedRoom call; they are
	 * removed from dataList by equality on the next call.
	 */
	public ArrayList<Room> mPinnedRoomList;
	public LoadingView mLd;
	public HorizontalListView listView;
	public RoomListAdapter listAdapter;
    
	/**
	 * Replaced by setOnLoadmoreClick; the constructor installs a no-op so a load-more tap works
	 * even when no owner has registered.
	 */
	private onLoadMoreClickListener onLoadMoreClickListener;
	public interface onLoadMoreClickListener {
		public void onLoadMoreClick();
	}
	
	/**
	 * Called with true after a fetch succeeds, and with false only when a first-page fetch fails.
	 */
	private onFetchFinishListener onFetchFinishListener;
	public interface onFetchFinishListener {
		public void onFetchFinish(boolean isSuccess);
	}
	
	/**
	 * Reused for every alert this view creates; each use builds a new dialog, so only the latest
	 * is reachable here.
	 */
	private MyDialog dialogAlert;
	
    /**
     * When true and the user is logged in, a tapped room is joined through RoomHelper before
     * RoomActivity opens; when false, it is opened directly.
     */
    private boolean joinWhenEnter = true;
    
    /**
     * When true, two-room lists get no padding row and setListViewInPosition scrolls to the start
     * instead of the fixed offset.
     */
    private boolean alignCenter = false;
	
	/**
	 * Height passed to every list layout in resizeHorizontalListView.
	 */
	private final int roomViewHeight = 360;
	
	/**
	 * Passed as the second margin value of every list layout.
	 */
	private  final int divider = -60;

	/**
	 * Sent as the query limit and used with totalCount to work out the page count.
	 */
	private final int pageSize = 10;
	/**
	 * One-based page being shown or fetched; set by each fetch method and stepped back by
	 * onFetchFailure when a later page fails.
	 */
	private int mPage = 1;
	/**
	 * Overwritten from meta.total on each circle query and read by showLoadMoreButton.
	 */
	private int totalCount = 1;

	@SuppressWarnings("unchecked")
	public RoomMenu(Context context) {
		super(context);
		
		ct = context;
		
		mTA = (TiniroomApplication) ct.getApplicationContext();
		
		dataList = new ArrayList<Room>();
		mPinnedRoomList = new ArrayList<Room>();
		dataMap = new HashMap<String, Room>();
		
		mLd = new LoadingView(ct, true);
		
		listView = new HorizontalListView(ct);
       
		// Adapter and view share the same dataList instance, which is what lets the paging methods
		// edit rows directly.
		listAdapter = new RoomListAdapter(dataList, ct);
    	listView.setAdapter(listAdapter);
    	
    	// No-op default listeners so the callbacks never hit null before the owner sets real ones.
    	onLoadMoreClickListener = new onLoadMoreClickListener() {

			@Override
			public void onLoadMoreClick() {
				
			}
			
		};
		
		onFetchFinishListener = new onFetchFinishListener() {

			@Override
			public void onFetchFinish(boolean isSuccess) {
				
			}
			
		};
		
        addView(listView);
        // Added after the list, so the 52 by 52 spinner is drawn on top of it, centred in the
        // parent.
        addView(mLd, mTA.mSr.mUI.mLayout.relParam(52, 52, new int[] {RelativeLayout.CENTER_IN_PARENT}));
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            	// 1: load more item, 2: getting started item, 4: loading more
            	if (dataList.get(position).getRoomViewType() == Constant.RoomViewType.LOADMORE) {
            		// A padding row added by resizeHorizontalListView may trail the list, so the
            		// load-more row is then the second last; that row is turned into a loading row
            		// before the owner is asked for the next page.
            		if (dataList.size() > 0) {
                		if (dataList.get(dataList.size() - 1).getRoomViewType() == Constant.RoomViewType.NULL) {
                			dataList.get(dataList.size() - 2).setViewType(Constant.RoomViewType.LOADING);
	                	} else {
	                		dataList.get(dataList.size() - 1).setViewType(Constant.RoomViewType.LOADING);
	                	}
            		}
                	listAdapter.notifyDataSetChanged();
            		// The owner is expected to call a fetch method with the next page;
            		// removeLoadMoreAndGettingStarted later drops the loading row.
            		onLoadMoreClickListener.onLoadMoreClick();
            	} else if (dataList.get(position).getRoomViewType() == Constant.RoomViewType.NORMAL || dataList.get(position).getRoomViewType() == Constant.RoomViewType.LAST) {
            		Log.e("dataList.get(position)", dataList.get(position).toString());
            		// Shrinks the tapped row to 0.9 over 200 ms, then restores it over 300 ms; the
            		// room is entered only when the second animation ends.
            		view.animate() 
					.scaleX(0.9f)
					.scaleY(0.9f)
					.setDuration(200)
					.setListener(new Animator.AnimatorListener() {
			            @Override
			            public void onAnimationStart(Animator animation) {}
			            @Override
			            public void onAnimationCancel(Animator animation) {}
			            @Override
			            public void onAnimationRepeat(Animator animation) {}
			            @Override
			            public void onAnimationEnd(Animator animation) {
			                view.animate() 
							.scaleX(1f)
							.scaleY(1f)
							.setDuration(300)
							.setListener(new Animator.AnimatorListener() {
					            @Override
					            public void onAnimationStart(Animator animation) {}
					            @Override
					            public void onAnimationCancel(Animator animation) {}
					            @Override
					            public void onAnimationRepeat(Animator animation) {}
					            @Override
					            public void onAnimationEnd(Animator animation) {
					            	// Logged-out users always enter without joining, and the
					            	// adult-only check is skipped for them.
					            	if (!SpfHelper.isLogin()) {
					            		enterRoom(position, false);
					            	} else {
					            		// For adult-only rooms, enterRoom runs from a dismiss
					            		// listener installed only when the go button is pressed,
					            		// so the dialog is fully closed first and leaving it any
					            		// other way enters nothing.
					            		if (dataList.get(position).isAdultOnly()) {
						            		dialogAlert = new MyDialog(ct, null, ct.getString(R.string.enter_room), ct.getString(R.string.enter_room_description), ct.getString(R.string.enter_room_btn1), ct.getString(R.string.enter_room_btn2));
								            dialogAlert.setOnGoBtnClickListener(new View.OnClickListener() {
			
								                @Override
								                public void onClick(View v) {
								                    dialogAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
		
														@Override
														public void onDismiss(DialogInterface dialog) {
															enterRoom(position, joinWhenEnter);
														}
								                    	
								                    });
								                    dialogAlert.Mydismiss();
								                }
								            });
							            	if (!dialogAlert.isShowing()) { dialogAlert.show(); }
						            	} else {
						            		enterRoom(position, joinWhenEnter);
						            	}
					            	}
					            }
					        })
							.start(); 
			            }
			        })
					.start();
            	}
            }
        });
	}
	
	
	/** 
	 * 創建一個 RoomView
	 */
	public View getView(int position) {
		// Builds a fresh ViewRoom on every call with no reuse; a position past the end of dataList
		// returns that empty view unchanged.
		ViewRoom view = new ViewRoom(ct);
		if (dataList.size() > position) {
			view.setViewType(dataList.get(position).getRoomViewType());
			// Only real room rows get text, colour and image; placeholder rows just carry their
			// view type.
			if (dataList.get(position).getRoomViewType() == Constant.RoomViewType.NORMAL
					|| dataList.get(position).getRoomViewType() == Constant.RoomViewType.LAST) {
				view.name.setText(dataList.get(position).getName());
				view.setMemberCount(dataList.get(position).getMemberCount());
				
				ShapeDrawable sd = new ShapeDrawable( new OvalShape());
		       	// Fully transparent by default, so a room with no colour gets an invisible mask.
		       	int aColor = 0x00000000; 
		       	if (dataList.get(position) != null && dataList.get(position).getColor() != null) {
		       		int r = Color.red(dataList.get(position).getColor());
					int g = Color.green(dataList.get(position).getColor());
					int b = Color.blue(dataList.get(position).getColor());
					// Keeps the room colour's RGB and forces alpha to 219 of 255, for example a
					// colour of 0xFF3366CC becomes 0xDB3366CC.
					aColor = Color.argb(219, r, g, b);
		       	}
				sd.getPaint().setColor(aColor);
				view.colorMask.setBackgroundDrawable(sd);
		        // A null or empty cover URL leaves the image transparent instead of loading
		        // anything.
		        if (dataList.get(position).getCoverPhotoUrl() != null && dataList.get(position).getCoverPhotoUrl().length() > 0) {
		        	new ImageLoader(ct).DisplayImage(dataList.get(position).getCoverPhotoUrl() , view.img, null);
		        } else {
		        	view.img.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		        }
			}
		}
		return view;
	}
	
	/** 
	 * 重新設置橫向列表的寬度
	 */
	public void resizeHorizontalListView() {
		// One row gets a fixed 384 width with a 168 left margin; two rows fill the width
		// left-aligned; three or more fill the width centred.
		if (dataList.size() == 1) {
			listView.setLayoutParams(mTA.mSr.mUI.mLayout.relParamX(384, roomViewHeight, new int[] {RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_LEFT}, new int[] {168, divider, 0, 0}));
		} else if (dataList.size() == 2) {
			if (!alignCenter) {
				// The added padding row makes the list three rows long, which is why the click
				// handler, onFetchFailure and removeLoadMoreAndGettingStarted look for a trailing
				// NULL row.
				dataList.add(new Room(Constant.RoomViewType.NULL));
			}
			listView.setLayoutParams(mTA.mSr.mUI.mLayout.relParamX(LayoutParams.MATCH_PARENT, roomViewHeight, new int[] {RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_LEFT}, new int[] {0, divider, 0, 0}));
		} else {
			listView.setLayoutParams(mTA.mSr.mUI.mLayout.relParamX(LayoutParams.MATCH_PARENT, roomViewHeight, new int[] {RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_HORIZONTAL}, new int[] {0, divider, 0, 0}));
		}
	}

	public void setListViewInPosition() {
		// The 174 value is converted by szPDtoPXaxis before scrolling.
		int first = mTA.mSr.mResolK.szPDtoPXaxis(174);
		if (!alignCenter) {
			listView.scrollTo(first);
		} else {
			listView.scrollTo(0);
		}
	}
	
	private void showLoadMoreButton() {
		// Page count is totalCount divided by pageSize rounded up: 23 rooms give 2 + 1 = 3 pages,
		// so pages 1 and 2 get a load-more row and page 3 marks its last room LAST; 20 rooms give
		// exactly 2.
		if(totalCount/pageSize + (totalCount%pageSize == 0 ? 0:1) > mPage) {
			if (dataList.size() > 0) {
				// The previous last row may have been marked LAST earlier, so it is reset to
				// NORMAL before the load-more row is appended.
				dataList.get(dataList.size() - 1).setViewType(Constant.RoomViewType.NORMAL);
			}
			dataList.add(new Room(Constant.RoomViewType.LOADMORE));
		} else {
			if (dataList.size() > 0) {
				// last item when there is nothing more to load
				dataList.get(dataList.size() - 1).setViewType(Constant.RoomViewType.LAST);
			}
		}
	}
	
	private void removeLoadMoreAndGettingStarted() {
		// The first page rebuilds from nothing, which also drops any pinned rows inserted earlier.
		if (mPage == 1) {
			dataList.clear();
		} else {
    		// Later pages strip, in this order, the trailing padding row, then a getting-started
    		// room just before the end, then the last row, which is the loading row set by the
    		// click handler.
    		if (dataList.get(dataList.size() - 1).getRoomViewType() == Constant.RoomViewType.NULL) {
			    dataList.remove(dataList.size() - 1); 
    		}
    		if (dataList.size() > 2 && dataList.get(dataList.size() - 2).getRoomType() != null) {
		    	if (dataList.get(dataList.size() - 2).getRoomType().equals("_GETTING_STARTED_")) {
		    		dataList.remove(dataList.size() - 2);
		    	}
		    }
    		if (dataList.size() > 0) {
			    dataList.remove(dataList.size() - 1);
    		}
		}
	}
	
	private void onFetchFailure() {
		mLd.myHide();
		if (mPage > 1) {
    		// Skips a trailing padding row to find the loading row; for example 13 rows ending in
    		// NULL give index 11, which becomes a load-more row again.
    		int last = dataList.size() - (dataList.get(dataList.size() - 1).getRoomViewType() == Constant.RoomViewType.NULL ? 2 : 1);
    		dataList.remove(last);
    		dataList.add(last, new Room(Constant.RoomViewType.LOADMORE));
    		this.listAdapter.notifyDataSetChanged();
	        MainActivity mAct = (MainActivity) ct;
	        mAct.dialogAlert = new MyDialog(ct, null, this.ct.getString(R.string.load_more_error), this.ct.getString(R.string.load_more_error_description), this.ct.getString(R.string.ok), null);
            if (!mAct.dialogAlert.isShowing()) { mAct.dialogAlert.show(); }
    		// Stepping the page back means the next load-more tap asks for the same page again.
    		mPage--;
    	} else {
    		// A failed first page shows an empty list and reports false to the owner.
    		dataList.clear();
    		this.onFetchFinishListener.onFetchFinish(false);
    		this.listAdapter.notifyDataSetChanged();
    		resizeHorizontalListView();
    		setListViewInPosition();
    	}
	}
	
	private void onFetchSuccess() {
		mLd.myHide();
		// Sorted before showLoadMoreButton and resizeHorizontalListView run, so the load-more or
		// padding rows they add stay at the end.
		Collections.sort(dataList, new CustomComparator());
		this.onFetchFinishListener.onFetchFinish(true);
		showLoadMoreButton();
		this.listAdapter.notifyDataSetChanged();
		this.resizeHorizontalListView();
		// Only the first page resets the scroll, so loading more keeps the user's position.
		if (mPage == 1) {
			setListViewInPosition();
		}
	}
	
	public void setJoinWhenEnter(boolean join) {
		this.joinWhenEnter = join;
	}
	
	public void setAlignCenter(boolean alignCenter) {
		this.alignCenter = alignCenter;
	}
	
	public void setOnLoadmoreClick(onLoadMoreClickListener lsr) {
		onLoadMoreClickListener = lsr;
	}
	
	public void setOnFetchFinishListener(onFetchFinishListener lsr) {
		onFetchFinishListener = lsr;
	}
	
	public int getCurrentPage() {
		return mPage;
	}
	
	public boolean isLoadMore() {
		// Any page after the first counts as loading more, which is what hides the full-screen
		// spinner in the fetch methods.
		return mPage > 1;
	}
	
	/**
	 * 更新所有置頂房間
	 */
	public void updatePinnedRoom(ArrayList<Room> pinnedRoomList) {
		// Relies on Room equality to find the previous pinned rows before replacing them.
		dataList.removeAll(mPinnedRoomList);
		mPinnedRoomList.clear();
		// ArrayList.clone is a shallow copy, so later changes to the caller's list do not change
		// which rows are removed next time, though the Room objects are shared.
		mPinnedRoomList = (ArrayList<Room>) pinnedRoomList.clone();
		dataList.addAll(0, mPinnedRoomList);
		if (dataList.size() > 0) {
			// The adapter is only notified when something is left to show.
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 取得TiniRoom預設房間
	 */
	public void fetchDefaultCircle(int page) {
		// The page is stored before the request so every later step, including failure handling,
		// reads the same number.
		mPage = page;
		
		if (!isLoadMore()) {
			mLd.myShow();
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> custom_fields = new HashMap<String, String>();
		// Asks for enabled wall circles of the default kind, pageSize per page, newest first.
		custom_fields.put("disabled", "false");
		custom_fields.put("type", "_WALL_");
		custom_fields.put("value", "_DEFAULT_");
		params.put("custom_fields", custom_fields);
		params.put("limit", pageSize);
		params.put("sort", "-created_at" );
		params.put("page", mPage);
		
		// The request starts on a new thread, and every callback is posted back with runOnUiThread
		// because it touches dataList and views.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					mTA.ansocial.sendRequest("circles/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject json) {
							Log.e("fetchDefaultCircle.onFailure", json.toString());
							((Activity)ct).runOnUiThread(new Runnable(){
								public void run() {
									onFetchFailure();
								}
							});
						}

						@Override
						public void onSuccess(final JSONObject json) {
							((Activity)ct).runOnUiThread(new Runnable(){
								public void run() {
									try {
										// Cleared so fetchWall asks only for this page's walls.
										dataMap.clear();
										totalCount = json.getJSONObject("meta").getInt("total");
										
				                        JSONArray circles = json.getJSONObject("response").getJSONArray("circles");
				                        for (int i = 0; i < circles.length(); i++) {
				                        	JSONObject circleJSON = circles.getJSONObject(i);
				                            JSONArray users = circleJSON.getJSONArray("users");
				                        	boolean hasJoined = false;
				                        	for (int j = 0; j < users.length(); j++) {
				                        		// Circles the current user already belongs to are
				                        		// left out of the list.
				                        		if (users.getString(j).equals(SpfHelper.getUserId())) {
				                        			hasJoined = true;
				                        			break;
				                        		}
				                        	}
				                        	if (!hasJoined) {
				                        		Room room = new Room();
					                            room.setCircleData(circleJSON);
					                            // Keyed by wall id, so two circles with the same
					                            // wall id keep only the later one.
					                            dataMap.put(room.getWallId(), room);
				                        	}
				                        }
									} catch (JSONException e) {
										// A parse error is only logged; fetchWall still runs with
										// whatever circles were read before it.
										e.printStackTrace();
									}
									fetchWall();
								}
							});
						}

					});
				} catch (ArrownockException e) {
					Log.e("fetchDefaultCircle.ex", e.getMessage());
					((Activity)ct).runOnUiThread(new Runnable(){
						public void run() {
							onFetchFailure();
						}
					});
				}
			}
		});
		t.start();
	}
	
	/**
	 * 取得公開房間
	 */
	public void fetchPublicCircle(int page) {
		// Same flow as fetchDefaultCircle, but queries public circles.
		mPage = page;
		
		if (!isLoadMore()) {
			mLd.myShow();
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> custom_fields = new HashMap<String, String>();
		custom_fields.put("disabled", "false");
		custom_fields.put("type", "_WALL_");
		custom_fields.put("value", "_PUBLIC_");
		params.put("custom_fields", custom_fields);
		params.put("limit", pageSize);
		params.put("sort", "-created_at" );
		params.put("page", mPage);
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					mTA.ansocial.sendRequest("circles/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject json) {
							Log.e("fetchPublicCircle.onFailure", json.toString());
							((Activity)ct).runOnUiThread(new Runnable(){
								public void run() {
									onFetchFailure();
								}
							});
						}

						@Override
						public void onSuccess(final JSONObject json) {
							((Activity)ct).runOnUiThread(new Runnable(){
								public void run() {
									try {
										dataMap.clear();
										// Drives the load-more decision in showLoadMoreButton.
										totalCount = json.getJSONObject("meta").getInt("total");
										
										JSONArray circles = json.getJSONObject("response").getJSONArray("circles");
					                    for (int i = 0; i < circles.length(); i++) {
					                    	JSONObject circleJSON = circles.getJSONObject(i);
					                        JSONArray users = circleJSON.getJSONArray("users");
				                        	boolean hasJoined = false;
				                        	for (int j = 0; j < users.length(); j++) {
				                        		if (users.getString(j).equals(SpfHelper.getUserId())) {
				                        			hasJoined = true;
				                        			break;
				                        		}
				                        	}
				                        	if (!hasJoined) {
				                        		Room room = new Room();
					                            room.setCircleData(circleJSON);
					                            dataMap.put(room.getWallId(), room);
				                        	}
					                    }
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Like the default query, a JSON error here still continues to
									// fetchWall.
									fetchWall();
								}
							});
						}

					});
				} catch (ArrownockException e) {
					Log.e("fetchPublicCircle", e.getMessage());
					((Activity)ct).runOnUiThread(new Runnable(){
						public void run() {
							onFetchFailure();
						}
					});
				}
			}
		});
		t.start();
	}
    
	/**
	 * 取得私人房間
	 */
	public void fetchUserCircle(int page) {
		// Lists circles of the current user rather than filtering them out, and needs a login.
		mPage = page;
		
		if (!isLoadMore()) {
			mLd.myShow();
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> custom_fields = new HashMap<String, String>();
		custom_fields.put("disabled", "false");
		custom_fields.put("type", "_WALL_");
		// Called before the static SpfHelper accessors; its return value is not used.
		SpfHelper.getInstance(ct);
		if (SpfHelper.isLogin()) {		
			SpfHelper.getInstance(ct);
			params.put("user_ids", SpfHelper.getUserId());
			params.put("custom_fields", custom_fields);
			params.put("limit", pageSize);
			params.put("sort", "-created_at" );
			params.put("page", mPage);
			
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						mTA.ansocial.sendRequest("circles/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
	
							@Override
							public void onFailure(JSONObject json) {
								Log.e("fetchUserCircle.onFailure", json.toString());
								((Activity)ct).runOnUiThread(new Runnable(){
									public void run() {
										onFetchFailure();
									}
								});
							}
	
							@Override
							public void onSuccess(final JSONObject json) {
								((Activity)ct).runOnUiThread(new Runnable(){
									public void run() {
										try {
											dataMap.clear();
											totalCount = json.getJSONObject("meta").getInt("total");
											Log.e("private", "totalPage: " + totalCount);
					                        JSONArray circles = json.getJSONObject("response").getJSONArray("circles");
					                        for (int i = 0; i < circles.length(); i++) {
					                        	JSONObject circleJSON = circles.getJSONObject(i);
					                            // The result is not used, but a circle without a
					                            // users array throws here and fails the whole page.
					                            circleJSON.getJSONArray("users");
					                            
			                        			Room room = new Room();
					                            room.setCircleData(circleJSON);
					                            
					                            // 排除掉置頂房間
					                            boolean isPinned = false;
					                            MainActivity activity = ((MainActivity)ct);
					                            // Rooms already in MainActivity's pinned list are
					                            // skipped so they are not shown twice.
					                            for (int j = 0; j < activity.pinnedRoomList.size(); j++) {
					                            	Log.e(room.getCircleId(), activity.pinnedRoomList.get(j).getCircleId());
					                            	if (activity.pinnedRoomList.get(j).getCircleId().equals(room.getCircleId())) {
					                            		isPinned = true;
					                            		break;
					                            	}
					                            }
					                            // Getting-started rooms are also left out of this
					                            // list.
					                            if (!room.getRoomType().equals("_GETTING_STARTED_") && !isPinned) {
					                            	dataMap.put(room.getWallId(), room);
					                            }
					                        }
					                        
										} catch (JSONException e) {
											e.printStackTrace();
											// Unlike the other queries, a parse error here ends
											// the fetch as a failure and never calls fetchWall.
											onFetchFailure();
											return;
										}
										fetchWall();
									}
								});
							}
	
						});
					} catch (ArrownockException e) {
						Log.e("fetchUserCircle", e.getMessage());
						((Activity)ct).runOnUiThread(new Runnable(){
							public void run() {
								onFetchFailure();
							}
						});
					}
				}
			});
			t.start();
		} else {
			Log.e("getWallById", "沒有登入");
			// Without a login no request is made, and the failure path runs at once on the calling
			// thread.
			onFetchFailure();
		}
	}
	
	
	public Map<String, Room> dataMap;
	
	private void fetchWall() {
		Log.e("dataMap.size()", dataMap.size() + "");
		// An empty map skips the wall request but still removes the placeholder rows and runs
		// onFetchSuccess, so a page with nothing new still updates the list.
		if (dataMap.size() != 0) {
            String wallIds = "";
            Iterator<String> iterator = dataMap.keySet().iterator();
            while (iterator.hasNext()) {
                String wallId = iterator.next();
                // Produces a comma list in the map's iteration order, for example keys a and b
                // give "a,b" after the trailing comma is cut.
                wallIds += wallId + ",";
            }
            
            if (wallIds.length() > 0)
            	wallIds = wallIds.substring(0, wallIds.length() - 1);
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("wall_ids", wallIds);
			
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						mTA.ansocial.sendRequest("walls/get.json", AnSocialMethod.GET, params, new IAnSocialCallback(){
	
							@Override
							public void onFailure(JSONObject json) {
								Log.e("fetchDefaultWall.onFailure", json.toString());
								((Activity)ct).runOnUiThread(new Runnable(){
									public void run() {
										onFetchFailure();
									}
								});
							}
	
							@Override
							public void onSuccess(final JSONObject json) {
								((Activity)ct).runOnUiThread(new Runnable(){
								
									@Override
									public void run() {
										
										try {
											JSONArray walls = json.getJSONObject("response").getJSONArray("walls");
											// Placeholders are removed only after the walls array
											// is read, so if that read fails, onFetchFailure still
											// finds the loading row it expects.
											removeLoadMoreAndGettingStarted();
											// Only walls whose id was queried are added, in the
											// order the response lists them; onFetchSuccess
											// re-sorts.
											for (int i = 0; i < walls.length(); i++) {
												JSONObject wall = walls.getJSONObject(i);
												String id = wall.getString("id");
												try {
													if (dataMap.containsKey(id)) {
														Room room = dataMap.get(id);
														room.setWallData(wall);
														dataList.add(room);
													}
												} catch (JSONException e) {
													// A wall whose data fails to parse is skipped alone;
													// the rest of the page is still added.
													e.printStackTrace();
													Log.e(i + "", wall.getString("name") + "資料不完整");
												}
											}
											onFetchSuccess();
										} catch (JSONException e1) {
											e1.printStackTrace();
											onFetchFailure();
										}
									}
								});
							}
	
						});
					} catch (ArrownockException e2) {
						Log.e("ArrownockException.getWallById", e2.getMessage());
						((Activity)ct).runOnUiThread(new Runnable(){
							public void run() {
								onFetchFailure();
								mLd.myHide();
							}
						});
					}
				}
			});
			t.start();
        } else {
        	removeLoadMoreAndGettingStarted();
        	onFetchSuccess();
        }
	}
	

	
    /**
     * Orders rooms newest first by getCreatedAt; equal times return 0, and Collections.sort is
     * stable, so such rooms keep their order.
     */
    public class CustomComparator implements Comparator<Room> {
    	
	    @Override
	    public int compare(Room o1, Room o2) {
	    	if (o1.getCreatedAt() > o2.getCreatedAt()) {
	            return -1;
	        } else if (o1.getCreatedAt() < o2.getCreatedAt()) {
	            return 1;
	        } else {
	        	return 0;
	        } 
	    }
	    
	}
	

	/**
	 * 進入房間
	 */
	private void enterRoom(final int pos, boolean joinRoom) {
		// Clears the unread mark on the row and in the application's markedRoom set before
		// anything else.
		final MainActivity mAct = (MainActivity) ct;
		final Room room = dataList.get(pos);
		if (room.isMarked()) {
			dataList.get(pos).setMarked(false);
            listAdapter.notifyDataSetChanged();
            mTA.markedRoom.remove(room.getCircleId());
		}
		
		if (!joinRoom) {
			// A room the user was bucketed from is left first, and the notice and MainActivity
			// refresh come only after that leave succeeds.
			if (room.isBucketed()) {
				leaveRoom(pos, new Runnable() {
					@Override
					public void run() {
						String description = ct.getString(R.string.bucketed_description) + " " + room.getName() + " " + ct.getString(R.string.bucketed_description_remove);
					    MyDialog alert = new MyDialog(ct, null, ct.getString(R.string.bucketed_enter), description, "好", null);
					    alert.show();
						mAct.refreshData();
					}
				});
			} else {
				// The room is handed over in the static RoomHelper.sRoom field, set before the
				// activity starts; the Intent carries no extras.
				RoomHelper.sRoom = room;
				Intent i = new Intent();
	            i.setClass(ct, RoomActivity.class);
	            ct.startActivity(i);
			}
		} else {
			mAct.mLd.myShow();
			RoomHelper.joinRoom(ct, room, new RoomHelper.GetRoomListener() {
				
				@Override
				public void onFailed(JSONObject json) {
					Log.e("joinRoom", json.toString());
					mAct.mLd.myHide();
					String title = ct.getString(R.string.join_error);
					String description = ct.getString(R.string.join_error_description);
					try {					
						// The bucketed message from the server swaps in the bucketed title and
						// description; any other failure keeps the generic join error.
						if (json.getJSONObject("meta").getString("message").equals("you have been bucketed")) {
			            	title = ct.getString(R.string.bucketed_enter);
							description = ct.getString(R.string.bucketed_description) + " " + room.getName() + " " + ct.getString(R.string.bucketed_description_remove);
			            }
		            } catch (JSONException e1) {
		                e1.printStackTrace();
		            }
            	    dialogAlert = new MyDialog(ct, null, title, description, ct.getString(R.string.ok), null);
	                if (!dialogAlert.isShowing()) { dialogAlert.show(); }
				}

				@Override
				public void onSuccess(Room r) {
					mAct.mLd.myHide();
					// Stores the clicked room, not the Room passed to this callback.
					RoomHelper.sRoom = room;
					Intent i = new Intent();
		            i.setClass(ct, RoomActivity.class);
		            ct.startActivity(i);
					// Records in MainActivity.needRefresh which refresh type applies: default
					// rooms give PRIVATE_DEFAULT, public rooms PRIVATE_PUBLIC, anything else ALL.
					if (room.getRoomType().equals("_DEFAULT_")) {
						mAct.needRefresh = Constant.RefreshType.PRIVATE_DEFAULT;
					} else if (room.getRoomType().equals("_PUBLIC_")) {
						mAct.needRefresh = Constant.RefreshType.PRIVATE_PUBLIC;
					} else {
						mAct.needRefresh = Constant.RefreshType.ALL;
					}
				}
				
			});
		}
	}
	
	/**
	 *  離開房間
	 */
	public void leaveRoom(final int index, final Runnable r) {
		// Unlike the fetch methods, the request is sent on the calling thread and its callbacks
		// are not posted through runOnUiThread; index is read from dataList at call time.
		final MainActivity mAct = (MainActivity) ct;
        mAct.mLd.myShow();
        final Room room = dataList.get(index);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("circle_id", room.getCircleId());
		SpfHelper.getInstance(ct);
		// Removes the current user from the circle's member list.
		params.put("del_user_ids", SpfHelper.getUserId());
		Log.e("params", params.toString());
		try {
			mTA.ansocial.sendRequest("circles/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				
				@Override
				public void onSuccess(JSONObject json) {
					Log.e("leaveRoom", json.toString());
					mAct.mLd.myHide();
					MainActivity activity = ((MainActivity)ct);
					// Only the first pinned entry with the same circle id is removed.
					for (int i = 0; i < activity.pinnedRoomList.size(); i++) {
						if (activity.pinnedRoomList.get(i).getCircleId().equals(room.getCircleId())) {
							activity.pinnedRoomList.remove(i);
							break;
						}
					}
					if (room.getRoomType().equals("_DEFAULT_")) {
						mAct.needRefresh = Constant.RefreshType.PRIVATE_DEFAULT;
					} else if (room.getRoomType().equals("_PUBLIC_")) {
						mAct.needRefresh = Constant.RefreshType.PRIVATE_PUBLIC;
					} else if(room.getRoomType().equals("_PRIVATE_")) {
						mAct.needRefresh = Constant.RefreshType.PRIVATE;
					} else {
						mAct.needRefresh = Constant.RefreshType.ALL;
					}	
					// The follow-up runs only after a successful leave; on failure only the error
					// dialog is shown.
					r.run();
				}
				
				@Override
				public void onFailure(JSONObject json) {
					Log.e("leaveRoom", json.toString());
					mAct.mLd.myHide();
	            	dialogAlert = new MyDialog(ct, null, ct.getString(R.string.leave_error), ct.getString(R.string.leave_error_description), ct.getString(R.string.ok), null);
	               dialogAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
	               });
	               if (!dialogAlert.isShowing()) { dialogAlert.show(); }
				}
			});
		} catch (ArrownockException e2) {
			e2.printStackTrace();
			mAct.mLd.myHide();
			dialogAlert = new MyDialog(ct, null, ct.getString(R.string.leave_error), ct.getString(R.string.leave_error_description), ct.getString(R.string.ok), null);
			if (!dialogAlert.isShowing()) { dialogAlert.show(); }
		}
	}
}
