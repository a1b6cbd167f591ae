/*
 * Shows a full-screen action sheet tinted with a room's color. It holds a rounded white panel of
 * caller-supplied buttons, an optional line of delete counts, and a cancel button under the panel.
 * ActionDialog is the window, and its inner ViewActionDialog builds the views, sizes the panel and
 * runs the open and close animations. The panel starts invisible and appears only when
 * ViewActionDialog.show runs, either straight from the show listener or after getUserRecord has
 * filled in or removed the counts. Back and the cancel button both close through Mydismiss, which
 * animates the panel away and only then dismisses the window.
 */
package co.vallemex.tiniroom.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.object.ActionDialogButton;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.AlphaChanger;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionDialog extends Dialog {

    /**
     * Used for the application object, the loading dialog and the delete_description string lookup
     * in setDeleteRecord.
     */
    private Context ct;
    private ViewActionDialog mDialogView;
    /**
     * Supplies the circle id that picks this room's entry out of the user's delete record.
     */
    private Room room;
    /**
     * May be null; the view then uses a grey theme and a fixed dim color.
     */
    private Integer color;

    /**
     * userId is only used when showDeleteRecord is true. btnList may be null, which leaves the
     * panel with no action buttons.
     */
    public ActionDialog(Context context, final String userId, Room room, final ArrayList<ActionDialogButton> btnList, final boolean showDeleteRecord) {
        super(context);
        ct=context;
        color = room.getColor();
        this.room = room;
        mDialogView = new ViewActionDialog(context, color, btnList, showDeleteRecord);
        // INVISIBLE rather than GONE, so the views are still laid out and resizeBackground can
        // read their heights before the panel is revealed.
        mDialogView.setVisibility(View.INVISIBLE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mDialogView);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);	// Full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // No system dimming behind the dialog
        setCanceledOnTouchOutside(false);
        getWindow().getAttributes().windowAnimations = 0;	// Cancel pop-up and close animation

        // With showDeleteRecord, the panel is shown once the request ends, on success and on
        // failure alike. Otherwise it is shown at once.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (showDeleteRecord) {
                    getUserRecord(userId);
                }
                else {
                    mDialogView.show();
                }
            }
        });
        // Every key event is consumed; back starts the animated close instead of the platform's
        // cancel.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Mydismiss();
                }
                return true;
            }
        });
    }

    /**
     * Only starts the close animation; ViewActionDialog.hide dismisses the dialog when its last
     * scale step ends.
     */
    public void Mydismiss() {

        mDialogView.hide(this);
    }

    /**
     * Fetches one user and reads customFields.deleteRecord[circleId].Post and .Comment as strings
     * parsed to int. A loading dialog covers the request and is hidden in both callbacks, or at once
     * when the request cannot be sent.
     */
    public void getUserRecord(String userId) {
        Log.e("getOwnerId()", userId);
        TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();

        // Covers this dialog for the length of the request; every exit path below hides it.
        final LoadingDialog mLd=new LoadingDialog(ct);
        mLd.myShow();

        Map<String, Object> params = new HashMap<String, Object>();
        // A single id is sent, so only the first entry of response.users is read.
        params.put("user_ids", userId);

        try {

            mTA.ansocial.sendRequest("users/get.json", AnSocialMethod.GET, params,
                    new IAnSocialCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.e("getUserRecord", response.toString());
                            mLd.myHide();

                            int reportedPost = 0;
                            int reportedComment = 0;
                            JSONObject deleteRecord = new JSONObject();
                            JSONObject deleteRecordThisRoom = new JSONObject();

                            Log.e("room.getCircleId()", room.getName());

                            try {
                                // Reads response.users[0].customFields. A missing key or an empty
                                // users array throws into the catch below and leaves any count not
                                // yet parsed at 0.
                                JSONObject userObject = response.getJSONObject("response").getJSONArray("users").getJSONObject(0);
                                JSONObject customFields = userObject.getJSONObject("customFields");

                                if (customFields.has("deleteRecord")) {
                                    // A record with no entry for this room's circle id leaves both
                                    // counts at 0. Example: deleteRecord
                                    // {"c1":{"Post":"3","Comment":"5"}} with circle id c1 yields 3
                                    // and 5.
                                    if (customFields.getJSONObject("deleteRecord").has(room.getCircleId())) {
                                        deleteRecord = customFields.getJSONObject("deleteRecord");
                                        deleteRecordThisRoom = deleteRecord.getJSONObject(room.getCircleId());
                                        reportedPost = Integer.parseInt(deleteRecordThisRoom.getString("Post"));
                                        reportedComment = Integer.parseInt(deleteRecordThisRoom.getString("Comment"));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.e("deleteRecord", deleteRecord.toString());

                            // On success the counts line stays visible, showing 0 and 0 when
                            // nothing was found.
                            mDialogView.setDeleteRecord(reportedPost, reportedComment);
                            mDialogView.show();

                        }

                        @Override
                        public void onFailure(JSONObject response) {

                            Log.e("getUserRecord", response.toString());
                            mLd.myHide();

                            // On failure the counts line is removed, so the panel shrinks to fit
                            // the buttons alone.
                            mDialogView.hideDeleteRecord();
                            mDialogView.show();
                        }
                    });
        } catch (ArrownockException e) {
            // The request could not be sent, so this takes the same fallback as onFailure.
            e.printStackTrace();
            mLd.myHide();
            mDialogView.hideDeleteRecord();
            mDialogView.show();
        }
    };



    /**
     * The root is transparent and full-size. It holds dim, a tinted full-screen layer, and main,
     * which centers the white background panel and the cancel button below it. As an inner class
     * it can call Mydismiss and reach mDialogView.
     */
    public class ViewActionDialog extends RelativeLayout {

        private StResol mSr;

        private RelativeLayout dim;
        private RelativeLayout main;
        private RelativeLayout background;

        private TextView text;
        private LinearLayout ll;

        public ViewActionDialog(Context ct, Integer color, ArrayList<ActionDialogButton> btnList, final boolean showDeleteRecord) {
            super(ct);
            mSr = StResol.getInstance(ct);
            // Stroke and text color for the action buttons; a null color falls back to 0xFF575757.
            Integer colorTheme = color == null ? 0xFF575757 : color;

            setBackgroundColor(Color.TRANSPARENT);
            WindowManager.LayoutParams paramsF = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
            setLayoutParams(paramsF);

            dim = new RelativeLayout(ct);
            if (color == null) {
                dim.setBackgroundColor(0xB3303949);
            }
            else {
                // Room color with alpha 179 (0xB3), the same alpha as the default. Example:
                // 0xFF2196F3 gives 0xB32196F3.
                dim.setBackgroundColor(Color.argb(179, Color.red(color), Color.green(color), Color.blue(color)));
            }
            addView(dim, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[]{RelativeLayout.CENTER_IN_PARENT}));

            main = new RelativeLayout(ct);
            main.setBackgroundColor(0xFFFF0000);

            GradientDrawable gdb = new GradientDrawable();
            gdb.setColor(0xFFFFFFFF);
            // Panel corner radius, applied to all four corners.
            float cornerb = mSr.mResolK.szPDtoPC(20);
            gdb.setCornerRadii(new float[]{cornerb, cornerb, cornerb, cornerb, cornerb, cornerb, cornerb, cornerb});

            main.setBackgroundColor(0x00000000);



            background = new RelativeLayout(ct);
            // Each view takes the next value of the StResol id counter so that RelativeLayout
            // rules can refer to it.
            background.setId(mSr.id++);
            background.setBackgroundDrawable(gdb);

            // Placeholder text in which every "/" becomes "0", until setDeleteRecord puts in the
            // real counts.
            text = mSr.mUI.mTv.textInit(ct, 26, 0xFF919191, StAsset.getInstance(ct).mFontDSF, mSr.id++, ct.getString(R.string.delete_description).replace("/", "0"));
            text.setMaxWidth(mSr.mResolK.szPDtoPC(490));
            text.setGravity(Gravity.CENTER|Gravity.BOTTOM);
            text.setPadding(0, 40, 0, 0);

            // The counts line is only attached to the panel when counts are wanted.
            if (showDeleteRecord) {
                background.addView(text, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP}, new int[4]));
            }

            ll = new LinearLayout(ct);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(0, 0, 0, 40);
            // Buttons stack vertically below the counts line, with a 20 top margin and 40 bottom
            // padding.
            background.addView(ll, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, text.getId()}, new int[]{0, 20, 0, 0}));

            GradientDrawable gdBtn = new GradientDrawable();
            gdBtn.setColor(0x00000000);
            // One drawable is shared by every action button: a 2-pixel outline in the theme color
            // with corners from szPDtoPC(43).
            gdBtn.setStroke(2, colorTheme);
            float corner = mSr.mResolK.szPDtoPC(43);
            gdBtn.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});

            if (btnList != null) {
                for (ActionDialogButton btn : btnList) {
                    TextView textBtn = mSr.mUI.mTv.textInit(ct, 28, colorTheme, StAsset.getInstance(ct).mFontDSF, mSr.id++, btn.text);
                    textBtn.setGravity(Gravity.CENTER);
                    textBtn.setOnTouchListener(new AlphaChanger(0.5f));
                    textBtn.setBackgroundDrawable(gdBtn);
                    // Each button is 490 by 86 with 20 above it, and it gets the click listener
                    // carried by its ActionDialogButton.
                    ll.addView(textBtn, mSr.mUI.mLayout.linParam(490, 86, null, new int[]{0, 20, 0, 0}));
                    textBtn.setOnClickListener(btn.lsr);
                }
            }



            // White outline for the cancel button, with the same corner radius as the action
            // buttons.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0x00000000);
            gd.setStroke(2, 0xFFFFFFFF);
            gd.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});

            TextView textCancel = mSr.mUI.mTv.textInit(ct, 32, 0xFFFFFFFF, StAsset.getInstance(ct).mFontDSF, mSr.id++, "取消");
            textCancel.setGravity(Gravity.CENTER);
            textCancel.setOnTouchListener(new AlphaChanger(0.5f));
            textCancel.setBackgroundDrawable(gd);
            // RelativeLayout resolves BELOW by id, so the cancel button can be added before
            // background; it sits 38 below the panel.
            main.addView(textCancel, mSr.mUI.mLayout.relParam(234, 86, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, background.getId()}, new int[]{0, 38, 0, 0}));
            textCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Mydismiss();
                }
            });

            // The panel is 586 wide and pinned to main's top; resizeBackground later forces its
            // height.
            main.addView(background, mSr.mUI.mLayout.relParam(586, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP}));

            addView(main, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT}));

        }

        /**
         * delete_description must split on "/" into at least three pieces. The third piece must
         * not be empty, because split drops trailing empty pieces, and text after a third "/" is
         * dropped. Example: "A/B/C" with post 3 and comment 5 gives "A3B5C".
         */
        public void setDeleteRecord(int post, int comment) {

            String[] description = ActionDialog.this.ct.getString(R.string.delete_description).split("/");
            text.setText(description[0]+post+description[1]+comment+description[2]);
        }

        public void hideDeleteRecord() {

            // GONE removes the text from layout and from the height sum in resizeBackground.
            text.setVisibility(View.GONE);
            resizeBackground();
        }

        /**
         * Sets the panel height explicitly from the children's current laid-out heights, so a
         * child not yet laid out adds 0. Example: if szPDtoPC(36) is 54, the text is 120 and ll is
         * 400, the panel becomes 574.
         */
        private void resizeBackground() {

            Log.e("text.getHeight()", text.getHeight()+"");
            Log.e("ll.getHeight()", ll.getHeight()+"");
            int backgroundHeight = mSr.mResolK.szPDtoPC(36);
            backgroundHeight += (text.getVisibility() == View.VISIBLE ? text.getHeight() : 0);
            backgroundHeight += ll.getHeight();

            LayoutParams lp = (LayoutParams) background.getLayoutParams();
            lp.height = backgroundHeight;
            background.setLayoutParams(lp);
        }

        /**
         * Resizes first, while the view is still invisible, then reveals and animates, so the
         * panel never appears at a stale height.
         */
        public void show() {

            resizeBackground();

            mDialogView.setVisibility(View.VISIBLE);

            // The dim fades in over 300 ms, while main overshoots to 106% in 150 ms and settles
            // back to 100% in 250 ms, both around its center.
            AlphaAnimation aA = new AlphaAnimation(0, 1);
            aA.setDuration(300);
            dim.startAnimation(aA);
            final ScaleAnimation sA1 = new ScaleAnimation(0f, 1.06f, 0f, 1.06f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            sA1.setDuration(150);
            sA1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ScaleAnimation sA = new ScaleAnimation(1.06f, 1f, 1.06f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    sA.setDuration(250);
                    main.startAnimation(sA);
                }
            });
            main.startAnimation(sA1);
        }

        /**
         * Reverses show. main swells to 106% over 250 ms, then shrinks to 0 in 150 ms, and d is
         * dismissed when that ends. The dim fade starts 100 ms late and runs for 300 ms, so it
         * also ends at 400 ms.
         */
        public void hide(final Dialog d) {
            AlphaAnimation aA = new AlphaAnimation(1, 0);
            aA.setStartOffset(100);
            aA.setDuration(300);
            // fillAfter keeps dim transparent after the fade, so it does not snap back to opaque
            // before the dismiss.
            aA.setFillAfter(true);
            dim.startAnimation(aA);
            final ScaleAnimation sA1 = new ScaleAnimation(1f, 1.06f, 1f, 1.06f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            sA1.setDuration(250);
            sA1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ScaleAnimation sA = new ScaleAnimation(1.06f, 0f, 1.06f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    sA.setDuration(150);
                    main.startAnimation(sA);
                    sA.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            d.dismiss();
                        }
                    });
                }
            });
            main.startAnimation(sA1);
        }
    }

}
