/*
 * Adapter whose ListView rows each show up to four chapter cells. Every element of data is an
 * ArrayList of HashMaps with String values under code, name, intbcpnum and bcpnum, and getView
 * inflates a fresh row and fills its four cells on each call.
 */
package com.jalmerio.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmerio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkListViewAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this empty list; refreshData swaps the reference and calls
	 * notifyDataSetChanged.
	 */
	List data = new ArrayList();
	private Context mContext;

	public WorkListViewAdapter(Context mContext, List data) {
		this.mContext = mContext;
		this.data = data;
	}

	/**
	 * 刷新
	 * 
	 * @param data
	 */
	public void refreshData(List data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position returns 0, so item ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each element must be an ArrayList, or this cast throws.
		List bcpdata = (ArrayList) data.get(position);

		// 获得listview的布局文件
		View frlcom = LayoutInflater.from(mContext).inflate(
				R.layout.activity_book_bookchapter_item, null);
		// 获得listview的子布局文件,即listview的每一行所对应的父布局
		LinearLayout l_bookcp = (LinearLayout) frlcom.findViewById(R.id.llixia);

		// Always four cells. Missing maps throw IndexOutOfBoundsException and the cell becomes
		// INVISIBLE, keeping its space. Example: a row with 2 maps fills cells 0 and 1 and hides
		// cells 2 and 3.
		for (int l = 0; l < 4; l++) {
			View bkcp = LayoutInflater.from(mContext).inflate(
					R.layout.activity_book_bookchapter, null);

			LinearLayout l_bookc_it = (LinearLayout) bkcp
					.findViewById(R.id.l_bookc_it);

			TextView bookcp_code = (TextView) bkcp
					.findViewById(R.id.bookcp_code);
			TextView bookcp_name = (TextView) bkcp
					.findViewById(R.id.bookcp_name);
			TextView bookcp_bcpnum = (TextView) bkcp
					.findViewById(R.id.bookcp_bcpnum);
			TextView bookcp_intbcpnum = (TextView) bkcp
					.findViewById(R.id.bookcp_intbcpnum);

			try {
				HashMap chapter = (HashMap) bcpdata.get(l);

				String code = (String) chapter.get("code");
				String name = (String) chapter.get("name");
				String intbcpnum = (String) chapter.get("intbcpnum");
				String bcpnum = (String) chapter.get("bcpnum");

				bookcp_code.setText(code);
				bookcp_name.setText(name);
				bookcp_bcpnum.setText(bcpnum);
				bookcp_intbcpnum.setText(intbcpnum);

			} catch (Exception e) {

				l_bookc_it.setVisibility(View.INVISIBLE);

			}

			((ViewGroup) bkcp).removeView(l_bookc_it);
			// The cell has been detached from its inflated parent first, because addView throws
			// IllegalStateException for a view that already has a parent.
			l_bookcp.addView(l_bookc_it);

		}

		return frlcom;
	}

	protected class ItemViewHolder {
		public LinearLayout l_bookcp;
	}

}
