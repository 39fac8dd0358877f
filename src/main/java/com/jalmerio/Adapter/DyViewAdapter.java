/*
 * Binds a list of book records, each a HashMap with string keys, to rows of the
 * activity_main_dy_item layout for a list widget. ShuJiViewAdapter uses the same layout and
 * binding for its sc type. The constructor keeps the caller's list and builds one set of image
 * options shared by all rows. refreshData replaces the list and triggers a redraw. getView reuses
 * rows through a holder kept in the row tag, then sets code, name, writer and introduction text
 * and starts the cover download.
 */
package com.jalmerio.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmerio.R;
import com.jalmerio.utils.GlobalDefine;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class DyViewAdapter extends BaseAdapter {

	/**
	 * Replaced, not copied, by the constructor and refreshData, so later changes the caller makes
	 * to that list show up here.
	 */
	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private Context mContext;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public DyViewAdapter(Context context,
			ArrayList<HashMap<String, Object>> data) {
		mContext = context;
		this.data = data;
		 // Shared by every row. Resetting the view before loading stops a recycled row from
		 // showing an old cover while the new one downloads. Disk caching avoids downloading the
		 // same cover twice. RGB_565 halves bitmap memory compared with 4-byte pixels. The fade
		 // takes 300 ms.
		 options = new DisplayImageOptions.Builder()
		 .showImageForEmptyUri(R.drawable.ic_empty)
		 .showImageOnFail(R.drawable.ic_error)
		 .resetViewBeforeLoading(true)
		 .cacheOnDisc(true)
		 .imageScaleType(ImageScaleType.EXACTLY)
		 .bitmapConfig(Bitmap.Config.RGB_565)
		 .considerExifParams(true)
		 .displayer(new FadeInBitmapDisplayer(300))
		 .build();
	}

	public void refreshData(ArrayList<HashMap<String, Object>> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return data.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// All rows return id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder = null;

		HashMap<String, Object> currentData = data.get(position);

		// Reuse path: the holder was attached when this row was first inflated, so no lookups are
		// needed.
		if (convertView != null) {
			holder = (ItemViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_main_dy_item, null);
			holder = new ItemViewHolder();

			holder.t_bookcode = (TextView) convertView
					.findViewById(R.id.t_bookcode);
			holder.t_rqph_js_1 = (TextView) convertView
					.findViewById(R.id.t_rqph_js_1);
			holder.t_rqph_zz_1 = (TextView) convertView
					.findViewById(R.id.t_rqph_zz_1);
			holder.t_rqph_name_1 = (TextView) convertView
					.findViewById(R.id.t_rqph_name_1);
			holder.i_rqph_1 = (ImageView) convertView
					.findViewById(R.id.i_rqph_1);

			// Later calls that receive this row as convertView read the holder from this tag.
			convertView.setTag(holder);
		}

		if (currentData != null) {
			String bookcode = (String) currentData.get("bookcode");
			String bookname = (String) currentData.get("bookname");
			String bookwriter = (String) currentData.get("bookwriter");
			String bookcover = (String) currentData.get("bookcover");
			// The map holds a relative cover path; for example, img/b.png becomes weburl plus
			// img/b.png.
			String url = GlobalDefine.weburl + bookcover;
			String bookintroduction = (String) currentData
					.get("bookintroduction");

			holder.t_bookcode.setText(bookcode);
			holder.t_rqph_js_1.setText(bookintroduction);
			holder.t_rqph_zz_1.setText(bookwriter);
			holder.t_rqph_name_1.setText(bookname);
			// Asynchronous: the ImageView gets the cover or the ic_error drawable once loading
			// ends, and ic_empty when the URI is empty.
			imageLoader.displayImage(url, holder.i_rqph_1,options);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views for the binding step.
	 */
	protected class ItemViewHolder {
		public TextView t_rqph_js_1, t_rqph_zz_1, t_rqph_name_1, t_bookcode;
		public ImageView i_rqph_1;
	}
}
