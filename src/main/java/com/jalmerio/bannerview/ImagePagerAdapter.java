package com.jalmerio.bannerview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalmerio.R;
import com.jalmerio.activity.BookActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

/**
 * Banner adapter: one image view per banner entry, and a tap opens BookActivity with that entry's
 * bookcode. In an infinite loop the count is Integer.MAX_VALUE and a position maps to the entry
 * at position modulo the number of images. The links and titles lists are taken as the home
 * screen passes them; a tap opens the book.
 */
public class ImagePagerAdapter extends BaseAdapter {

	private Context context;
	private List<String> imageIdList;
	private List<String> bookcodes;
	private boolean isInfiniteLoop;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public ImagePagerAdapter(Context context, List<String> imageIdList, List<String> linkUrlArray,
			List<String> urlTitlesList, List<String> bookcodes) {
		this.context = context;
		this.imageIdList = imageIdList;
		this.bookcodes = bookcodes;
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

	@Override
	public int getCount() {
		// An empty banner has nothing to loop over.
		return isInfiniteLoop && imageIdList.size() > 0 ? Integer.MAX_VALUE : imageIdList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookcodes.get(getPosition(position));
	}

	/**
	 * The id is the index of the banner entry, which ViewFlow passes to its indicator.
	 */
	@Override
	public long getItemId(int position) {
		return getPosition(position);
	}

	private int getPosition(int position) {
		return isInfiniteLoop ? position % imageIdList.size() : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		final String bookcode = bookcodes.get(getPosition(position));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, BookActivity.class);
				intent.putExtra("bookcode", bookcode);
				context.startActivity(intent);
			}
		});
		imageLoader.displayImage(imageIdList.get(getPosition(position)), imageView, options);
		return imageView;
	}

	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}
}
