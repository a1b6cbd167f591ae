/*
 * Builds one inbox row: a red dot shown only for unread items, the message rendered from HTML, and
 * below it how long ago the item was created. setData fills the row from one Notification;
 * convertDateFormat turns its UTC timestamp into a count plus a unit label. Views are created once
 * in the constructor and only their content changes afterwards.
 */
package co.vallemex.tiniroom.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.object.Notification;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ViewInboxNotification extends RelativeLayout {

    private RelativeLayout main;
    private TextView textMsg;
    private TextView textTime;
    private View dot;
    private TiniroomApplication mTA;

    public ViewInboxNotification(Context ct) {
        super(ct);
        mTA = (TiniroomApplication) ct.getApplicationContext();
        main = new RelativeLayout(ct);
        main.setPadding(0, 30, 0, 30);

        // Sits at the row's left edge, while both texts start further in, so they line up whether
        // or not the dot shows.
        dot = new View(ct);
        dot.setId(mTA.mSr.id++);
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(0xffDD453A);
        dot.setBackgroundDrawable(oval);

        main.addView(dot, mTA.mSr.mUI.mLayout.relParam(16, 16, new int[]{RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_LEFT}, new int[]{28, 0, 0, 0}));

        textMsg = mTA.mSr.mUI.mTv.textInit(ct, 26, 0xff575757, StAsset.getInstance(ct).mFontDSF, mTA.mSr.id++, "");
        main.addView(textMsg, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT}, new int[]{64, 0, 0, 0}));


        textTime = mTA.mSr.mUI.mTv.textInit(ct, 22, 0xffA3A3A3, StAsset.getInstance(ct).mFontDSF, mTA.mSr.id++, "");
        main.addView(textTime, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, textMsg.getId(), RelativeLayout.ALIGN_PARENT_LEFT}, new int[]{64, 8, 0, 0}));

        addView(main, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_VERTICAL}, new int[]{0, 0, 0, 0}));
    }

    public void setData(Notification noti) {
        // Html.fromHtml turns markup in the message into styled text instead of showing the tags.
        textMsg.setText(Html.fromHtml(noti.getMessage()));
        textTime.setText(convertDateFormat(noti.getCreatedAt()));
        if (noti.isReaded()) {
            dot.setVisibility(GONE);
        } else {
            dot.setVisibility(VISIBLE);
        }
    }

    /**
     * Parses a UTC timestamp with milliseconds and a literal Z, then takes the absolute gap to the
     * current time. It picks the first bucket that fits and divides by that bucket's size,
     * truncating. Example: a 90 s gap is 90000 ms, which falls in the minute bucket, and
     * 90000/60000 gives 1 with the minute label.
     */
    public String convertDateFormat(String string) {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = "";
        try {
            // An unparsable string is only printed, and the method returns time unchanged from its
            // initial value.
            Date date = inputFormat.parse(string);
            Calendar c = Calendar.getInstance();
            Long now = c.getTimeInMillis();
            c.setTime(date);
            Long createdAt = c.getTimeInMillis();
            // Abs makes a timestamp in the future read the same as one equally far in the past.
            Long delta = Math.abs(now - createdAt);

            if (delta < 1 * 60 * 1000) {
                time = delta / 1000 + " 秒";
            } else if (delta >= 1 * 60 * 1000 && delta < 60 * 60 * 1000) {
                time = delta / (1000 * 60) + " 分鐘";
            } else if (delta >= 60 * 60 * 1000 && delta < 24 * 60 * 60 * 1000) {
                time = delta / (1000 * 3600) + " 小時";
            } else if (delta >= 24 * 60 * 60 * 1000 && delta < 7 * 24 * 60 * 60 * 1000) {
                time = delta / (1000 * 3600 * 24) + " 天";
            } else if (delta >= 7 * 24 * 60 * 60 * 1000 && delta < 2629743000L) {
                time = delta / (1000 * 3600 * 24 * 7) + " 週";
            } else if (delta >= 2629743000L && delta < 31556926000L) {
                time = delta / 2629743000L + " 個月";
            } else if (delta >= 31556926000L) {
                time = delta / 31556926000L + " 年";
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }
}
