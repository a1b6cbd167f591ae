/*
 * Shows a full-screen transparent dialog holding a single rotating spinner image to cover work in
 * progress. All four constructors set up the window the same way. They differ only in image size,
 * color variant, and whether the spinner is centered or pinned to the top with a vertical offset.
 * myShow starts an endless rotation and shows the dialog; myHide stops the rotation and cancels.
 * Back presses are also handed to the host Activity.
 */
package co.vallemex.tiniroom.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;

public class LoadingDialog extends Dialog {
    /**
     * The spinner image; myShow starts its rotation and myHide clears it.
     */
    private ImageView imgLoading;

    /**
     * Medium spinner centered on the screen.
     */
    public LoadingDialog(Context context) {
        super(context);

        StResol mSr = StResol.getInstance(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout main = new RelativeLayout(context);

        imgLoading = new ImageView(context);
        imgLoading.setImageResource(R.drawable.loading_m);
        main.addView(imgLoading, mSr.mUI.mLayout.relParam(100, 100, new int[]{RelativeLayout.CENTER_IN_PARENT}));

        setContentView(main);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);	// Full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // No system dimming behind the dialog
        setCanceledOnTouchOutside(false);
        getWindow().getAttributes().windowAnimations = 0;	// Cancel pop-up and close animation

        forwardBackPressToActivity(context);
    }

    /**
     * Spinner pinned to the top center and pushed down by Yoffset as a top margin; small picks the
     * 52-size image, otherwise the 100-size one is used.
     */
    public LoadingDialog(Context context, int Yoffset, boolean small) {
        super(context);

        StResol mSr = StResol.getInstance(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout main = new RelativeLayout(context);

        imgLoading = new ImageView(context);

        RelativeLayout.LayoutParams rlp;
        if (small) {
            rlp = mSr.mUI.mLayout.relParam(52, 52, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP});
            imgLoading.setImageResource(R.drawable.loading_s);
        }
        else {
            rlp = mSr.mUI.mLayout.relParam(100, 100, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP});
            imgLoading.setImageResource(R.drawable.loading_m);
        }
        // Set after relParam, so it replaces any top margin relParam gave.
        rlp.topMargin = Yoffset;
        main.addView(imgLoading, rlp);

        setContentView(main);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);	// Full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // No system dimming behind the dialog
        setCanceledOnTouchOutside(false);
        getWindow().getAttributes().windowAnimations = 0;	// Cancel pop-up and close animation

        forwardBackPressToActivity(context);
    }

    /**
     * Same layout as the three-argument form with small set to false.
     */
    public LoadingDialog(Context context, int Yoffset) {
        super(context);

        StResol mSr = StResol.getInstance(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout main = new RelativeLayout(context);

        imgLoading = new ImageView(context);
        imgLoading.setImageResource(R.drawable.loading_m);

        RelativeLayout.LayoutParams rlp = mSr.mUI.mLayout.relParam(100, 100, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP});
        rlp.topMargin = Yoffset;
        main.addView(imgLoading, rlp);

        setContentView(main);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);	// Full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // No system dimming behind the dialog
        setCanceledOnTouchOutside(false);
        getWindow().getAttributes().windowAnimations = 0;	// Cancel pop-up and close animation

        forwardBackPressToActivity(context);
    }

    /**
     * Centered medium spinner; grey picks the grey image variant.
     */
    public LoadingDialog(Context context, boolean grey) {
        super(context);

        StResol mSr = StResol.getInstance(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout main = new RelativeLayout(context);

        imgLoading = new ImageView(context);

        if (grey) {
            imgLoading.setImageResource(R.drawable.loading_m_grey);
        }
        else {
            imgLoading.setImageResource(R.drawable.loading_m);
        }
        main.addView(imgLoading, mSr.mUI.mLayout.relParam(100, 100, new int[]{RelativeLayout.CENTER_IN_PARENT}));

        setContentView(main);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);	// Full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // No system dimming behind the dialog
        setCanceledOnTouchOutside(false);
        getWindow().getAttributes().windowAnimations = 0;	// Cancel pop-up and close animation

        forwardBackPressToActivity(context);
    }

    /**
     * Back is not blocked. The first back press (its key-down, repeat count 0) is forwarded to the
     * host Activity's onBackPressed, and only when the context is an Activity.
     * Returning false leaves the dialog's own back handling in place as well.
     */
    private void forwardBackPressToActivity(final Context context) {
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (context instanceof Activity) {
                        ((Activity)(context)).onBackPressed();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Guarded by isShowing, so a second call while the dialog is shown neither restarts the spin
     * nor shows it again.
     */
    public void myShow() {
        if (!isShowing()) {
            // One full turn per 1000 ms at constant speed around the image center, repeating until
            // cleared.
            RotateAnimation rA = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
            rA.setDuration(1000);
            rA.setInterpolator(new LinearInterpolator());
            rA.setRepeatCount(RotateAnimation.INFINITE);
            imgLoading.startAnimation(rA);
            show();
        }
    }

    /**
     * cancel also runs any cancel listener set on the dialog before dismissing it.
     */
    public void myHide() {
        imgLoading.clearAnimation();
        cancel();
    }
}
