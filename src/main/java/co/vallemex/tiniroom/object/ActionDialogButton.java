/*
 * Pairs a button label with the click listener it should run.
 */
package co.vallemex.tiniroom.object;

import android.view.View;

public class ActionDialogButton {
	public String text = "";
	public View.OnClickListener lsr;

	public ActionDialogButton(String text, View.OnClickListener lsr) {
		this.text = text;
		this.lsr = lsr;
	}
}
