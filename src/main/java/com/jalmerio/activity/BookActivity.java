/*
 * Shows one book's detail page. On creation it reads the stored user code, and a background task
 * fetches the book's metadata and chapter list. That data fills the header views, blurs the tall
 * cover into the header background and builds a chapter grid of up to four chapters per row for
 * WorkListViewAdapter. Reading, favouriting and subscribing each reload the user code first, show
 * a login popup when it is empty, and otherwise start their own background request. Opening a
 * chapter goes through ksydds, which spends one RightsRestrict credit when the book is not
 * unlocked and then opens ImagePagerActivity.
 */
package com.jalmerio.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalmerio.Adapter.alert.LoginPopupWindow;
import com.jalmerio.R;
import com.jalmerio.UILApplication;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.FastBlur;
import com.jalmerio.utils.GlobalDefine;
import com.zendarel.sdk.RightsRestrict;
import com.zendarel.sdk.WebViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class BookActivity extends Activity {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	private static final int LONGCODE = 12345;
	private static final int LONGCODESC = 123;
	private static final int LONGCODEDY = 1234;
	private WorkListViewAdapter listAdapter;
	ArrayList<HashMap<String, String>> listItem = null;
	ListView work_list = null;
	LoginPopupWindow loginWindow;
	// 作者
	TextView t_zz = null;
	TextView t_rq = null;
	TextView t_dy = null;
	TextView t_leixing = null;
	TextView t_js = null;
	LinearLayout l_hed = null;
	ImageView imageView3 = null;
	ImageView i_shoucang;
	// 用户ID
	String uscode = "";
	// 书编号
	TextView t_bookcode = null;
	String bookcode = "";
	/**
	 * Rows of the chapter grid, each a list of up to four chapter maps; it stays null until the
	 * book load succeeds and is handed to the adapter.
	 */
	List list = null;
	/**
	 * Raw chapter array kept from the load so paipaixun can rebuild the grid in either order
	 * without another request.
	 */
	JSONArray cpr = null;
	// 为 true 时列表为正序，可切换为倒序
	Boolean ascending = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book);
		// Runs before the load task starts, because that task sends uscode along with bookcode.
		LoadUserDate();
		work_list = (ListView) findViewById(R.id.scroll_list);
		bookcode = getIntent().getStringExtra("bookcode");
		t_zz = (TextView) findViewById(R.id.t_zz);
		t_rq = (TextView) findViewById(R.id.t_rq);
		t_dy = (TextView) findViewById(R.id.t_dy);
		t_leixing = (TextView) findViewById(R.id.t_leixing);
		t_js = (TextView) findViewById(R.id.t_js);
		t_bookcode = (TextView) findViewById(R.id.t_bookcode);
		i_shoucang = (ImageView) findViewById(R.id.i_shoucang);

		UILApplication.initImageLoader(this);
		l_hed = (LinearLayout) findViewById(R.id.l_hed);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// The task fills the header and chapter grid in onPostExecute on the UI thread; the sort
		// buttons do nothing until it has set list.
		new getBookchapterMsgToMobile().execute(new String[] { bookcode,
				uscode });
		rightsRestrict = new RightsRestrict(this);
		// The request code 1001 here is the one onRequestPermissionsResult checks.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] {
							Manifest.permission.READ_PHONE_STATE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.SEND_SMS}
					, 1001);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result, READ_PHONE_STATE, is checked, since that is what getDeviceId
		// needs.
		if(requestCode == 1001 && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			String IMEI = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			new RightsRestrict(this).setIMEI(IMEI);
		}
	}

	/**
	 * 阅读
	 */
	public void showpage(View v) {
		// Reloaded on every tap so a login made in another screen is picked up.
		LoadUserDate();
		TextView t1 = (TextView) v.findViewById(R.id.bookcp_code);
		TextView t2 = (TextView) v.findViewById(R.id.bookcp_intbcpnum);
		String chaptercode = (String) t1.getText();
		String chapternum = t2.getText().toString();
		if ("".equals(uscode)) {
			loginWindow = new LoginPopupWindow(this, itemsOnClick);
			loginWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			// Records the history entry first, then ksydds may charge a credit and open the reader
			// at this row's chapter number.
			new userreadhistory().execute(new String[] { uscode,bookcode,"1",((TextView) v.findViewById(R.id.bookcp_name)).getText().toString(),chapternum });
			ksydds(chapternum);
		}
	}

	public void onclick_sc(View v) {
		sc();
	}

	/**
	 * Created in onCreate; ksydds uses it only after a user tap, so it is always set by then.
	 */
	RightsRestrict rightsRestrict;
	/**
	 * 收藏
	 */
	private void sc() {
		LoadUserDate();
		if ("".equals(uscode)) {
			loginWindow = new LoginPopupWindow(this, itemsOnClick);
			loginWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			new usercollection().execute(new String[] { uscode,bookcode});

		}
	}
	public void onclick_dy(View v) {
		dy();
	}
	/**
	 * 订阅
	 */
	private void dy() {
		LoadUserDate();

		if ("".equals(uscode)) {
			loginWindow = new LoginPopupWindow(this, itemsOnClick);
			loginWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			new userdy().execute(new String[] { uscode,bookcode });

		}
	}

	/**
	 * Shared by every LoginPopupWindow shown here; it only routes the forgotten-password and
	 * register entries to their screens.
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent sc = null;
			switch (v.getId()) {
			case R.id.l_wjmm:
				sc = new Intent(BookActivity.this, WJMMActivity.class);
				startActivity(sc);
				break;
			case R.id.l_zhuc:
				sc = new Intent(BookActivity.this, UserZCActivity.class);
				startActivity(sc);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 退出
	 */
	public void onclick_back(View v) {
		finish();
	}

	/**
	 * 开始阅读
	 */
	public void ksyd(View v) {
		LoadUserDate();

		if ("".equals(uscode)) {
			loginWindow = new LoginPopupWindow(this, itemsOnClick);
			loginWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			// Records the start as chapter "1", "第一章", and opens the reader at position "0".
			new userreadhistory().execute(new String[] { uscode,bookcode,"1","第一章","0" });
			ksydds("0");
		}
	}

	/**
	 * 开始阅读的访问跳转页面
	 */
	private void ksydds(String i) {
		// Uses the code the server returned in onPostExecute rather than the intent extra, so it
		// is empty until the book has loaded.
		String usbookcode = (String) t_bookcode.getText();
		if (!rightsRestrict.hasRights(usbookcode) && !rightsRestrict.hasRights(usbookcode)) {
			// 查看余额是否足够
			if(rightsRestrict.remainAmount() > 0) {
				// A credit is spent only when the book is not unlocked and at least one credit
				// remains, one per opening.
				logger.debug("进行扣费操作");
				// 进行扣费处理
				rightsRestrict.desc(usbookcode, 1);
				// 扣费成功
				logger.debug("{} 扣费成功，消耗 {} 次, 余 {} 次", usbookcode, 1, rightsRestrict.remainAmount());
			} else {
				// With no credit left, the web page opens instead and the method returns without
				// starting the reader; the current time in milliseconds is appended to the URL's
				// query.
				Intent sc = new Intent();
				sc.putExtra("url", "http://portal.example/member_wadm.html?" + System.currentTimeMillis());
				sc.setClass(this, WebViewActivity.class);
				startActivity(sc);
				return;
			}
		} else {
			logger.debug("{}, 已购买", usbookcode);
		}
		// 根据权限决定是否可以访问
        Intent sc = new Intent(this, ImagePagerActivity.class);
        Bundle bundle = new Bundle();
        // The chapter position travels as a string extra, such as "0" from ksyd or the row's
        // intbcpnum from showpage.
        if (usbookcode != null) {
            bundle.putString("bookcode", usbookcode);
            bundle.putString("pagerPosition", i);
            sc.putExtras(bundle);
            startActivity(sc);
        }
	}

	/**
	 * 章节正序排列
	 */
	public void onclick_zx(View v) {
		// Only acts when the grid is currently reversed; paipaixun(false) rebuilds it in forward
		// order before the flag flips.
		if (list != null) {
			if (!ascending) {
				paipaixun(ascending);
				ascending = true;
				listAdapter.refreshData(list);
			}
		}
	}

	/**
	 * 章节倒序排列
	 */
	public void onclick_dx(View v) {
		if (list != null) {
			if (ascending) {
				paipaixun(ascending);
				ascending = false;
				listAdapter.refreshData(list);
			}
		}

	}

	/**
	 * 按顺序重建章节列表，每行 4 个；isjinxu 为 true 时倒序
	 */
	private void paipaixun(boolean isjinxu) {
		// The grid is rebuilt the same way onPostExecute first built it, replacing list with a new
		// object, so the adapter must be given it again through refreshData.
		int ms = cpr.length();
		list = new ArrayList();
		List z = new ArrayList();
		HashMap<String, String> map = new HashMap<String, String>();

		String bookcpcode = "";
		String bookcpnum = "";
		String bookcpintbcpnum = "";

		try {
			for (int i = 0; i < cpr.length(); i++) {

				int i1 = i;
				if (isjinxu) {
					// Because i < ms, ms - i is never zero here, so i1 is always ms - i - 1; for
					// ms = 10, i = 0 maps to chapter index 9.
					i1 = ms - i !=0 ?
							(ms - i - 1) : i;
				}

				// The label comes from the chapter's original position, so reversed rows still
				// show their own numbers, for example "010" first when there are ten chapters.
				String no = i1 + 1 + "";

				JSONObject chapter = cpr.getJSONObject(i1);
				bookcpcode = chapter.getString("chaptercode");
				bookcpnum = chapter.getString("bcpnum");
				bookcpintbcpnum = chapter.getString("intbcpnum");

				map = new HashMap<String, String>();

				// Uses the bookcode intent extra, while the first build in onPostExecute uses the
				// code the server returned.
				map.put("bookcode", bookcode);
				map.put("code", bookcpcode + "");

				// Pads to three digits: 7 becomes "007" in two steps, 12 becomes "012", and 123 is
				// left as is.
				if (no.length() == 1) {
					no = "00" + no;
				}
				if (no.length() == 2) {
					no = "0" + no;
				}

				map.put("name", no);
				map.put("intbcpnum", bookcpintbcpnum);
				map.put("bcpnum", bookcpnum);
				z.add(map);

				// Closes a row after every fourth chapter; with ten chapters, rows of 4, 4 and 2
				// result.
				if ((i+1) % 4 == 0 && i != 0) {
					list.add(z);
					z = new ArrayList();
				}

			}
			// Adds the trailing partial row; when the count is a multiple of four, the last full
			// row was already added and the empty z is dropped.
			if (ms % 4 != 0) {
				list.add(z);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载用户信息
	 */
	private void LoadUserDate() {
		SharedPreferences settings = getSharedPreferences(
				GlobalDefine.PREFS_NAME, MODE_PRIVATE);
		// An empty default means no stored login, which every action treats as the signal to show
		// the login popup.
		uscode = settings.getString("usercode", "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results with the favourite or subscribe request codes retry that action
		// after reloading the user code.
		switch (resultCode) {

		case RESULT_OK:
			switch (requestCode) {
			case LONGCODESC:
				LoadUserDate();
				sc();
				break;
			case LONGCODEDY:
				LoadUserDate();
				dy();
				break;

			default:
				break;
			}

		}
	}

	/**
	 * 收藏
	 */
	private class usercollection extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				// Any exception yields null, which onPostExecute must cope with.
				return TwmoaClient.usercollection(params[0],params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A null result throws inside the try and is only printed, leaving the icon
				// unchanged.
				if ("ok".equals(result.getString("type"))) {
					i_shoucang.setImageDrawable(getResources().getDrawable(R.drawable.shoucang_anction));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 订阅
	 */
	private class userdy extends AsyncTask<String, Integer, JSONObject> {
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				return TwmoaClient.userdys(params[0],params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// Null-safe: a failed request or a type other than "ok" shows the failure toast.
				Toast.makeText(BookActivity.this, result != null && "ok".equals(result.optString("type")) ? "成功订阅！" : "订阅失败！",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 阅读记录
	 */
	private class userreadhistory extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				// Arguments are user code, book code, a number string, chapter name and chapter
				// number, in the order the callers pass them.
				return TwmoaClient.userreadhistory(params[0], params[1],params[2],params[3],params[4]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(JSONObject result) {

		}
	}

	/**
	 * 获取书信息
	 */
	private class getBookchapterMsgToMobile extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				return TwmoaClient
						.getBookchapterMsgToMobile(params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			String srtissc = "";

			try {
				// Any missing key throws JSONException, which skips the rest and shows the
				// load-failure toast; views set before the throw keep their new values.
				srtissc = result.getString("srtissc");
				String starbookcode = result.getString("bookcode");
				String starbookname = result.getString("bookname");
				String starbookwriter = result.getString("bookwriter");
				String starbookintroduction = result
						.getString("bookintroduction");
				String starbooktypename = result.getString("typename");
				String starbooktcover = GlobalDefine.weburl
						+ result.getString("bookcover");
				String starbooktcoverh = GlobalDefine.weburl
						+ result.getString("bookcoverh");
				String startbookclicknumber = result.getString("clicknumber");
				// "0" shows the book as not favourited; any other value shows the active favourite
				// icon.
				if ("0".equals(srtissc)) {
					i_shoucang.setImageDrawable(getResources().getDrawable(R.drawable.shoucang));
				} else {
					i_shoucang.setImageDrawable(getResources().getDrawable(R.drawable.shoucang_anction));
				}
				
				// 点击数为 "null" 时显示 0
                if ("null".equals(startbookclicknumber)) {
                    startbookclicknumber = "0";
                }
				
				// Android's getString returns the text "null" for a JSON null, which the check
				// below replaces with "0".
				String startbookcollectionnumber = result.getString("collectionnumber");
				// 收藏数为 "null" 时显示 0
                if ("null".equals(startbookcollectionnumber)) {
                    startbookcollectionnumber = "0";
                }
				
				t_zz.setText(starbookwriter);
				t_rq.setText(startbookclicknumber);
				t_dy.setText(startbookcollectionnumber);
				t_leixing.setText(starbooktypename);
				t_js.setText(starbookintroduction);
				t_bookcode.setText(starbookcode);
				
				imageLoader.displayImage(starbooktcover, imageView3, options);
				
				// The tall cover is loaded separately and blurred with radius 10 before it becomes
				// the header background.
				Glide.with(BookActivity.this)
						.load(starbooktcoverh)
						.asBitmap()
						.fitCenter()
						.into(new SimpleTarget<Bitmap>() {
							@Override
							public void onResourceReady(Bitmap resource,
														GlideAnimation glideAnimation) {
								Bitmap noback1 = FastBlur.doBlur(resource, 10,
										true);
								BitmapDrawable buttonDrawable = new BitmapDrawable(
										noback1);
								l_hed.setBackgroundDrawable(buttonDrawable);
							}
						});

				// 访问章节信息
				cpr = result.getJSONArray("cpr");
				 
				// The first build is always in forward order, matching the initial ascending value
				// of true.
				int ms = cpr.length();
				list = new ArrayList();
				List z = new ArrayList();
				HashMap<String, String> map = new HashMap<String, String>();

				String bookcpcode = "";
				String bookcpnum = "";
				String bookcpintbcpnum = "";
				for (int i = 0; i < cpr.length(); i++) {
					String no = i + 1 + "";

					JSONObject chapter = cpr.getJSONObject(i);
					bookcpcode = chapter.getString("chaptercode");
					bookcpnum = chapter.getString("bcpnum");
					bookcpintbcpnum = chapter.getString("intbcpnum");

					map = new HashMap<String, String>();

					map.put("bookcode", starbookcode);
					map.put("code", bookcpcode + "");

					if (no.length() == 1) {
						no = "00" + no;
					}
					if (no.length() == 2) {
						no = "0" + no;
					}

					map.put("name", no);
					map.put("intbcpnum", bookcpintbcpnum);
					map.put("bcpnum", bookcpnum);
					z.add(map);

					if ((i+1) % 4 == 0 && i != 0) {
						list.add(z);
						z = new ArrayList();
					}

				}
				if (ms % 4 != 0) {
					list.add(z);
				}

				// The adapter is created only here; the sort buttons later reuse it through
				// refreshData.
				listAdapter = new WorkListViewAdapter(
						BookActivity.this, list);
				work_list.setAdapter(listAdapter);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(BookActivity.this, "加载失败！",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
