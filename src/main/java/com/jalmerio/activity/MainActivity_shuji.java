/*
 * Bookshelf screen with two tabs: favourites ("sc") and reading history ("ls"). The field pagetype
 * holds the selected tab. onCreate and each tab button start a getGetLSMsg task with the saved
 * user code and that tab. The task stores its tab in its own type field and uses it after the
 * fetch to decide which extra keys to read from each "dy" entry and which mode to pass to
 * ShuJiViewAdapter. Row taps open BookActivity for entries without innum, and ImagePagerActivity
 * at the saved position for history entries. Every completed task replaces the list, so the last
 * one to finish decides what is shown.
 */
package com.jalmerio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmerio.Adapter.ShuJiViewAdapter;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.GlobalDefine;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书架 页面
 */
@SuppressLint("NewApi")
public class MainActivity_shuji extends Activity {
	
	private ShuJiViewAdapter listAdapter;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Replaced by each completed task and passed to the adapter. The click handler reads rows
	 * through the adapter view instead of this field.
	 */
	ArrayList<HashMap<String, Object>> listItem = null;
	ListView scroll_list = null;
	
	/**
	 * Filled by LoadUserDate from shared preferences, with an empty string when no user code was
	 * saved.
	 */
	String uscode = "";
	
	TextView t_sc = null;
	LinearLayout l_sc = null;
	TextView t_ls = null;
	LinearLayout l_ls = null;
	
