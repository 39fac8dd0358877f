package com.jalmerio.Adapter.alert;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.jalmerio.R;

/**
 * Login popup of the Mine screen: fields usercode and pwd, and a button whose onClick
 * (on_lognin) is the screen's method, which reads both fields from the button's parent's parent.
 * Register (l_zhuc) and forgot password (l_wjmm) go to the screen's listener.
 */
public class LoginPopupWindow_wd extends PopupWindow {

	public LoginPopupWindow_wd(Activity context, OnClickListener itemsOnClick) {
		super(context);
		// Inflated with the screen as context, so android:onClick finds the screen's method.
		View mMenuView = LayoutInflater.from(context).inflate(R.layout.popup_login_wd, null);
		mMenuView.findViewById(R.id.l_zhuc).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.l_wjmm).setOnClickListener(itemsOnClick);
		setContentView(mMenuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable, so the fields take typing.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
