/*
 * Shows a tappable list of entries from the "dy" array returned by TwmoaClient.getnewslist, on the
 * activity_main_gd layout with the title taken from the "typename" extra. The background task
 * builds one map per entry in listItem and wraps that same list in a DsjViewAdapter, so list
 * positions match listItem indices. Tapping a row sends its bookcode to NewMsgActivity as "newid".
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

import com.jalmerio.Adapter.DsjViewAdapter;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity_dsj extends Activity{
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Stays null until the fetch succeeds; no adapter is set before then, so no row click can
	 * reach it earlier.
	 */
	ArrayList<HashMap<String, Object>> listItem = null;
	private DsjViewAdapter listAdapter;
	ListView scroll_list = null;
	TextView t_name = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_gd);
		scroll_list = (ListView) findViewById(R.id.scroll_list);
		t_name = (TextView) findViewById(R.id.t_name);	
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		String typename = intent.getStringExtra("typename");
		t_name.setText(typename);
		new getnewslist().execute();
		scroll_list
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// Position indexes listItem directly, because the adapter was built from this same
				// list.
				HashMap<String, Object> map = listItem.get(position);
				String bookcode = map.get("bookcode").toString();
				Intent extmsg = new Intent(MainActivity_dsj.this, NewMsgActivity.class);
				Bundle bundle = new Bundle();
				if (bookcode != null) {
					bundle.putString("newid", bookcode);
					extmsg.putExtras(bundle);
					startActivity(extmsg);
				}
			}
		});
	}
	private class getnewslist extends AsyncTask<String, Integer, JSONObject>{
		@Override
		protected void onPreExecute() {}
		@Override
		protected void onPostExecute(JSONObject rootMap) {
			try {
				// A new list is built on each load, and the adapter is attached only after every
				// entry parses. A null result or missing field leaves the list without an adapter
				// and shows the failure toast.
				listItem = new ArrayList<HashMap<String, Object>>();
				JSONArray json_dy = rootMap.getJSONArray("dy");
				for (int i = 0; i < json_dy.length(); i++) {
					JSONObject json_booksItem = json_dy.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					String s_bookcode = json_booksItem.getString("bookcode");
					String s_bookname = json_booksItem.getString("bookname");
					String s_bookwriter = json_booksItem.getString("bookwriter");
					String s_bookcover = json_booksItem.getString("bookcover");
					String s_bookintroduction = json_booksItem.getString("bookintroduction");
					
					map.put("bookcode", s_bookcode);
					map.put("bookname", s_bookname);
					map.put("bookwriter", s_bookwriter);
					map.put("bookcover", s_bookcover);
					map.put("bookintroduction", s_bookintroduction);
					listItem.add(map);
				}
				listAdapter = new DsjViewAdapter(MainActivity_dsj.this, listItem);
				scroll_list.setAdapter(listAdapter);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MainActivity_dsj.this, "加载失败！", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onCancelled() {}
		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				return TwmoaClient.getnewslist();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Only finishes this screen, returning to whatever started it.
	 */
	public void onclick_tuijian(View v){
		finish();
		return;
	}
	/**
	 * Opens the VIP screen and finishes this one, so back from VIP skips this list.
	 */
	public void onclick_vip(View v){
		Intent intent = new Intent(MainActivity_dsj.this,MainActivity_vip.class);
		startActivity(intent);
		finish();
		return;
	}
	
}
