/*
 * Inline spinner view, the in-layout counterpart of LoadingDialog: a RelativeLayout holding one
 * image pinned to its top center. myShow starts an endless rotation and makes the view visible.
 * myHide stops the rotation and takes the view out of layout with GONE.
 */
package co.vallemex.tiniroom.view;

import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;

public class LoadingView extends RelativeLayout {

    private ImageView imgLoading;

    /**
     * small picks the 52-size image, otherwise the 100-size one is used. The view is visible but
     * still until myShow runs.
     */
    public LoadingView(Context context, boolean small) {
        super(context);
        StResol mSr = StResol.getInstance(context);

        imgLoading = new ImageView(context);

        LayoutParams rlp;

        if (small) {
            rlp = mSr.mUI.mLayout.relParam(52, 52, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP});
            imgLoading.setImageResource(R.drawable.loading_s);
        }
        else {
            rlp = mSr.mUI.mLayout.relParam(100, 100, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP});
            imgLoading.setImageResource(R.drawable.loading_m);
        }

        addView(imgLoading, rlp);
    }

    /**
     * Same sizes as above, with grey choosing the grey variant of either image.
     */
    public LoadingView(Context context, boolean small, boolean grey) {
        super(context);

        StResol mSr = StResol.getInstance(context);

        imgLoading = new ImageView(context);

        LayoutParams rlp;

        if (small) {
            rlp = mSr.mUI.mLayout.relParam(52, 52, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP});
            if (grey) {
                imgLoading.setImageResource(R.drawable.loading_s_grey);
            }
            else {
                imgLoading.setImageResource(R.drawable.loading_s);
            }
        }
        else {
            rlp = mSr.mUI.mLayout.relParam(100, 100, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP});
            if (grey) {
                imgLoading.setImageResource(R.drawable.loading_m_grey);
            }
            else {
                imgLoading.setImageResource(R.drawable.loading_m);
            }
        }
        addView(imgLoading, rlp);
    }

    /**
     * Not guarded, so each call starts a fresh rotation from 0 degrees: one turn per 1000 ms,
     * repeating until myHide.
     */
    public void myShow() {

        RotateAnimation rA = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        rA.setDuration(1000);
        rA.setInterpolator(new LinearInterpolator());
        rA.setRepeatCount(RotateAnimation.INFINITE);
        imgLoading.startAnimation(rA);
        setVisibility(VISIBLE);
    }

    public void myHide() {
        imgLoading.clearAnimation();
        setVisibility(GONE);
    }
}
