/*
 * Shows one news item. onCreate reads the newid extra, binds the views and starts getnewsmsg,
 * whose onPostExecute fills the title, source, date and body from the returned JSON and loads the
 * page image. Any failure, including a null result from the request, ends in one failure toast.
 */
package com.jalmerio.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.GlobalDefine;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import org.json.JSONObject;

public class NewMsgActivity extends Activity {
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	TextView newtitle;
	TextView newsource;
	TextView newdate;
	TextView newcount;
	String newid="";
	ImageView newpageurl=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_msg);
		// Passed unchanged to the request as params[0].
		newid = this.getIntent().getStringExtra("newid");
		newpageurl=(ImageView) findViewById(R.id.newpageurl);
		// 图片加载初始化
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		
		newtitle=(TextView) findViewById(R.id.newtitle);
		newsource=(TextView) findViewById(R.id.newsource);
		newdate=(TextView) findViewById(R.id.newdate);
		newcount=(TextView) findViewById(R.id.newcount);
		
		// The result is applied in onPostExecute on the main thread, after the views above are
		// bound.
		new getnewsmsg().execute(newid);
	}
	// 返回
	public void onclick_back(View v) {
		this.finish();
	}
	
	private class getnewsmsg extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				return TwmoaClient.getnewsmsg(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(JSONObject data) {
			try {
				// Requires the newid key: getString throws when it is absent, which aborts before
				// any view is filled.
				data.getString("newid");
				String newtitleStr = data.getString("newtitle");
				String newcountStr = data.getString("newcount");
				// The pipe is escaped because it means alternation in a regex. For example, "a|b"
				// becomes "a" and "b" on two lines.
				newcountStr=newcountStr.replaceAll("\\|", "\n");
				String newsourceStr = data.getString("newsource");
				String newdateStr = data.getString("newdate");
				

				
				// If newpageurl is missing, these texts are already set when the catch shows the
				// toast, and no image loads.
				newtitle.setText(newtitleStr);
				newsource.setText(newsourceStr);
				newdate.setText(newdateStr);
				newcount.setText(newcountStr);
				String imageurl=data.getString("newpageurl");
				// The server returns a relative path, which is resolved against
				// GlobalDefine.weburl.
				imageurl=GlobalDefine.weburl+imageurl;
				imageLoader.displayImage(imageurl, newpageurl, options);
				
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(NewMsgActivity.this, "加载失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
