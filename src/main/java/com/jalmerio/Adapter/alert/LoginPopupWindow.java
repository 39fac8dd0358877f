package com.jalmerio.Adapter.alert;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.jalmerio.R;
import com.jalmerio.activity.LoginActivity;

/**
 * Bottom popup shown when a screen needs a user and none is saved. Its login entry opens
 * LoginActivity; register (l_zhuc) and forgot password (l_wjmm) go to the screen's listener.
 */
public class LoginPopupWindow extends PopupWindow {

	public LoginPopupWindow(final Activity context, OnClickListener itemsOnClick) {
		super(context);
		View mMenuView = LayoutInflater.from(context).inflate(R.layout.popup_login, null);
		mMenuView.findViewById(R.id.l_zhuc).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.l_wjmm).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.l_login).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
				context.startActivity(new Intent(context, LoginActivity.class));
			}
		});
		setContentView(mMenuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
