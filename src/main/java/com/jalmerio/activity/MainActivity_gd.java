/*
 * Shows the book list for one section, named by the type extra, with typename as its header.
 * onCreate starts getGetGDMsg with the type. The task fetches through TwmoaClient.GetGDMsg,
 * converts each entry of the "dy" array into a map in listItem, and binds the list with
 * DyViewAdapter. Tapping a row starts BookActivity with the row's bookcode. The recommend button
 * just closes this screen, while the VIP button opens MainActivity_vip and closes this one.
 */
package com.jalmerio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmerio.Adapter.DyViewAdapter;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity_gd extends Activity {
	
	private DyViewAdapter listAdapter;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Null until the load finishes. After that it is the list the adapter was built from, so the
	 * click handler indexes it by row position.
	 */
	ArrayList<HashMap<String, Object>> listItem = null;
	ListView scroll_list = null;
	TextView t_name = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_gd);
		
		scroll_list = (ListView) findViewById(R.id.scroll_list);
		t_name = (TextView)findViewById(R.id.t_name);
		
		Intent it = getIntent();
		
		// Only type is sent to the server. typename is used only for the header text.
		String type = it.getStringExtra("type");
		String typename = it.getStringExtra("typename");
		
		t_name.setText(typename);
		
		new getGetGDMsg().execute(type);
		
		scroll_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3)
            {
            	// Taps can only happen after setAdapter, by which point listItem has been
            	// assigned.
            	HashMap<String, Object> map = listItem.get(arg2);
            	String bookcode = map.get("bookcode").toString();
            	
	        	Intent in = new Intent();
	        	in.setClass(MainActivity_gd.this, BookActivity.class);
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
		// Finishing returns to the screen that opened this one rather than starting a new one.
		finish();
	}

	/**
	 * 超级VIP
	 * @param view
	 */
	public void onclick_vip(View view) {
		Intent in = new Intent(MainActivity_gd.this, MainActivity_vip.class);
		startActivity(in);
		finish();
	}

	private class getGetGDMsg extends AsyncTask<String, Integer, JSONObject>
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
				// Exceptions from the request are printed and turned into a null result.
				return TwmoaClient.GetGDMsg(params[0]);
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
				// Throws when the result is null or lacks "dy". The catch below then shows the
				// load-failure toast.
				JSONArray dy_array =  result.getJSONArray("dy");
				
				for (int i = 0; i < dy_array.length(); i++) {
					JSONObject book = dy_array.getJSONObject(i);

					HashMap<String, Object> map = new HashMap<String, Object>();

					// All five fields are required. A missing one throws and the list stays unset.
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

				// A new adapter is built on each completed load, not refreshed in place.
				listAdapter = new DyViewAdapter(MainActivity_gd.this,
						listItem);
				// 强制ListView刷新数据。
				scroll_list.setAdapter(listAdapter);
				
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			Toast.makeText(MainActivity_gd.this, "加载失败！", Toast.LENGTH_SHORT).show();
    		}
		}
   }
	
}
