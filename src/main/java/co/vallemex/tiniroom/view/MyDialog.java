/*
 * Full-screen alert dialog wrapping a ViewDialog built from a color, a title, a message and two
 * button labels. Its show listener starts the view's entrance animation. Both buttons default to
 * Mydismiss, which lets the view animate out and then dismiss the dialog. Every key is consumed,
 * so back does nothing.
 */
package co.vallemex.tiniroom.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MyDialog extends Dialog {

    private ViewDialog mDialogView;

    public MyDialog(Context context, Integer color, String title, String alert, String Ltext, String Rtext) {
        super(context);

        mDialogView = new ViewDialog(context, color, title, alert, Ltext, Rtext);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mDialogView);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);	// Full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // No system dimming behind the dialog
        setCanceledOnTouchOutside(false);
        getWindow().getAttributes().windowAnimations = 0;	// Cancel pop-up and close animation

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mDialogView.show();
            }
        });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        // A caller that replaces these listeners also takes over closing: its listener must call
        // Mydismiss for the dialog to go away.
        setOnComfirmBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Mydismiss();
            }
        });

        setOnGoBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Mydismiss();
            }
        });
    }

    public void Mydismiss() {

        mDialogView.hide(this);
    }

    public void setOnComfirmBtnClickListener(View.OnClickListener listener) {

        mDialogView.textConfirm.setOnClickListener(listener);
    }

    /**
     * textGo may be null; the listener is then dropped.
     */
    public void setOnGoBtnClickListener(View.OnClickListener listener) {

        if (mDialogView.textGo != null) {
            mDialogView.textGo.setOnClickListener(listener);
        }
    }

}
