package com.jalmerio.Adapter.alert;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalmerio.R;

import org.json.JSONObject;

/**
 * VIP on-demand popup of the reader: the user's remaining VIP chapters and the book's remaining
 * priced chapters (msg from GetBookAndUserVipMsg); this chapter (vipdo_dz), the rest (vipdo_sy)
 * and buy VIP (l_gmvip) go to the screen's listener.
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick, JSONObject msg) {
		super(context);
		View mMenuView = LayoutInflater.from(context).inflate(R.layout.popup_select_vip, null);
		((TextView) mMenuView.findViewById(R.id.t_surplus)).setText("剩余可点播章节：" + msg.optString("surpluschapternumber"));
		((TextView) mMenuView.findViewById(R.id.t_col)).setText("本书剩余收费章节：" + msg.optString("col")
				+ "章，共" + msg.optString("allprices"));
		mMenuView.findViewById(R.id.vipdo_dz).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.vipdo_sy).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.l_gmvip).setOnClickListener(itemsOnClick);
		setContentView(mMenuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
