/*
 * Builds a title-less dialog holding a spinner and a text line whose text can be changed while it
 * shows.
 */
package com.jalmerio.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinning progress bar and a message beside it.
 */
public class CustomProgressDialog extends Dialog {
	private TextView message;

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		// Only this factory creates the message view, so setMessage on a dialog made with the bare
		// constructor would dereference null.
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(30, 30, 30, 30);
		layout.addView(new ProgressBar(context));
		dialog.message = new TextView(context);
		layout.addView(dialog.message);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		return dialog;
	}

	public CustomProgressDialog setMessage(String strMessage) {
		message.setText(strMessage);
		return this;
	}
}
