/*
 * Full-screen share dialog showing a ViewShareDialog built from a color, a QR code string and a
 * room title. The view animates in from the show listener. Back, or a tap on the view's dim layer,
 * calls Mydismiss, which leaves the closing animation and the final dismiss to the view. Every
 * other key is consumed and ignored.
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

public class ShareDialog extends Dialog {

    private ViewShareDialog mDialogView;

    public ShareDialog(Context context, Integer color, String QRcode, String roomTitle) {
        super(context);

        mDialogView = new ViewShareDialog(context, color, QRcode, roomTitle);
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
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Mydismiss();
                }
                return true;
            }
        });

        mDialogView.dim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Mydismiss();
            }
        });
    }

    public void Mydismiss() {
        mDialogView.hide(this);
    }
}
