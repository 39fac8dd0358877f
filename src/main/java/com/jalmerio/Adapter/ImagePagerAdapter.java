/*
 * Supplies ViewPager pages from a list of string maps and picks one of two layouts for each page.
 * A page whose ischarge value is 1 becomes a text page showing name, chapter code and price. Any
 * other page becomes an image page: its pageurl is loaded with the ImageLoader and options the
 * caller passes in, while a spinner shows progress. The root view of each page is also the key
 * object the pager tracks; isViewFromObject and destroyItem rely on this. After refresh,
 * getItemPosition answering POSITION_NONE makes the pager discard and rebuild every page. No
 * adapter state is saved or restored.
 */
package com.jalmerio.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmerio.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ImagePagerAdapter extends PagerAdapter {

	/**
	 * The constructor and refresh replace this with the caller's list; getCount and
	 * instantiateItem index it by page position.
	 */
	private ArrayList<HashMap<String, String>> listItem =new ArrayList<HashMap<String, String>>();
	private LayoutInflater inflater;
	private Context context;
	private DisplayImageOptions options;
	protected ImageLoader imageLoader;
	

	/**
	 * Unlike the list adapters here, which build their own, this adapter takes its loader and
	 * options from the caller.
	 */
	public ImagePagerAdapter(Context context, DisplayImageOptions options,ImageLoader imageLoader, ArrayList<HashMap<String, String>> listItem) {
		this.listItem = listItem;
		this.context = context;
	    this.options = options;
	    this.imageLoader = imageLoader;
		inflater = LayoutInflater.from(context);
	}
	
	public void refresh(ArrayList<HashMap<String, String>> listItem)
	{
	    this.listItem = listItem;
	    this.notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the layout that instantiateItem returned, so removing it as a View undoes that
		// call.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object instantiateItem(ViewGroup view, final int position) {

		View imageLayout;

		
		// Only the exact string 1 selects the text page; a missing key, a null value or any other
		// value leads to the image page. Calling equals on the literal keeps a null value from
		// throwing.
		if ("1".equals(listItem.get(position).get("ischarge")))
		{
			imageLayout = inflater.inflate(R.layout.item_pager_zfit, view,
					false);
	
			TextView t_name = (TextView) imageLayout.findViewById(R.id.t_name);
			TextView v_chaptercode = (TextView) imageLayout.findViewById(R.id.v_chaptercode);
			TextView z_chaptercode = (TextView) imageLayout.findViewById(R.id.z_chaptercode);
			TextView z_chapterprice = (TextView) imageLayout.findViewById(R.id.z_chapterprice);
			
			String name = listItem.get(position).get("name");
			String chaptercode = listItem.get(position).get("chaptercode");
			String chapterprice = listItem.get(position).get("chapterprice");
			
			z_chapterprice.setText(chapterprice);
			t_name.setText(name);
			v_chaptercode.setText(chaptercode);
			// The chapter code appears in two views on this page.
			z_chaptercode.setText(chaptercode);
			
			
			
			// ViewPager expects instantiateItem to attach the page to the container itself before
			// returning it; index 0 inserts it first among the children.
			view.addView(imageLayout, 0);
			return imageLayout;
		}else{
			
			
			imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			
			String urlstr = listItem.get(position).get("pageurl");
			
			System.out.println(urlstr);
			// The listener drives the spinner: it is shown when loading starts and hidden after
			// both success and failure.
			imageLoader.displayImage(urlstr, imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							// Turns each FailReason type into a short toast message; the spinner
							// is hidden after the toast either way.
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Toast.makeText(context, message, Toast.LENGTH_SHORT)
							.show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			view.addView(imageLayout, 0);
			return imageLayout;
			
			

		}
		
		

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so here the key object and the view are
		// the same instance.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Marks every page as gone after notifyDataSetChanged, so a refresh with a list of the
		// same size still redraws every page instead of keeping the old views.
		return POSITION_NONE;
	}

}
