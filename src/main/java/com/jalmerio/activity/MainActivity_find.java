/*
 * Discovery screen: each category button opens MainActivity_find_list, passing a request type, a
 * category code, a title and optional search text as extras. The fixed lists send "djqy" or "wjzp"
 * with an empty code. The genre buttons send "lbcx" with codes "1" to "9". The search button sends
 * "fonam" together with the text typed in the bookname field. onCreate also reads the saved user
 * code into uscode.
 */
package com.jalmerio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalmerio.R;
import com.jalmerio.utils.GlobalDefine;

/**
 * 发现 页面
 */
@SuppressLint("NewApi")
public class MainActivity_find extends Activity {
	
	String uscode = "";
	
	EditText bookname = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_find);
		
		bookname = (EditText)findViewById(R.id.bookname);
		
		LoadUserDate();
	}
	
	/**
	 * 首页
	 * @param view
	 */
	public void onclick_home(View view)
	{
		// Finishes only, returning to the screen beneath, unlike the shelf and profile buttons,
		// which start a screen and then finish.
		finish();
	}
	
	/**
	 * 我的书架
	 * @param view
	 */
	public void onclick_sj(View view)
	{
		Intent in = new Intent(MainActivity_find.this, MainActivity_shuji.class);
		startActivity(in);
		finish();
	}
	
	/**
	 * 我的
	 * @param view
	 */
	public void onclick_wode(View view)
	{
		Intent in = new Intent(MainActivity_find.this, MainActivity_wd.class);
		startActivity(in);
		finish();
	}
	
	/**
	 * 独家签约
	 * @param view
	 */
	public void onclick_dujiaqianyue(View view)
	{
		// "djqy" and "wjzp" carry an empty typecode. Only the "lbcx" genre buttons use typecode to
		// pick a category.
		statActivity("djqy", "", "独家签约", "");
	}
	
	/**
	 * 完结作品
	 * @param view
	 */
	public void onclick_wanjiezuopin(View view)
	{
		statActivity("wjzp", "", "完结作品", "");
	}
	
	/**
	 * 热血
	 * @param view
	 */
	public void onclick_rexue(View view)
	{
		statActivity("lbcx", "1", "热血", "");
	}
	
	/**
	 * 搞笑
	 * @param view
	 */
	public void onclick_gaoxiao(View view)
	{
		statActivity("lbcx", "2", "搞笑", "");
	}
	
	/**
	 * 科幻
	 * @param view
	 */
	public void onclick_kehuan(View view)
	{
		statActivity("lbcx", "3", "科幻", "");
	}
	
	/**
	 * 战争
	 * @param view
	 */
	public void onclick_zhanzheng(View view)
	{
		statActivity("lbcx", "4", "战争", "");
	}
	
	/**
	 * 武侠
	 * @param view
	 */
	public void onclick_wuxia(View view)
	{
		statActivity("lbcx", "5", "武侠", "");
	}
	
	/**
	 * 爱情
	 * @param view
	 */
	public void onclick_aiqing(View view)
	{
		statActivity("lbcx", "6", "爱情", "");
	}
	
	/**
	 * 治愈
	 * @param view
	 */
	public void onclick_zhiyu(View view)
	{
		statActivity("lbcx", "7", "治愈", "");
	}
	
	/**
	 * 生活
	 * @param view
	 */
	public void onclick_shenghuo(View view)
	{
		statActivity("lbcx", "8", "生活", "");
	}
	
	/**
	 * 侦探
	 * @param view
	 */
	public void onclick_zhengtan(View view)
	{
		statActivity("lbcx", "9", "侦探", "");
	}
	
	/**
	 * 按书名查询
	 * @param view
	 */
	public void onclick_foname(View view)
	{
		// Sends the field's text as typed, which may be empty. The typecode here is "9", the same
		// code as the 侦探 genre.
		statActivity("fonam", "9", "查询", bookname.getText().toString());
	}
	
	/**
	 * 进入列表 
	 * @param type
	 * @param typecode
	 * @param typename
	 * @param bookname
	 */
	private void statActivity(String type, String typecode, String typename, String bookname)
	{
		// The four keys match those that MainActivity_find_list reads in onCreate. typename
		// becomes its title, and type, typecode and bookname are sent with its request.
		Intent in = new Intent(MainActivity_find.this, MainActivity_find_list.class);
    	Bundle bundle = new Bundle();
    	
    	bundle.putString("type", type);
		bundle.putString("typecode", typecode);
		bundle.putString("typename", typename);
		bundle.putString("bookname", bookname);
    	
		in.putExtras(bundle);
		startActivity(in);
	}
	
	
	private void LoadUserDate()
	{
		// Returns an empty string when no "usercode" has been saved.
		SharedPreferences settings = getSharedPreferences(GlobalDefine.PREFS_NAME, MODE_PRIVATE);
		uscode = settings.getString("usercode", "");
	}
}
