/*
 * Binds a list of book maps to list rows in one of two layouts. A single type string chosen for
 * the whole adapter, not for each row, selects the layout. When type equals sc, rows use
 * activity_main_dy_item and show the same code, name, writer, introduction and cover as
 * DyViewAdapter. Any other value uses activity_main_shuji_ls_item with code, writer, name,
 * gxdname, chaptercodename, innum and cover. getViewTypeCount and getItemViewType expose the same
 * two-way split to the list's recycler, and refreshData changes list and type together before
 * requesting a redraw.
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

public class ShuJiViewAdapter extends BaseAdapter {

	/**
	 * The constructor and refreshData replace this with the caller's list without copying it.
	 */
	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private Context mContext;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Starts empty, which counts as the non-sc branch. A null passed in behaves the same, because
	 * every check calls equals on the literal.
	 */
	String type="";
	public ShuJiViewAdapter(Context context,
			ArrayList<HashMap<String, Object>> data,String type) {
		mContext = context;
		this.data = data;
		this.type =type;
		 // Shared by both layouts. A recycled row is cleared before loading, covers are cached on
		 // disk, bitmaps use 2-byte RGB_565 pixels, and images fade in over 300 ms.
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

	/**
	 * Type is read both when a row is inflated and when it is bound. Each type is its own view
	 * type, so a view is only recycled into rows of the type it was built with.
	 */
	public void refreshData(ArrayList<HashMap<String, Object>> data,String type) {
		this.data = data;
		this.type = type;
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
		// Every row reports id 0.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// There are two recycle pools, one for each branch in getView; getItemViewType must return
		// only 0 or 1, values below this count.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Every position gets the same answer because only the adapter-wide type decides it. For
		// example, type sc gives 0 for all rows, while type ls or an empty string gives 1.
		return "sc".equals(type) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder = null;

		HashMap<String, Object> currentData = data.get(position);

		if (convertView != null) {
			// The cast assumes this row's tag holds the ItemViewHolder set when the row was
			// inflated in one of the branches below.
			holder = (ItemViewHolder) convertView.getTag();
		} else {
			if("sc".equals(type))
			{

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
	
				convertView.setTag(holder);
			}else
			{

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_main_shuji_ls_item, null);
				// This holder leaves t_rqph_js_1 unset, while the sc holder leaves t_gxd_name,
				// t_ydd_name and t_innum unset. The binding below touches only the views its own
				// branch filled, so the two checks of type must stay in step.
				holder = new ItemViewHolder();
	
				holder.t_bookcode = (TextView) convertView
						.findViewById(R.id.t_bookcode);
				holder.t_rqph_zz_1 = (TextView) convertView
						.findViewById(R.id.t_rqph_zz_1);
				holder.t_rqph_name_1 = (TextView) convertView
						.findViewById(R.id.t_rqph_name_1);
				holder.i_rqph_1 = (ImageView) convertView
						.findViewById(R.id.i_rqph_1);
				holder.t_gxd_name = (TextView) convertView
						.findViewById(R.id.t_gxd_name);
				holder.t_ydd_name = (TextView) convertView
						.findViewById(R.id.t_ydd_name);				
				holder.t_innum = (TextView) convertView
						.findViewById(R.id.t_innum);

				convertView.setTag(holder);
			}
		}

		if (currentData != null) {
			// This tests type again rather than the holder, so it must match the choice made at
			// inflation; both checks read the same field within one call.
			if("sc".equals(type))
			{
				String bookcode = (String) currentData.get("bookcode");
				String bookname = (String) currentData.get("bookname");
				String bookwriter = (String) currentData.get("bookwriter");
				String bookcover = (String) currentData.get("bookcover");
				String url = GlobalDefine.weburl + bookcover;
				String bookintroduction = (String) currentData
						.get("bookintroduction");
	
				holder.t_bookcode.setText(bookcode);
				holder.t_rqph_js_1.setText(bookintroduction);
				holder.t_rqph_zz_1.setText(bookwriter);
				holder.t_rqph_name_1.setText(bookname);
				imageLoader.displayImage(url, holder.i_rqph_1,options);
			}else{
				
				String bookcode = (String) currentData.get("bookcode");
				String bookname = (String) currentData.get("bookname");
				String bookwriter = (String) currentData.get("bookwriter");
				String bookcover = (String) currentData.get("bookcover");
				// Uses the same cover rule as the sc branch: the stored path is appended to
				// GlobalDefine.weburl, for example weburl followed by covers/c.jpg.
				String url = GlobalDefine.weburl + bookcover;
				String gxdname = (String) currentData
						.get("gxdname");
				String innum = (String) currentData.get("innum");
				String chaptercodename = (String) currentData.get("chaptercodename");

				holder.t_bookcode.setText(bookcode);
				holder.t_rqph_zz_1.setText(bookwriter);
				holder.t_rqph_name_1.setText(bookname);
				holder.t_gxd_name.setText(gxdname);
				// The chaptercodename value goes to the t_ydd_name view, not to a view named after
				// it.
				holder.t_ydd_name.setText(chaptercodename);
				holder.t_innum.setText(innum);
				imageLoader.displayImage(url, holder.i_rqph_1,options);					
			}
		}

		return convertView;
	}

	/**
	 * One holder class serves both layouts, and each inflation branch fills only the views its
	 * layout contains.
	 */
	protected class ItemViewHolder {
		public TextView t_rqph_js_1, t_rqph_zz_1, t_rqph_name_1, t_bookcode,t_gxd_name,t_innum,t_ydd_name;
		public ImageView i_rqph_1;
	}
}
