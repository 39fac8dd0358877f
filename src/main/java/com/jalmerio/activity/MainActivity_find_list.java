/*
 * List screen opened from the discovery page. It shows the books returned for one category or
 * title search. onCreate reads type, typecode, typename and bookname from the intent, shows
 * typename as the title and starts getGetfindMsg. That task passes the three query values, in that
 * order, to TwmoaClient.GetfindMsg, then builds listItem from the "dy" array and binds it through
 * DyViewAdapter. Tapping a row opens BookActivity with that row's bookcode. The back button only
 * finishes.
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

/**
 * 发现 列表页面
 */
@SuppressLint("NewApi")
public class MainActivity_find_list extends Activity {
	
	private DyViewAdapter listAdapter;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Stays null until a load completes. It is then the list given to the adapter, so the click
	 * handler can index it by row position.
	 */
	ArrayList<HashMap<String, Object>> listItem = null;
	ListView scroll_list = null;
	TextView t_name = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_find_list);
		
		scroll_list = (ListView) findViewById(R.id.scroll_list);
		t_name = (TextView)findViewById(R.id.t_name);
		
		Intent it = getIntent();
		
		// getStringExtra returns null for any key the starting intent did not set.
		// MainActivity_find always sets all four, but djqy and wjzp send empty strings.
		String type = it.getStringExtra("type");
		String typecode = it.getStringExtra("typecode");
		String typename = it.getStringExtra("typename");
		String bookname = it.getStringExtra("bookname");
		
		t_name.setText(typename);
		
		// The argument order must match doInBackground, which reads params[0..2] as type, typecode
		// and bookname.
		new getGetfindMsg().execute(type, typecode, bookname);
		
		scroll_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3)
            {
            	// Position comes from the ListView. It matches listItem because the adapter was
            	// built from that same list.
            	HashMap<String, Object> map = listItem.get(arg2);
            	String bookcode = map.get("bookcode").toString();
            	
	        	Intent in = new Intent();
	        	in.setClass(MainActivity_find_list.this, BookActivity.class);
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
	 * 返回
	 * @param view
	 */
	public void onclick_fanhui(View view)
	{
		finish();
	}
	
	private class getGetfindMsg extends AsyncTask<String, Integer, JSONObject>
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
				// Any failure here, network or parsing, becomes a null result, which
				// onPostExecute's catch turns into the failure toast.
				return TwmoaClient.GetfindMsg(params[0], params[1], params[2]);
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
				// A null result or a missing "dy" array throws here, so the catch shows the toast
				// and no adapter is set.
				JSONArray dy_array =  result.getJSONArray("dy");
				
				for (int i = 0; i < dy_array.length(); i++) {
					JSONObject book = dy_array.getJSONObject(i);

					HashMap<String, Object> map = new HashMap<String, Object>();

					// A missing key in any entry throws and discards every entry, including those
					// already parsed.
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

				// Each completed load replaces both listItem and the adapter rather than
				// appending.
				listAdapter = new DyViewAdapter(MainActivity_find_list.this,
						listItem);
				// 强制ListView刷新数据。
				scroll_list.setAdapter(listAdapter);
				
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			Toast.makeText(MainActivity_find_list.this, "加载失败！", Toast.LENGTH_SHORT).show();
    		}
		}
   }
}
