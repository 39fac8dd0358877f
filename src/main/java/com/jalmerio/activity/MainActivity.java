/*
 * Home screen that fetches one JSON document on a background task, fills a looping image banner
 * and seven fixed-slot book sections from it, and routes taps to detail, list and web screens.
 * onCreate builds the shared image options, binds the banner views and starts getHomeMsg. Its
 * onPostExecute finds each slot's views by joining a section prefix and a 1-based index into an id
 * name. Each slot's book code goes into a "code_" TextView, which showbookmsg and showdsjmsg later
 * read back through the clicked view's id name. The back key needs two presses within two seconds
 * to exit.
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
import com.jalmerio.bannerview.CircleFlowIndicator;
import com.jalmerio.bannerview.ImagePagerAdapter;
import com.jalmerio.bannerview.ViewFlow;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.GlobalDefine;
import com.zendarel.sdk.WebViewActivity;
import com.zendarel.sdk.api.MiguSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private ViewFlow mViewFlow;
	/**
	 * Absolute banner image URLs, filled in "gd" order so each index matches the same index in
	 * linkUrlArray and the adapter's book list.
	 */
	private ArrayList<String> imageUrlList = new ArrayList<String>();
	private CircleFlowIndicator mFlowIndicator;
	/**
	 * Gets one empty string per banner entry, which keeps its size equal to imageUrlList when both
	 * go to ImagePagerAdapter.
	 */
	ArrayList<String> linkUrlArray = new ArrayList<String>();
	ArrayList<String> titleList = new ArrayList<String>();
	/**
	 * Display settings shared by every cover image on this screen; built once in onCreate before
	 * any displayImage call uses them.
	 */
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The image loader singleton must be set up before initBanner or any displayImage call
		// runs, so this comes before the fetch is started.
		UILApplication.initImageLoader(MainActivity.this);
		// Empty URIs and failed loads show fixed drawables, and the old bitmap is cleared before
		// each load. Images are scaled exactly to the view and decoded as RGB_565 (2 bytes per
		// pixel rather than 4 for ARGB_8888). They fade in over 300 ms.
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
		
		// The banner views must be bound before the task finishes, because onPostExecute calls
		// initBanner, which uses mViewFlow and mFlowIndicator.
		initView();
		new getHomeMsg().execute();
    }
	private void initView() {
		mViewFlow = (ViewFlow) findViewById(R.id.viewflow);
		mFlowIndicator = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
	}
	/**
	 * Sets up the banner from lists that index-align: entry i of imgList, linkUrlArray and
	 * booklist all describe the same "gd" item. It is called once from onPostExecute, after both
	 * lists are filled.
	 */
	private void initBanner(ArrayList<String> imgList,ArrayList<String> booklist){
		mViewFlow.setAdapter(new ImagePagerAdapter(this, imgList,linkUrlArray,titleList,booklist).setInfiniteLoop(true));
		// The side buffer is set to the number of images, so it grows with the banner size.
		mViewFlow.setmSideBuffer(imgList.size());
		mViewFlow.setFlowIndicator(mFlowIndicator);
		// 4500 is passed as the auto-flow interval; the timer starts only after adapter, indicator
		// and start position are set.
		mViewFlow.setTimeSpan(4500);
		// Starts at a large multiple of the list size, e.g. 5 images gives position 5000, far from
		// 0, so the looping banner can be swiped in both directions.
		mViewFlow.setSelection(imgList.size() * 1000);
		mViewFlow.startAutoFlowTimer();			
	}
	/**
	 * Loads the home JSON off the UI thread, then fills every section on the UI thread. Banner,
	 * sections and stored book codes all come from this one result.
	 */
	private class getHomeMsg extends AsyncTask<String, Integer, JSONObject>{
		@Override
		protected void onPreExecute() {}
		@Override
		protected void onPostExecute(JSONObject rootMap) {
			// Sections are filled in order: gd, bltj, dsj, xzsj, rqzp, rqph, jrgx, vipdy. A
			// missing key or field, a null result, or more entries than the layout has slots
			// (which makes getViewByIdStr return null) throws. The catch then stops the remaining
			// sections and shows the failure toast.
			try {
				//轮播-----------------
				JSONArray json_gd = rootMap.getJSONArray("gd");
				ArrayList<String> booklist = new ArrayList<String>();
				for (int i = 0; i < json_gd.length(); i++) {
					JSONObject json_booksItem = json_gd.getJSONObject(i);
					String s_bookname = json_booksItem.getString("bookname");
					String s_bookcode = json_booksItem.getString("bookcode");
					String s_gdurl = json_booksItem.getString("gdurl");
					// Covers and banner paths are relative and always prefixed with
					// GlobalDefine.weburl.
					imageUrlList.add(GlobalDefine.weburl+s_gdurl);
					linkUrlArray.add("");
					booklist.add(s_bookcode);
				}
				initBanner(imageUrlList,booklist);	
				//编辑推荐
				JSONArray json_bltj = rootMap.getJSONArray("bltj");
				for (int i = 0; i < json_bltj.length(); i++) {
					JSONObject json_booksItem = json_bltj.getJSONObject(i);
					String s_bookname = json_booksItem.getString("bookname");
					String s_bookcode = json_booksItem.getString("bookcode");
					String s_bookwriter = json_booksItem.getString("bookwriter");
					String s_bookcover = json_booksItem.getString("bookcover");
					// Ids are 1-based: array entry 0 fills i_bktj_1, t_bktj_n_1, t_bktj_zz_1 and
					// code_bktj_1. Note that the bltj data goes into views named bktj.
					ImageView i_bltj = (ImageView) getViewByIdStr("i_bktj_" + (i+1));
					TextView t_bltj_n = (TextView) getViewByIdStr("t_bktj_n_" + (i+1));
					TextView t_bltj_z = (TextView) getViewByIdStr("t_bktj_zz_" + (i+1));
					TextView c_bltj_c = (TextView) getViewByIdStr("code_bktj_" + (i+1));
					// The hidden code view holds this slot's bookcode so showbookmsg can read it
					// when the slot is tapped.
					c_bltj_c.setText(s_bookcode);
					t_bltj_n.setText(s_bookname);
					t_bltj_z.setText(s_bookwriter);
					imageLoader.displayImage(GlobalDefine.weburl+s_bookcover, i_bltj,options);
				}
				//大事件
				JSONArray json_dsj = rootMap.getJSONArray("dsj");
				for (int i = 0; i < json_dsj.length(); i++) {
					JSONObject json_booksItem = json_dsj.getJSONObject(i);
					String s_bookintroduction = json_booksItem.getString("bookintroduction");
					String s_bookcover = json_booksItem.getString("bookcover");
					String s_bookcode = json_booksItem.getString("bookcode");
					String s_bookname = json_booksItem.getString("bookname");
					String s_bookwriter = json_booksItem.getString("bookwriter");
					ImageView i_dsj = (ImageView) getViewByIdStr("i_dsj_" + (i+1));
					TextView t_dsj_js = (TextView) getViewByIdStr("t_dsj_js_" + (i+1));
					TextView t_dsj_zz = (TextView) getViewByIdStr("t_dsj_zz_" + (i+1));
					TextView t_dsj_name = (TextView) getViewByIdStr("t_dsj_name_" + (i+1));
					TextView t_dsj_code = (TextView) getViewByIdStr("code_dsj_" + (i+1));
					// For dsj slots the stored bookcode is later read by showdsjmsg and sent on as
					// "newid".
					t_dsj_code.setText(s_bookcode);
					t_dsj_js.setText(s_bookintroduction);
					t_dsj_zz.setText(s_bookwriter);
					t_dsj_name.setText(s_bookname);
					imageLoader.displayImage(GlobalDefine.weburl+s_bookcover, i_dsj,options);
				}
				//新作上架
				JSONArray json_xzsj = rootMap.getJSONArray("xzsj");
				for (int i = 0; i < json_xzsj.length(); i++) {
					JSONObject json_booksItem = json_xzsj.getJSONObject(i);
					String s_bookname = json_booksItem.getString("bookname");
					String s_bookcode = json_booksItem.getString("bookcode");
					String s_bookintroduction = json_booksItem.getString("bookintroduction");
					String s_bookcover = json_booksItem.getString("bookcover");
					String s_bookwriter = json_booksItem.getString("bookwriter");
					ImageView i_xzsj = (ImageView) getViewByIdStr("i_xzsj_" + (i+1));
					TextView t_xzsj_n = (TextView) getViewByIdStr("t_xzsj_name_" + (i+1));
					TextView t_xzsj_z = (TextView) getViewByIdStr("t_xzsj_zz_" + (i+1));
					TextView t_xzsj_js = (TextView) getViewByIdStr("t_xzsj_js_" + (i+1));
					TextView c_xzsj_c = (TextView) getViewByIdStr("code_xzsj_" + (i+1));
					c_xzsj_c.setText(s_bookcode);
					t_xzsj_n.setText(s_bookname);
					t_xzsj_z.setText(s_bookwriter);
					t_xzsj_js.setText(s_bookintroduction);
					imageLoader.displayImage(GlobalDefine.weburl+s_bookcover, i_xzsj,options);
				}
				//人气作品
				JSONArray json_rqzp= rootMap.getJSONArray("rqzp");
				for (int i = 0; i < json_rqzp.length(); i++) {
					JSONObject json_booksItem = json_rqzp.getJSONObject(i);
					String s_bookname = json_booksItem.getString("bookname");
					String s_bookcode = json_booksItem.getString("bookcode");
					String s_bookwriter = json_booksItem.getString("bookwriter");
					String s_bookcover = json_booksItem.getString("bookcover");
					ImageView i_bltj = (ImageView) getViewByIdStr("i_rqzp_" + (i+1));
					TextView t_bltj_n = (TextView) getViewByIdStr("t_rqzp_name_" + (i+1));
					TextView t_bltj_z = (TextView) getViewByIdStr("t_rqzp_zz_" + (i+1));
					TextView c_bltj_c = (TextView) getViewByIdStr("code_rqzp_" + (i+1));
					c_bltj_c.setText(s_bookcode);
					t_bltj_n.setText(s_bookname);
					t_bltj_z.setText(s_bookwriter);
					imageLoader.displayImage(GlobalDefine.weburl+s_bookcover, i_bltj,options);
				}
				//人气排行
				JSONArray json_rqph= rootMap.getJSONArray("rqph");
				for (int i = 0; i < json_rqph.length(); i++) {
					JSONObject json_booksItem = json_rqph.getJSONObject(i);
					String s_bookname = json_booksItem.getString("bookname");
					String s_bookcode = json_booksItem.getString("bookcode");
					String s_bookintroduction = json_booksItem.getString("bookintroduction");
					String s_bookcover = json_booksItem.getString("bookcover");
					String s_bookwriter = json_booksItem.getString("bookwriter");
					ImageView i_bltj = (ImageView) getViewByIdStr("i_rqph_" + (i+1));
					TextView t_bltj_n = (TextView) getViewByIdStr("t_rqph_name_" + (i+1));
					TextView t_bltj_z = (TextView) getViewByIdStr("t_rqph_zz_" + (i+1));
					TextView t_bltj_js = (TextView) getViewByIdStr("t_rqph_js_" + (i+1));
					TextView c_bltj_c = (TextView) getViewByIdStr("code_rqph_" + (i+1));
					c_bltj_c.setText(s_bookcode);
					t_bltj_n.setText(s_bookname);
					t_bltj_z.setText(s_bookwriter);
					t_bltj_js.setText(s_bookintroduction);
					imageLoader.displayImage(GlobalDefine.weburl+s_bookcover, i_bltj,options);
				}
				//今日更新
				JSONArray json_jrgx= rootMap.getJSONArray("jrgx");
				for (int i = 0; i < json_jrgx.length(); i++) {
					JSONObject json_booksItem = json_jrgx.getJSONObject(i);
					String s_bookname = json_booksItem.getString("bookname");
					String s_bookcode = json_booksItem.getString("bookcode");
					String s_bookwriter = json_booksItem.getString("bookwriter");
					String s_bookcover = json_booksItem.getString("bookcover");
					String s_zxmc = json_booksItem.getString("zxmc");
					ImageView i_bltj = (ImageView) getViewByIdStr("i_jrgx_" + (i+1));
					TextView t_bltj_n = (TextView) getViewByIdStr("t_jrgx_name_" + (i+1));
					TextView t_bltj_z = (TextView) getViewByIdStr("t_jrgx_zz_" + (i+1));
					TextView c_bltj_c = (TextView) getViewByIdStr("code_jrgx_" + (i+1));
					TextView t_bltj_gx = (TextView) getViewByIdStr("t_jrgx_gxz_" + (i+1));
					c_bltj_c.setText(s_bookcode);
					t_bltj_n.setText(s_bookname);
					t_bltj_z.setText(s_bookwriter);
					// The zxmc field is shown after a fixed label prefix.
					t_bltj_gx.setText("更新："+s_zxmc);
					imageLoader.displayImage(GlobalDefine.weburl+s_bookcover, i_bltj,options);
				}
				//VIP订阅
				JSONArray json_vipdy= rootMap.getJSONArray("vipdy");
				for (int i = 0; i < json_vipdy.length(); i++) {
					JSONObject json_booksItem = json_vipdy.getJSONObject(i);
					String s_bookname = json_booksItem.getString("bookname");
					String s_bookcode = json_booksItem.getString("bookcode");
					String s_bookwriter = json_booksItem.getString("bookwriter");
					String s_bookcover = json_booksItem.getString("bookcover");
					ImageView i_bltj = (ImageView) getViewByIdStr("i_vipdy_" + (i+1));
					TextView t_bltj_n = (TextView) getViewByIdStr("t_vipdy_name_" + (i+1));
					TextView t_bltj_z = (TextView) getViewByIdStr("t_vipdy_zz_" + (i+1));
					TextView c_bltj_c = (TextView) getViewByIdStr("code_vipdy_" + (i+1));
					c_bltj_c.setText(s_bookcode);
					t_bltj_n.setText(s_bookname);
					t_bltj_z.setText(s_bookwriter);
					imageLoader.displayImage(GlobalDefine.weburl+s_bookcover, i_bltj,options);
				}
			} catch (Exception e) {
				// This one catch covers all sections, including the null result that
				// doInBackground returns on a network failure.
				e.printStackTrace();
				Toast.makeText(MainActivity.this, "加载失败！", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onCancelled() {}
		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				return TwmoaClient.getHomeMsg();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Maps the tapped view to its code view by prefixing "code_" to its resource entry name. For
	 * example, a view named bktj_2 reads code_bktj_2, filled by onPostExecute. The BookActivity
	 * receives that text as "bookcode".
	 */
	public void showbookmsg(View v){
		// getResourceEntryName throws if the view has no id resource.
		String ss = getResources().getResourceEntryName(v.getId());
		TextView t  = (TextView) this.getViewByIdStr("code_"+ss);
		String bookcode = (String) t.getText();
		Intent extmsg = new Intent(MainActivity.this, BookActivity.class);
		Bundle bundle = new Bundle();
		if (bookcode != null) {
			bundle.putString("bookcode", bookcode);
			extmsg.putExtras(bundle);
			startActivity(extmsg);
		}
	}
	/**
	 * Same lookup as showbookmsg, but the stored code is sent to NewMsgActivity under the key
	 * "newid".
	 */
	public void showdsjmsg(View v){
		String ss = getResources().getResourceEntryName(v.getId());
		TextView t  = (TextView) this.getViewByIdStr("code_"+ss);
		String newid = (String) t.getText();
		Intent extmsg = new Intent(MainActivity.this, NewMsgActivity.class);
		Bundle bundle = new Bundle();
		if (newid != null) {
			bundle.putString("newid", newid);
			extmsg.putExtras(bundle);
			startActivity(extmsg);
		}
	}
	//会员等级************************
	public void onclick_vip(View v){
		// Finishes this screen after starting the VIP one, so back from there does not return
		// here.
		Intent intent = new Intent(MainActivity.this,MainActivity_vip.class);
		startActivity(intent);
		finish();
		return;
	}
	//动漫展区************************
	public void onclick_dy(View v){
		Intent intent = new Intent(this, WebViewActivity.class);
		Bundle bundle = new Bundle();
		// Opens a fixed download page in the SDK's WebViewActivity, passing it as the "url" extra.
		String url = "http://203.0.113.13:12181/apk_server/comic/down.html";
		bundle.putString("url", url);
		intent.putExtras(bundle);
		startActivity(intent);		
	}
	//书架***********************
	public void onclick_sj(View v){
		Intent intent = new Intent(this, MainActivity_shuji.class);
		startActivity(intent);
	}
	//发现*************************
	public void onclick_find(View v){	
		Intent intent = new Intent(this, MainActivity_find.class);
		startActivity(intent);
	}
	//我的********************************
	public void onclick_wode(View v){	
		Intent intent = new Intent(this, MainActivity_wd.class);
		startActivity(intent);
	}
	/**
	 * Looks up a view by its id name inside the "com.jalmerio" package. An unknown name gives
	 * identifier 0, and findViewById then returns null.
	 */
	public View getViewByIdStr(String idName) {
		return findViewById(getResources().getIdentifier(idName, "id", "com.jalmerio"));
	}

	//更多点击栏目
	//爆款推荐
	public void onclick_bktj(View v){
		Intent intent = new Intent(this, MainActivity_gd.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "5");
		bundle.putString("typename", "爆款推荐");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	//大事件
	public void onclick_dsj(View v){
		Intent intent = new Intent(this, MainActivity_dsj.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "6");
		bundle.putString("typename", "大事件");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	//新作上架
	public void onclick_xzsj(View v){
		Intent intent = new Intent(this, MainActivity_gd.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "7");
		bundle.putString("typename", "新作上架");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	//人气作品
	public void onclick_rqzp(View v){
		Intent intent = new Intent(this, MainActivity_gd.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "8");
		bundle.putString("typename", "人气作品");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	//人气排行
	public void onclick_rqph(View v){
		Intent intent = new Intent(this, MainActivity_gd.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "9");
		bundle.putString("typename", "人气排行");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	//咪咕专区
	public void onclick_migu(View v){
		Intent oTestIntent = new Intent();
		// Appending the current time in milliseconds makes the query string different on every
		// tap.
		oTestIntent.putExtra("url","http://portal.example/member_wadm.html?" + System.currentTimeMillis());
		oTestIntent.setClass(this, WebViewActivity.class);
		startActivity(oTestIntent);
	}
	//今日更新
	public void onclick_jrgx(View v){
		Intent intent = new Intent(this, MainActivity_gd.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "10");
		bundle.putString("typename", "今日更新");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	//VIP订阅
	public void onclick_vipdy(View v){
		Intent intent = new Intent(this, MainActivity_gd.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "11");
		bundle.putString("typename", "VIP订阅");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	/**
	 * Time of the last back press that showed the exit toast. Because it starts at 0, the first
	 * press always exceeds 2000 ms and shows the toast.
	 */
	private long exitTime = 0;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500
				// (gap 1500 ≤ 2000) exits; a press at 12500 (gap 2500) shows the toast again.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出应用！",
							Toast.LENGTH_LONG).show();
					exitTime = System.currentTimeMillis();
				} else {
					// Calls the SDK's exit routine first, then finishes this activity and ends the
					// process with System.exit(0).
					MiguSdk.exitApp(getApplicationContext());
					finish();
					System.exit(0);
				}
				return true;
			}
			break;
		case KeyEvent.KEYCODE_SEARCH:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return true;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}
}
