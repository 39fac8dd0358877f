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
 * Buy popup of the reader: this chapter's price and the price of the book's remaining priced
 * chapters (msg from GetBookAndUserVipMsg); buy this chapter (zfdo_dz), buy the rest (zfdo_sy)
 * and buy VIP (l_gmvip) go to the screen's listener.
 */
public class GouMaiPopupWindow extends PopupWindow {

	public GouMaiPopupWindow(Activity context, OnClickListener itemsOnClick, JSONObject msg, String price) {
		super(context);
		View mMenuView = LayoutInflater.from(context).inflate(R.layout.popup_goumai, null);
		((TextView) mMenuView.findViewById(R.id.t_price)).setText("本章价格：" + price);
		((TextView) mMenuView.findViewById(R.id.t_allprices)).setText("剩余" + msg.optString("col")
				+ "章价格：" + msg.optString("allprices"));
		mMenuView.findViewById(R.id.zfdo_dz).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.zfdo_sy).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.l_gmvip).setOnClickListener(itemsOnClick);
		setContentView(mMenuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
