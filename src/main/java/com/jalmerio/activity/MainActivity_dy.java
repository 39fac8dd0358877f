/*
 * Shows a list of books fetched from the server and opens a book's detail screen when a row is
 * tapped. onCreate binds the ListView and starts getGetDYMsg. That task calls TwmoaClient.GetDYMsg
 * off the UI thread, then turns each entry of the "dy" array into a map, keeps the maps in
 * listItem and binds them through DyViewAdapter. The row click handler reads listItem by position,
 * so it depends on that list. Bottom navigation buttons open sibling screens, and the back key
 * needs two presses within two seconds to quit the app.
 */
package com.jalmerio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalmerio.Adapter.DyViewAdapter;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.zendarel.sdk.api.MiguSdk;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity_dy extends Activity {
	
	private DyViewAdapter listAdapter;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Stays null until a load completes. Each load then replaces it with a fresh list, which is
	 * also the list handed to the adapter, so row positions index it directly.
	 */
	ArrayList<HashMap<String, Object>> listItem = null;
	ListView scroll_list = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_dy);
		
		scroll_list = (ListView) findViewById(R.id.scroll_list);
		
		// The empty string argument is ignored, because doInBackground never reads its params.
		new getGetDYMsg().execute("");
		
		scroll_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3)
            {
            	// Rows exist only once the adapter is set, and by then listItem holds the same
            	// maps in the same order.
            	HashMap<String, Object> map = listItem.get(arg2);
            	String bookcode = map.get("bookcode").toString();
            	
	        	Intent in = new Intent();
	        	in.setClass(MainActivity_dy.this, BookActivity.class);
	        	Bundle bundle = new Bundle();
	        	
	        	if(bookcode != null) {
	        		bundle.putString("bookcode", bookcode);
	        		in.putExtras(bundle);
	        		startActivity(in);
	        	}
	        	
            }
        });
 
	}

	/**
	 * 推荐
	 * @param view
	 */
	public void onclick_tuijian(View view) {
		// This handler and onclick_vip finish this screen so the target replaces it. The shelf,
		// find and profile handlers leave it open underneath.
		Intent in = new Intent(MainActivity_dy.this, MainActivity.class);
		startActivity(in);
		finish();
	}

	/**
	 * 超级VIP
	 * @param view
	 */
	public void onclick_vip(View view) {
		Intent in = new Intent(MainActivity_dy.this, MainActivity_vip.class);
		startActivity(in);
		finish();
	}

	/**
	 * 书架
	 * @param view
	 */
	public void onclick_sj(View view) {
		Intent in = new Intent(MainActivity_dy.this, MainActivity_shuji.class);
		startActivity(in);
	}

	/**
	 * 发现
	 * @param view
	 */
	public void onclick_find(View view) {
		Intent in = new Intent(MainActivity_dy.this, MainActivity_find.class);
		startActivity(in);
	}

	/**
	 * 我的
	 * @param view
	 */
	public void onclick_wode(View view) {
		Intent in = new Intent(MainActivity_dy.this, MainActivity_wd.class);
		startActivity(in);
	}

	private class getGetDYMsg extends AsyncTask<String, Integer, JSONObject>
 	{
		@Override
		protected void onPreExecute()
		{
			
		}
		@Override
		protected JSONObject doInBackground(String... params)
		{
			try
			{
				return TwmoaClient.GetDYMsg();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// A null result makes onPostExecute throw, which its catch reports, and the list
				// is never set.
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
				// Throws when the response has no "dy" array. The catch below then shows the
				// failure toast and leaves any earlier adapter in place.
				JSONArray dy_array =  result.getJSONArray("dy");
				
				for (int i = 0; i < dy_array.length(); i++) {
					JSONObject book = dy_array.getJSONObject(i);

					HashMap<String, Object> map = new HashMap<String, Object>();

					// Any of these five getString calls throws when its key is missing, which
					// abandons the whole list rather than skipping one entry.
					String bookcode = book.getString("bookcode");
					
					String bookname = book.getString("bookname");
					String bookwriter = book.getString("bookwriter");
					String bookcover = book.getString("bookcover");
					String bookintroduction = book.getString("bookintroduction");

					map.put("bookcode",bookcode);
					
					map.put("bookname",bookname);
					map.put("bookwriter",bookwriter);
					map.put("bookcover",bookcover);
					map.put("bookintroduction",bookintroduction);

					listItem.add(map);
				}

				// The rows appear only after setAdapter runs, so an empty "dy" array gives an
				// empty list without a toast.
				listAdapter = new DyViewAdapter(MainActivity_dy.this,
						listItem);
				// 强制ListView刷新数据。
				scroll_list.setAdapter(listAdapter);
				
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			Toast.makeText(MainActivity_dy.this, "加载失败！", Toast.LENGTH_SHORT).show();
    		}
		}
   }
	
	/**
	 * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 makes
	 * the first press always show the hint.
	 */
	private long exitTime = 0;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MENU:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
			}
			// The menu key is consumed on both down and up events, so it never reaches the default
			// handling.
			return true;

		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Example: a press at t=10000 shows the hint and sets exitTime to 10000. A press
				// at 11500 is 1500 ms later, which is not over 2000, so the app exits. A press at
				// 12500 would show the hint again.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出应用！",
							Toast.LENGTH_LONG).show();
					exitTime = System.currentTimeMillis();
				}
				else {
					// The SDK exit call runs first, then the activity finishes, then the process
					// is ended.
					MiguSdk.exitApp(getApplicationContext());
					finish();
					System.exit(0);
				}

				return true;
			}
			// The back key's up event is not consumed and goes on to super.
			break;

		case KeyEvent.KEYCODE_SEARCH:
			// Search key up is consumed. Search key down falls through into default and is passed
			// to super.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return true;
			}

		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}
}
