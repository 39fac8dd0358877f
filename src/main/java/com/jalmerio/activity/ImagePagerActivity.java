/*
 * Shows a book's chapter pages in a ViewPager, one image URL per page, and handles paying for or
 * unlocking chapters. onCreate starts Getchapterurl, whose result getlistItem flattens into
 * listItem; that list backs a new ImagePagerAdapter stored in padapter. vipdb and gmzj run
 * GetBookAndUserVip, which stores the reply in msg and shows a popup. That popup's buttons go
 * through itemsOnClick, either to UserOndemandMoblieServlet or to payment activities. A RESULT_OK
 * from those activities runs Getchapterurlres, which rebuilds listItem and refreshes the existing
 * padapter, so padapter must already exist.
 */
package com.jalmerio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmerio.Adapter.ImagePagerAdapter;
import com.jalmerio.Adapter.alert.GouMaiPopupWindow;
import com.jalmerio.Adapter.alert.LoginPopupWindow;
import com.jalmerio.Adapter.alert.SelectPicPopupWindow;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.GlobalDefine;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerActivity extends Activity {

	/**
	 * Used both as the asset name and as the file name on the SD card; onCreate copies the asset
	 * only when that file is missing.
	 */
	private static final String TEST_FILE_NAME = "Universal Image Loader @#&=+-_.,!()~'%20.png";
	/**
	 * Saved as an int, but onCreate turns it back into a string so it takes the same form as the
	 * "pagerPosition" intent extra.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	private static final int LONGCODE = 123;
	private static final int LONGCODELS = 1234;

	ViewPager pager;
	TextView t_weizhi;
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * An empty string means nobody is logged in; LoadUserDate re-reads it from preferences before
	 * each login check.
	 */
	String uscode = "";
	String bookcode = "";
	/**
	 * Holds one map per page, indexed by pager position, so it must stay in step with the
	 * adapter's data; getlistItem always replaces it with a new list.
	 */
	ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
	LoginPopupWindow loginWindow;
	SelectPicPopupWindow menuWindow;
	GouMaiPopupWindow gmWindow;
	/**
	 * Both request codes end in the same chapter reload in onActivityResult.
	 */
	private final int viprequestCode = 1500;
	private final int zfrequestCode = 1501;
	String chaptercode = "";
	String chapterprice = "";
	/**
	 * Null until a GetBookAndUserVip task has finished; the series purchase and vipalldb read
	 * chapter codes, prices and counts from it.
	 */
	JSONObject msg;
	PagerAdapter padapter;
	/**
	 * One listener is shared by the login, VIP and purchase popups; it routes clicks by view id.
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.l_wjmm:
				startActivity(new Intent(ImagePagerActivity.this, WJMMActivity.class));
				break;
			case R.id.l_zhuc:
				startActivity(new Intent(ImagePagerActivity.this, UserZCActivity.class));
				break;
			case R.id.l_gmvip:
				// Either popup may be open when this button is pressed, so both are closed before
				// the VIP activity starts.
				if (menuWindow != null) {
					menuWindow.dismiss();
				}
				if (gmWindow != null) {
					gmWindow.dismiss();
				}
				startActivityForResult(new Intent(ImagePagerActivity.this, VIPzfActivity.class), viprequestCode);
				break;
			case R.id.zfdo_sy:
				// Buys all the chapters listed in msg. A missing key or a null msg goes to the
				// catch, which shows a toast, and the purchase popup then stays open.
				try {
					 
					Bundle bundle = new Bundle(); 
					bundle.putString("type","sy");
					String chaptercodes=msg.getString("chaptercodes");
					String allprices=msg.getString("allprices");
					bundle.putString("bookcode",bookcode);
					bundle.putString("chaptercode",chaptercodes);
					bundle.putString("chapterprice",allprices);
					Intent intent = new Intent(ImagePagerActivity.this, ZJzfActivity.class);
					intent.putExtra("bundle", bundle);
					ImagePagerActivity.this.startActivityForResult(intent,zfrequestCode);
					if (gmWindow != null) {
						gmWindow.dismiss();
					}
				 
				} catch (Exception e) {
					Toast.makeText(ImagePagerActivity.this, "无法点播，请退出后重新登录！", Toast.LENGTH_SHORT).show(); 
				}
				
				break;
			case R.id.zfdo_dz:

					// Buys the single chapter whose code and price gmzj captured from the clicked
					// view.
					Bundle bundle = new Bundle();  
					bundle.putString("type","dz");
					bundle.putString("chaptercode",chaptercode);
					bundle.putString("chapterprice",chapterprice);
					bundle.putString("bookcode",bookcode);
					Intent intent = new Intent(ImagePagerActivity.this, ZJzfActivity.class);
					intent.putExtra("bundle", bundle);
					ImagePagerActivity.this.startActivityForResult(intent,zfrequestCode);
					if (gmWindow != null) {
						gmWindow.dismiss();
					}
				 
				break;
			case R.id.vipdo_sy:
				vipalldb();
				break;
			case R.id.vipdo_dz:
				vipdzdb();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Copies the asset on a background thread, so the layout and the chapter request carry on
		// without waiting for it.
		File testImageOnSdCard = new File("/mnt/sdcard", TEST_FILE_NAME);
		if (!testImageOnSdCard.exists()) {
			copyTestImageToSdCard(testImageOnSdCard);
		}
		setContentView(R.layout.ac_image_pager_a);
		// Must run before the task below, which receives uscode as it stands at this call.
		LoadUserDate();
		Intent intent = getIntent();
		bookcode = intent.getStringExtra("bookcode");
		// Getchapterurl parses this with Integer.parseInt. A missing or non-numeric extra
		// therefore makes the task return null, and the load-failure toast appears.
		String pagerPosition = savedInstanceState == null ? intent.getStringExtra("pagerPosition")
				: savedInstanceState.getInt(STATE_POSITION) + "";
		t_weizhi = (TextView) findViewById(R.id.t_weizhi);
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		pager = (ViewPager) findViewById(R.id.pager);
		new Getchapterurl().execute(bookcode, uscode, pagerPosition);
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageSelected(int position) {
				// Throws if listItem is shorter than the adapter's page count, so both must be
				// refreshed together.
				String name = listItem.get(position).get("name");
				t_weizhi.setText(name);
				LoadUserDate();
				// A logged-out user gets the login popup on every page change; a logged-in one
				// gets a read-history record with the page name and position.
				if ("".equals(uscode)) {
					loginWindow = new LoginPopupWindow(ImagePagerActivity.this, itemsOnClick);
					loginWindow.showAtLocation((View) ImagePagerActivity.this.findViewById(R.id.main),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				} else {
					new userreadhistory().execute(uscode, bookcode, "1", name, position + "");
				}

			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	/**
	 * Copies in 8192-byte chunks; the finally block closes both streams even when a write fails,
	 * and any IOException is only logged.
	 */
	private void copyTestImageToSdCard(final File testImageOnSdCard) {
		new Thread(new Runnable() {
			public void run() {
				try {

					InputStream is = getAssets().open(TEST_FILE_NAME);
					FileOutputStream fos = null;
					byte[] buffer = new byte[8192];
					@SuppressWarnings("unused")
					int read;
					try {
						fos = new FileOutputStream(testImageOnSdCard);
						while ((read = is.read(buffer)) != -1) {
							fos.write(buffer, 0, read);
						}
					} finally {
						if (fos != null) {
							fos.flush();
							fos.close();
						}
						is.close();
					}
				} catch (IOException e) {
					L.w("Can't copy test image onto SD card");
				}
			}
		}).start();
	}

	/**
	 * Takes the chapter code from a v_chaptercode child of the given view, then either asks for
	 * login or fetches book/user data to show the VIP popup.
	 */
	public void vipdb(View view) {
		TextView av = (TextView) view.findViewById(R.id.v_chaptercode);
		chaptercode = (String) av.getText();
		LoadUserDate();
		String bookcode_s = bookcode;
		String uscode_s = uscode;
		if ("".equals(uscode_s)) {
			loginWindow = new LoginPopupWindow(ImagePagerActivity.this, itemsOnClick);
			loginWindow.showAtLocation((View) ImagePagerActivity.this.findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			new GetBookAndUserVip().execute(uscode_s, bookcode_s, GlobalDefine.ONVIPDEMANDTYPE);
		}
	}

	/**
	 * Works like vipdb, but also keeps the chapter price for GouMaiPopupWindow and the
	 * single-chapter purchase, and asks for the purchase popup.
	 */
	public void gmzj(View view) {
		TextView av = (TextView) view.findViewById(R.id.z_chaptercode);
		TextView ap = (TextView) view.findViewById(R.id.z_chapterprice);
		chaptercode = (String) av.getText();
		String sj_chapterprice = ap.getText().toString();
		chapterprice = sj_chapterprice;
		LoadUserDate();
		String bookcode_s = bookcode;
		String uscode_s = uscode;
		if ("".equals(uscode_s)) {
			loginWindow = new LoginPopupWindow(ImagePagerActivity.this, itemsOnClick);
			loginWindow.showAtLocation((View) ImagePagerActivity.this.findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			new GetBookAndUserVip().execute(uscode_s, bookcode_s, GlobalDefine.ONZFDEMANDTYPE);
		}
	}

	private void vipdzdb() {
		String url = GlobalDefine.VIPDBDZ;
		String bookcode_s = bookcode;
		String uscode_s = uscode;
		String chaptercode_s = chaptercode;
		String type = GlobalDefine.ONVIPDEMANDTYPE;
		// The URL sent first also tells UserOndemandMoblieServlet which client call to make.
		new UserOndemandMoblieServlet().execute(url, uscode_s, bookcode_s, chaptercode_s, type);
	}

	private void vipalldb() {
		String url;
		try {
			String surplusChapterNumber = msg.getString("surpluschapternumber");
			String col = msg.getString("col");
			String chaptercodes = msg.getString("chaptercodes");
			// Both values must parse as integers. For example, surplus "3" and col "5" gives 3 < 5
			// and shows the shortage toast, while "5" and "5" sends the request for all chapters
			// in msg.
			if (Integer.parseInt(surplusChapterNumber) < Integer.parseInt(col)) {
				Toast.makeText(this, "剩余章节不够，请购买VIP或单节点播", Toast.LENGTH_SHORT).show();
			} else {
				String bookcode_s = bookcode;
				String uscode_s = uscode;
				String chaptercode_s = chaptercodes;
				url = GlobalDefine.VIPDBALL;
				String type = GlobalDefine.ONVIPDEMANDTYPE;
				new UserOndemandMoblieServlet().execute(url, uscode_s, bookcode_s, chaptercode_s, type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private class Getchapterurlres extends AsyncTask<String, Integer, JSONObject> {

		protected JSONObject doInBackground(String... arg0) {
			try {
				return TwmoaClient.Getchapterurl(arg0[0], arg0[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onCancelled() {
		}

		protected void onPostExecute(JSONObject result) {
			try {
				// A null result throws here; the exception is only logged, so the list and popups
				// stay as they were.
				JSONArray rows = result.getJSONArray("cpr");
				listItem = getlistItem(rows);
				((ImagePagerAdapter) padapter).refresh(listItem);
				if (menuWindow != null) {
					menuWindow.dismiss();
				}
				if (gmWindow != null) {
					gmWindow.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {
		}

	}

	private class Getchapterurl extends AsyncTask<String, Integer, JSONObject> {
		String bookcode = "";
		// page index to show once the chapters are loaded
		int cshwz=0;
		protected JSONObject doInBackground(String... arg0) {
			try {
				
				bookcode = arg0[0];
				// Parsed before the network call, so a bad position fails the task before any
				// request is made.
				cshwz=Integer.parseInt(arg0[2]);
				return TwmoaClient.Getchapterurl(arg0[0], arg0[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onCancelled() {
		}

		protected void onPostExecute(JSONObject result) {
			try {
				JSONArray rows = result.getJSONArray("cpr");
				listItem = getlistItem(rows);
				 // padapter is first assigned here; the refresh paths cast it and depend on this
				 // having run.
				 padapter = new  ImagePagerAdapter(ImagePagerActivity.this, options, imageLoader,listItem);
				pager.setAdapter(padapter);
				pager.setCurrentItem(cshwz);
				// The title is set directly rather than through the page-change listener. An
				// out-of-range position, such as 0 with an empty list, throws here and shows the
				// failure toast even though the adapter is already set.
				t_weizhi.setText(listItem.get(cshwz).get("name"));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ImagePagerActivity.this, "加载失败！", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onPreExecute() {
		}

	}

	@SuppressWarnings("unused")
	private class userreadhistory extends AsyncTask<String, Integer, JSONObject> {

		protected JSONObject doInBackground(String... arg0) {
			try {
				return TwmoaClient.userreadhistory(arg0[0], arg0[1], arg0[2], arg0[3], arg0[4]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onCancelled() {
		}

		protected void onPreExecute() {

		}

		protected void onPostExecute(JSONObject result) {

		}
	}

	private class UserOndemandMoblieServlet extends AsyncTask<String, Integer, JSONObject> {

		protected JSONObject doInBackground(String... arg0) {
			try {
				// Any URL other than the two expected ones returns null, which onPostExecute
				// reports as a failed request.
				if (arg0[0].equals(GlobalDefine.VIPDBDZ)) {
					JSONObject result = TwmoaClient.UserOndemandMoblieServlet(arg0[0], arg0[1], arg0[2], arg0[3],
							arg0[4]);
					return result;
				} else if (arg0[0].equals(GlobalDefine.VIPDBALL)) {
					JSONObject result = TwmoaClient.UserOndemandAllMoblieServlet(arg0[0], arg0[1], arg0[2], arg0[3],
							arg0[4]);
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPreExecute() {

		}

		protected void onPostExecute(JSONObject result) {
			try {
				String type = result.getString("type");
				// "ok" carries a new chapter list in "cpr" and closes only the VIP popup. "-991"
				// shows the server's own message; any other type, or a null result, shows the
				// generic failure toast.
				if ("ok".equals(type)) {
					JSONArray rows = result.getJSONArray("cpr");
					listItem = getlistItem(rows);
					((ImagePagerAdapter) padapter).refresh(listItem);
					if (menuWindow != null) {
						menuWindow.dismiss();
					}
				} else if ("-991".equals(type)) {
					String msg = result.getString("msg");
					Toast.makeText(ImagePagerActivity.this, msg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ImagePagerActivity.this, "点播失败！", Toast.LENGTH_SHORT).show();

				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ImagePagerActivity.this, "点播失败！", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onCancelled() {
		}

	}

	private class GetBookAndUserVip extends AsyncTask<String, Integer, JSONObject> {
		String type = "";

		protected JSONObject doInBackground(String... arg0) {
			// Stored here and read in onPostExecute, which AsyncTask runs only after
			// doInBackground returns.
			type = arg0[2];
			try {
				JSONObject result = TwmoaClient.GetBookAndUserVipMsg(arg0[0], arg0[1]);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onCancelled() {
		}

		protected void onPreExecute() {

		}

		protected void onPostExecute(JSONObject result) {
			try {
				msg = result.getJSONObject("msg");
				// An empty "msg" object shows no popup at all.
				if (msg.length() != 0) {
					if (type.equals(GlobalDefine.ONVIPDEMANDTYPE)) {
						menuWindow = new SelectPicPopupWindow(ImagePagerActivity.this, itemsOnClick, msg);
						menuWindow.showAtLocation((View) ImagePagerActivity.this.findViewById(R.id.main),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

					}
					if (type.equals(GlobalDefine.ONZFDEMANDTYPE)) {
						gmWindow = new GouMaiPopupWindow(ImagePagerActivity.this, itemsOnClick, msg, chapterprice);
						gmWindow.showAtLocation((View) ImagePagerActivity.this.findViewById(R.id.main),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Flattens chapters into pages. For two chapters with 3 and 2 "churl" entries, it returns 5
	 * maps, and the first chapter's pages are named "chaptername 3/1", "3/2" and "3/3". A parse
	 * error stops the loop and returns the pages gathered so far.
	 */
	private ArrayList<HashMap<String, String>> getlistItem(JSONArray rows) {
		ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
		try {
			for (int i = 0; i < rows.length(); i++) {
				JSONObject item = rows.getJSONObject(i);
				String chaptername = item.getString("chaptername");

				String ischarge = item.getString("ischarge");
				String chaptercode = item.getString("chaptercode");
				String chapterprice = item.getString("chapterprice");
				JSONArray churls = item.getJSONArray("churl");
				// The chapter's page count, placed before the 1-based index in each page name.
				int z = churls.length(); 
				for (int j = 0; j < churls.length(); j++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject ck = churls.getJSONObject(j); 
					String index = (j + 1) + "";
					String pageurl = GlobalDefine.weburl + ck.getString("pageurl"); 
					System.out.println(pageurl);
					// Each page repeats its chapter's fields, so the adapter can read code, price
					// and charge flag per page.
					map.put("bookcode", bookcode); 
					map.put("chaptercode", chaptercode);
					map.put("chapterprice", chapterprice);
					map.put("ischarge", ischarge);
					map.put("pageurl", pageurl);
					map.put("name", chaptername+" "+z+"/"+ index);
					listItem.add(map);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listItem;
	}

	
	private void LoadUserDate() {
		SharedPreferences settings = getSharedPreferences(GlobalDefine.PREFS_NAME, MODE_PRIVATE);
		// Defaults to an empty string, which every caller treats as logged out.
		uscode = settings.getString("usercode", "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a cancelled payment, leaves the chapter list unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == viprequestCode) {
				new Getchapterurlres().execute(bookcode, uscode);
			}
			if (requestCode == zfrequestCode) {
				new Getchapterurlres().execute(bookcode, uscode);
			}
		}

	}
}