	/**
	 * Starts as "sc", so the first load shows favourites. Only the two tab handlers change it.
	 */
	String pagetype = "sc";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_shuji);
		
		// Must run before the first execute below, which sends uscode with the request.
		LoadUserDate();
		
		t_sc = (TextView)findViewById(R.id.t_sc);
		l_sc = (LinearLayout)findViewById(R.id.l_sc);
		t_ls = (TextView)findViewById(R.id.t_ls);
		l_ls = (LinearLayout)findViewById(R.id.l_ls);
		
		scroll_list = (ListView) findViewById(R.id.scroll_list);
		
		new getGetLSMsg().execute(uscode, pagetype);
		
		scroll_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3)
            {
            	HashMap<String, Object> map = (HashMap<String, Object>) arg0.getItemAtPosition(arg2);
            	
            	String bookcode = map.get("bookcode").toString();
            	
            	// Branches on the row shown, which may still be of the other tab. Only "ls" rows
            	// carry innum, which is sent as pagerPosition to the image pager.
            	if(!map.containsKey("innum")) {
            		
            		Intent in = new Intent();
    	        	in.setClass(MainActivity_shuji.this, BookActivity.class);
    	        	Bundle bundle = new Bundle();
    	        	
    	        	if(bookcode != null) {
    	        		bundle.putString("bookcode", bookcode);
    	        		in.putExtras(bundle);
    	        		startActivity(in);
    	        	}
            	}
            	else {
            		
            		// Sent to the pager as a string, unchanged.
            		String innum = map.get("innum").toString();
            		
            		Intent in = new Intent();
    	        	in.setClass(MainActivity_shuji.this, ImagePagerActivity.class);
    	        	Bundle bundle = new Bundle();
    	        	
    	        	if(bookcode != null) {
    	        		bundle.putString("bookcode", bookcode);
    	        		bundle.putString("pagerPosition", innum);
    	        		in.putExtras(bundle);
    	        		startActivity(in);
    	        	}
            	}
            }
        });
	}
	
	/**
	 * 收藏
	 * @param view
	 */
	public void onclick_sc(View view) {
		// The selected tab gets white text and the top_gl background. The other gets #333333 text
		// and top_gl_active, and onclick_ls applies the reverse.
		pagetype = "sc";
		t_sc.setTextColor(Color.parseColor("#ffffff"));
    	l_sc.setBackgroundResource(R.drawable.top_gl);
    	t_ls.setTextColor(Color.parseColor("#333333"));
    	l_ls.setBackgroundResource(R.drawable.top_gl_active);
		// Starts a new task without cancelling one already running. The result of whichever
		// finishes last is what the list shows.
		new getGetLSMsg().execute(uscode, pagetype);
	}

	/**
	 * 首页标签
	 * @param view
	 */
	public void onclick_home(View view) {
		// Only finishes, returning to the screen beneath, while find and profile start their
		// screen first.
		finish();
	}

	/**
	 * 发现
	 * @param view
	 */
	public void onclick_find(View view) {
		Intent in = new Intent(MainActivity_shuji.this, MainActivity_find.class);
		startActivity(in);
		finish();
	}

	/**
	 * 我的
	 * @param view
	 */
	public void onclick_wode(View view) {
		Intent in = new Intent(MainActivity_shuji.this, MainActivity_wd.class);
		startActivity(in);
		finish();
	}

	/**
	 * 历史
	 * @param view
	 */
	public void onclick_ls(View view) {
		pagetype = "ls";
		t_sc.setTextColor(Color.parseColor("#333333"));
    	l_sc.setBackgroundResource(R.drawable.top_gl_active);
    	t_ls.setTextColor(Color.parseColor("#ffffff"));
    	l_ls.setBackgroundResource(R.drawable.top_gl);
		new getGetLSMsg().execute(uscode, pagetype);
	}
	
	private void LoadUserDate()
	{
		SharedPreferences settings = getSharedPreferences(GlobalDefine.PREFS_NAME, MODE_PRIVATE);
		// Both this screen and MainActivity_find read the same "usercode" key from
		// GlobalDefine.PREFS_NAME.
		uscode = settings.getString("usercode", "");
	}

	private class getGetLSMsg extends AsyncTask<String, Integer, JSONObject>
 	{
		/**
		 * Kept on the task so onPostExecute parses by the tab this request was made for, even if
		 * pagetype changed while the fetch ran.
		 */
		public String type = ""; 
		
		@Override
		protected void onPreExecute()
		{
		}
		@Override
		protected JSONObject doInBackground(String... params)
		{
			try
			{
				// Set before the request, so type is known even when GetLSMsg throws and the
				// result is null.
				type = params[1];
				return TwmoaClient.GetLSMsg(params[0], params[1]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(JSONObject result)
		{
			try
    		{
				listItem = new ArrayList<HashMap<String, Object>>();
				// A null result or missing "dy" throws here, and the catch leaves the earlier
				// adapter showing.
				JSONArray dy_array =  result.getJSONArray("dy");
				
				for (int i = 0; i < dy_array.length(); i++) {
					JSONObject book = dy_array.getJSONObject(i);

					HashMap<String, Object> map = new HashMap<String, Object>();

					String bookcode = book.getString("bookcode");
					
					String bookname = book.getString("bookname");
					String bookwriter = book.getString("bookwriter");
					String bookcover = book.getString("bookcover");
					
					map.put("bookcode",bookcode);
					
					map.put("bookname",bookname);
					map.put("bookwriter",bookwriter);
					map.put("bookcover",bookcover);

					// The keys read depend on the type this request was made with. "sc" rows need
					// bookintroduction; "ls" rows need chaptercodename, innum and gxdname. A
					// missing key throws, and no new adapter is set.
					if("sc".equals(type)) {
						String bookintroduction = book.getString("bookintroduction");
						map.put("bookintroduction",bookintroduction);
					}
					else {
						String chaptercodename = book.getString("chaptercodename");
						String innum = book.getString("innum");
						String gxdname = book.getString("gxdname");
						
						map.put("chaptercodename",chaptercodename);
						map.put("innum",innum);
						map.put("gxdname",gxdname);
					}
					
					listItem.add(map);
				}

				// The adapter gets the same tab string so it can tell favourites rows from history
				// rows.
				listAdapter = new ShuJiViewAdapter(MainActivity_shuji.this,
						listItem, type);
				// 强制ListView刷新数据。
				scroll_list.setAdapter(listAdapter);
				
    		}
    		catch (Exception e)
    		{
    			// Failures are only printed. Unlike the other list screens, no toast is shown.
    			e.printStackTrace();
    		}
		}
   }
}
