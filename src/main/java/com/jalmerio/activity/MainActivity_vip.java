/*
 * Shows the VIP home screen. onCreate sets up image display options and starts getHomeMsg, whose
 * onPostExecute fills three fixed sections of the layout (bltj, rqzp, jrgx) from a single JSON
 * object returned by the server. Each book slot is found by building a resource id name from a
 * section prefix and a 1-based index, then resolving it through getViewByIdStr. showbookmsg later
 * reads back the hidden code_ TextView that was written for each slot, and uses it to open
 * BookActivity. The other click handlers open other screens, web pages or section lists, and the
 * back key needs two presses within two seconds to exit.
 */
package com.jalmerio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmerio.R;
import com.jalmerio.UILApplication;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.GlobalDefine;
import com.zendarel.sdk.WebViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity_vip extends Activity {
	/**
	 * Assigned in onCreate before the home task starts, and passed to every cover load in
	 * getHomeMsg.
	 */
	DisplayImageOptions options;
	ArrayList<String> linkUrlArray = new ArrayList<String>();
	ArrayList<String> titleList = new ArrayList<String>();
	/**
	 * Shared loader singleton. UILApplication.initImageLoader is called in onCreate before any
	 * displayImage call here.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Time of the last back press that showed the exit toast. Its starting value of 0 means the
	 * first press always shows the toast, because currentTimeMillis() - 0 exceeds 2000.
	 */
	private long exitTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_vip);
		UILApplication.initImageLoader(MainActivity_vip.this);
		// 图片加载初始化
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// The request runs off the main thread, and its result is applied to the views in
		// onPostExecute on the main thread.
		new getHomeMsg().execute();
	}
	
	// 推荐
	public void onclick_tuijian(View v) {
		this.startActivity(new Intent(MainActivity_vip.this, MainActivity.class));
		// Finishing after the start keeps this screen off the back stack when switching to the
		// recommendation screen.
		MainActivity_vip.this.finish();
	}
	

	public void onclick_migu(View v) {
		Intent intent=new Intent();
		// Appending the current time in milliseconds makes every request URL distinct.
		// WebViewActivity reads it from the "url" extra.
		intent.putExtra("url", "http://portal.example/member_wadm.html?"+System.currentTimeMillis());
		intent.setClass(this,WebViewActivity.class);
		startActivity(intent);
	}

	
	public void onclick_dy(View v) {
		 Intent webViewIntent = new Intent(this,WebViewActivity.class);
		 Bundle bundle=new Bundle();
		 bundle.putString("url","http://203.0.113.13:12181/apk_server/comic/down.html");
		 // Passes the address under the same "url" extra key that onclick_migu sets with putExtra.
		 webViewIntent.putExtras(bundle);
		 startActivity(webViewIntent);
	}
	
	public void onclick_sj(View v) {
		this.startActivity(new Intent(MainActivity_vip.this, MainActivity_shuji.class));
	}
	
	public void onclick_find(View v) {
		this.startActivity(new Intent(MainActivity_vip.this, MainActivity_find.class));
	}

	
	public void onclick_wode(View v) {
		this.startActivity(new Intent(MainActivity_vip.this, MainActivity_wd.class));
	}
	
	// 打开书籍详细
	public void showbookmsg(View v) {
		// The code TextView is found by prefixing the clicked view's entry name. For example, a
		// clicked view named bktj_1 resolves to code_bktj_1, which onPostExecute filled for the
		// first slot.
		String vid = this.getResources().getResourceEntryName(v.getId());
		TextView txt = (TextView) this.getViewByIdStr("code_" + vid);
		String bookcode = (String) txt.getText();
		Intent intent = new Intent(this, BookActivity.class);
		Bundle bundle = new Bundle();
		// Opens the detail screen only when a code was read; otherwise the click does nothing.
		if (bookcode != null) {
			bundle.putString("bookcode", bookcode);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}
	}
	
	
	public View getViewByIdStr(String idStr) {
		// The id is resolved by name at runtime within the fixed package. getIdentifier returns 0
		// when no id of that name exists.
		int appitemId = this.getResources().getIdentifier(idStr, "id",
				"com.jalmerio");
		return this.findViewById(appitemId);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// 按下Menu按键
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{

			}
			// The menu key is consumed for every action, so the default menu handling never runs.
			return true;
			
		case KeyEvent.KEYCODE_BACK:
			//按返回键，两次按下间隔不超过2秒则退出
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Example: a first press at time t, with exitTime 0, shows the toast and stores t.
				// A press at t+1500 is within 2000 ms and exits. A press at t+2500 shows the toast
				// again and restarts the window.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出应用！",Toast.LENGTH_LONG).show();
					exitTime = System.currentTimeMillis();
				} else {
					MainActivity_vip.this.finish();
					// Ends the whole process once this activity is finished.
					System.exit(0);
				}
				return true;
			}
			// Only ACTION_DOWN of back is handled; the matching ACTION_UP goes to the default
			// dispatch.
			break;

		case KeyEvent.KEYCODE_SEARCH:
			// Only the search key's ACTION_UP is consumed; ACTION_DOWN still reaches the default
			// dispatch.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return true;
			}
			break;
		}

		return super.dispatchKeyEvent(event);
	}
	
	// 点击王牌推荐
	public void onclick_bktj(View v) {
		Intent intent=new Intent(this,MainActivity_gd.class);
		Bundle bundle=new Bundle();
		// The type code picks the section list in MainActivity_gd, and typename is passed with it.
		// The other two section handlers use "8" and "10".
		bundle.putString("type", "5");
		bundle.putString("typename", "王牌推荐");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	// 点击VIP新作
	public void onclick_rqzp(View v) {
		Intent intent=new Intent(this,MainActivity_gd.class);
		Bundle bundle=new Bundle();
		bundle.putString("type", "8");
		bundle.putString("typename", "VIP新作");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	// 点击VIP订阅
	public void onclick_jrgx(View v) {
		Intent intent=new Intent(this,MainActivity_gd.class);
		Bundle bundle=new Bundle();
		bundle.putString("type", "10");
		bundle.putString("typename", "VIP订阅");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	// 获取首页信息
	private class getHomeMsg extends AsyncTask<String, Integer, JSONObject> {

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected JSONObject doInBackground(String... params) {
					try {
						// Any exception becomes a null result, which makes onPostExecute fail into
						// its toast.
						return TwmoaClient.getHomeMsg();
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
						// A null result or a missing key throws here or later, and the catch shows
						// one failure toast. Sections filled before the failing key stay filled:
						// if "rqzp" is missing, the bltj slots are already set.
						JSONArray jsonArry = data.getJSONArray("bltj");
						// 王牌推荐
						for (int i = 0; i < jsonArry.length(); i++) {
							JSONObject jsonobj = jsonArry.getJSONObject(i);
							String bookname = jsonobj.getString("bookname");
							String bookcode = jsonobj.getString("bookcode");
							String bookwriter = jsonobj.getString("bookwriter");
							String bookcover = jsonobj.getString("bookcover");
							String zxmc = jsonobj.getString("zxmc");
							ImageView iv = (ImageView) MainActivity_vip.this.getViewByIdStr("i_bktj_" + (i + 1));
							TextView bkname = (TextView) MainActivity_vip.this.getViewByIdStr("t_bktj_n_" + (i + 1));
							TextView bkzz = (TextView) MainActivity_vip.this.getViewByIdStr("t_bktj_zz_" + (i + 1));
							TextView bkcode = (TextView) MainActivity_vip.this.getViewByIdStr("code_bktj_" + (i + 1));
							TextView bkgx = (TextView) MainActivity_vip.this.getViewByIdStr("t_bktj_gxz_" + (i + 1));
							// The hidden code written here is what showbookmsg reads when the slot
							// is tapped.
							bkcode.setText(bookcode);
							bkname.setText(bookname);
							bkzz.setText(bookwriter);
							bkgx.setText("更新："+zxmc);
							// bookcover is a relative path appended to GlobalDefine.weburl. An
							// empty or failed load shows ic_empty or ic_error as set in options.
							MainActivity_vip.this.imageLoader.displayImage(GlobalDefine.weburl+bookcover,iv,
									MainActivity_vip.this.options);
						}
						// VIP新作
						JSONArray jsonArry1 = data.getJSONArray("rqzp");
						// Same filling pattern as above, but the name TextViews here use the
						// prefix t_rqzp_name_ rather than the _n_ form used by bltj.
						for (int i = 0; i < jsonArry1.length(); i++) {
							JSONObject jsonobj = jsonArry1.getJSONObject(i);
							String bookname = jsonobj.getString("bookname");
							String bookcode = jsonobj.getString("bookcode");
							String bookwriter = jsonobj.getString("bookwriter");
							String bookcover = jsonobj.getString("bookcover");
							String zxmc = jsonobj.getString("zxmc");
							ImageView iv = (ImageView) MainActivity_vip.this.getViewByIdStr("i_rqzp_" + (i + 1));
							TextView bkname = (TextView) MainActivity_vip.this.getViewByIdStr("t_rqzp_name_" + (i + 1));
							TextView bkzz = (TextView) MainActivity_vip.this.getViewByIdStr("t_rqzp_zz_" + (i + 1));
							TextView bkcode = (TextView) MainActivity_vip.this.getViewByIdStr("code_rqzp_" + (i + 1));
							TextView bkgx = (TextView) MainActivity_vip.this.getViewByIdStr("t_rqzp_gxz_" + (i + 1));
							bkcode.setText(bookcode);
							bkname.setText(bookname);
							bkzz.setText(bookwriter);
							bkgx.setText("更新："+zxmc);
							MainActivity_vip.this.imageLoader.displayImage(GlobalDefine.weburl+bookcover,iv,
									MainActivity_vip.this.options);
						}
						
						// VIP订阅
						JSONArray jsonArry2 = data.getJSONArray("jrgx");
						// Third section, following the same slot-naming pattern with the jrgx
						// prefix.
						for (int i = 0; i < jsonArry2.length(); i++) {
							JSONObject jsonobj = jsonArry2.getJSONObject(i);
							String bookname = jsonobj.getString("bookname");
							String bookcode = jsonobj.getString("bookcode");
							String bookwriter = jsonobj.getString("bookwriter");
							String bookcover = jsonobj.getString("bookcover");
							String zxmc = jsonobj.getString("zxmc");
							ImageView iv = (ImageView) MainActivity_vip.this.getViewByIdStr("i_jrgx_" + (i + 1));
							TextView bkname = (TextView) MainActivity_vip.this.getViewByIdStr("t_jrgx_name_" + (i + 1));
							TextView bkzz = (TextView) MainActivity_vip.this.getViewByIdStr("t_jrgx_zz_" + (i + 1));
							TextView bkcode = (TextView) MainActivity_vip.this.getViewByIdStr("code_jrgx_" + (i + 1));
							TextView bkgx = (TextView) MainActivity_vip.this.getViewByIdStr("t_jrgx_gxz_" + (i + 1));
							bkcode.setText(bookcode);
							bkname.setText(bookname);
							bkzz.setText(bookwriter);
							bkgx.setText("更新："+zxmc);
							MainActivity_vip.this.imageLoader.displayImage(GlobalDefine.weburl+bookcover,iv,
									MainActivity_vip.this.options);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						// Shown on the main thread, since onPostExecute runs there.
						Toast.makeText(MainActivity_vip.this, "加载失败！", Toast.LENGTH_SHORT).show();
					}
				}
			}

}
