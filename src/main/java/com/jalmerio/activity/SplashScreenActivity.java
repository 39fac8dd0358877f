/*
 * Shows a splash layout for four seconds, then asks the server for the current version and either
 * opens MainActivity or offers an update. onCreate seeds default user preferences only when none
 * are saved, builds a progress dialog and posts a delayed task that starts getVersion. getVersion
 * fetches the version JSON off the main thread, and its onPostExecute stores the reply's url in
 * fileUrl before comparing versions. updateClick, shared by the update alert and the progress
 * dialog, downloads from fileUrl into the directory from getSavePath. Pressing Back finishes the
 * activity, and onPostExecute then skips all navigation.
 */
package com.jalmerio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.GlobalDefine;
import com.jalmerio.utils.VersionUpdate;

import java.io.File;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
	/**
	 * Delay in milliseconds before the version check starts.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 4000; 
	private static String TAG="SPLASHSCREEN";
	/**
	 * Compared by exact string equality with the server's version, so any difference counts as an
	 * update; e.g. "1.0.0" from the server still shows the update dialog.
	 */
	private final String VERISON="1.0.1";
	private ProgressDialog mydialog = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 没有已保存的用户时写入默认用户信息
		SharedPreferences ssp = getApplicationContext().getSharedPreferences(GlobalDefine.PREFS_NAME, MODE_PRIVATE);
		// Values are only staged here; the commit below writes them just when no usercode is saved
		// yet, so an existing user, such as one stored by registration, is left untouched.
		SharedPreferences.Editor suser = ssp.edit();
		suser.putString("usercode", "10000000000");
		suser.putString("pwd",  "PASSWORD_PLACEHOLDER");
		suser.putString("username",  "10000000000");
		suser.putString("userphone",  "10000000000");
		suser.putString("useremail",  "");
		suser.putString("userphoto",  "");
		if ("".equals(ssp.getString("usercode", ""))) suser.commit();
		
	
		// 去掉标题栏
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Must come after requestFeature, since window features cannot be requested once content
		// is set.
		setContentView(R.layout.splashscreen);
		init();

		
		// The Handler is created on the main thread, so after the delay the task is started from
		// there.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				new getVersion().
				    execute(""
			    );
			}
		}, SPLASH_DISPLAY_LENGHT);
		

	}

	/**
	 * Returns RESULT_OK with an empty extras bundle to a caller that started this activity for a
	 * result, then finishes.
	 */
	private void doExit() {
		Bundle bd = new Bundle();
		Intent mIntent = new Intent();
		mIntent.putExtras(bd);
		this.setResult(Activity.RESULT_OK, mIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	 
	// 判断是否有网络连接
	private boolean isConnected() {
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State mobile = conn.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE).getState();
		NetworkInfo.State wifi = conn.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		// Wi-Fi is checked first; a connecting state counts as connected for either network.
		if (wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING) {
			return true;
		}
		if (mobile == NetworkInfo.State.CONNECTED
				|| mobile == NetworkInfo.State.CONNECTING) {
			return true;
		}
		return false;
	}

	private void init() {
		// Its 更新 button runs the same download as the update alert.
		mydialog = new ProgressDialog(this);
		mydialog.setCancelable(true);
		mydialog.setMessage("正在加载");
		mydialog.setButton("更新", updateClick);
	}

	private void showMsg(String mesg) {
		// Does nothing while the dialog is already visible, so the first message stays.
		if (null != mydialog && !mydialog.isShowing()) {
			mydialog.setMessage(mesg);
			mydialog.show();
		}
	}

	private void closeMsg() {
		if (null != mydialog && mydialog.isShowing()) {
			mydialog.dismiss();
		}
	}

	OnClickListener updateClick = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			closeMsg();
			
			// fileUrl is empty until onPostExecute has parsed a reply, so this relies on a version
			// response having arrived first.
			new VersionUpdate(SplashScreenActivity.this).DownloadFoProgressDialog(fileUrl, getSavePath());
			
		}
	};
	
	// 获取文件保存路径
	public static String getSavePath() {
		// The trailing slash lets callers append a file name directly.
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/jydm/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}
	
	/**
	 * Set from the reply's url field in onPostExecute and read by updateClick.
	 */
	String fileUrl = "";
	/**
	 * 查看版本
	 * 
	 */
	public class getVersion extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onCancelled() {

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				
				String url = GlobalDefine.weburl + "VersionInfo";
				// Any exception is logged and becomes a null result.
				return TwmoaClient.getVersion(url);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// 用户已按返回键退出时不再打开首页或更新对话框
			if (isFinishing()) return;
			try {
				// A null result or a missing version, type or url key throws here and falls to the
				// catch, which opens MainActivity anyway.
				String version =  result.getString("version");
				String type =  result.getString("type");
				String url =  result.getString("url");
				fileUrl=url;
				
				if(VERISON.equals(version))
				{
					Intent splash = new Intent(SplashScreenActivity.this, MainActivity.class);
					SplashScreenActivity.this.startActivity(splash);
					SplashScreenActivity.this.finish();
				}
				else
				{
					// This branch does not open MainActivity; only confirming starts the download.
					new AlertDialog.Builder(SplashScreenActivity.this)
					.setTitle("版本更新").setMessage("发现新版本"+version+",请更新系统！")
					.setPositiveButton("确定", updateClick)
					.show();
				}
				
				
			} catch (Exception e) {
				Intent splash = new Intent(SplashScreenActivity.this, MainActivity.class);
				SplashScreenActivity.this.startActivity(splash);
				SplashScreenActivity.this.finish();
				Toast.makeText(SplashScreenActivity.this, "无法获得版本信息！", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
		}

	}
	 
}
