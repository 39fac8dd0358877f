/*
 * Shows the user profile screen. onCreate binds the header and account views, loads a fixed header
 * image from the server with Glide, blurs it with FastBlur and sets it as the header background,
 * then calls LoadUserDate. LoadUserDate reads usercode from the GlobalDefine.PREFS_NAME
 * preferences: an empty value shows the login button, and any other value shows the logout button
 * and starts MyMsg to fill the membership fields. Login opens a popup whose form submits through
 * on_lognin; the login task stores the returned user fields in the same preferences and reruns
 * LoadUserDate. quit_onclick blanks those keys and finishes.
 */
package com.jalmerio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalmerio.R;
import com.jalmerio.Adapter.alert.InputDialogWindow;
import com.jalmerio.Adapter.alert.LoginPopupWindow_wd;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.FastBlur;
import com.jalmerio.utils.GlobalDefine;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi") public class MainActivity_wd extends Activity {
	 private static final int LONGCODE = 123;
	 /**
	  * Set by login_onclick and dismissed by the login task after a successful login, so that task
	  * expects the popup to have been opened first.
	  */
	 LoginPopupWindow_wd loginWindow;
	 ImageLoader imageLoader = ImageLoader.getInstance();
	 LinearLayout l_hed=null;
	 /**
	  * An empty string means no logged-in user; LoadUserDate replaces it from preferences.
	  */
	 String uscode="";
	 TextView username=null;
	TextView kaitong=null;
	 TextView shijian=null;
	 TextView zhangjie=null;
	 Button btn_logout=null;
	 Button btn_login=null;
	 
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_wd);
		
		l_hed=(LinearLayout) findViewById(R.id.l_hed);
		username=(TextView) findViewById(R.id.username);
		kaitong=(TextView) findViewById(R.id.kaitong);
		shijian=(TextView) findViewById(R.id.shijian);
		zhangjie=(TextView) findViewById(R.id.zhangjie);
		btn_logout=(Button) findViewById(R.id.btn_logout);
		btn_login=(Button) findViewById(R.id.btn_login);
		// 头部背景使用模糊处理后的图片
		Glide.with(this).load(GlobalDefine.weburl+ "upload/userhead.jpg").asBitmap().fitCenter().into(new SimpleTarget<Bitmap>() {
			@SuppressWarnings("deprecation")
			@Override
			public void onResourceReady(Bitmap bit, GlideAnimation anim) {
				 // Runs after onCreate returns, once Glide delivers the bitmap; the blurred copy
				 // becomes the header background.
				 Bitmap blurredBitmap = FastBlur.doBlur(bit, 10, true);
				 BitmapDrawable drawable = new BitmapDrawable(blurredBitmap);
				 l_hed.setBackgroundDrawable(drawable);
			}
		});
		
		// 加载用户信息
		LoadUserDate();
	}
	
	// 打开在线反馈页面
	public void fkyj(View v){
		InputDialogWindow.open(MainActivity_wd.this, "反馈意见");
	}
	public void kfxy(View v){
		MainActivity_wd.this.startActivity(new Intent(this, UserAgreementActivity.class));
	}
	
	
	public void onclick_home(View v){
		// Only finishes, returning to whatever activity started this one.
		MainActivity_wd.this.finish();
	}
	
	
	
	public void onclick_sj(View v){
		MainActivity_wd.this.startActivity(new Intent(this, MainActivity_shuji.class));
		// Finishing after the start keeps this screen off the back stack; onclick_find does the
		// same.
		MainActivity_wd.this.finish();
	}
	
	
	public void onclick_find(View v){
		MainActivity_wd.this.startActivity(new Intent(this, MainActivity_find.class));
		MainActivity_wd.this.finish();
	}
	
	
	public void gywm(View v){
		Intent intent=new Intent(this,GywmActivity.class);
		startActivity(intent);
	}

	// 登录
	 public  void  on_lognin(View v){
		 // The form fields are found through the clicked button's grandparent, so the button must
		 // sit two levels below the view that holds usercode and pwd.
		 View body=(View) v.getParent().getParent();
		 EditText et_username=(EditText) body.findViewById(R.id.usercode);
		 EditText et_pwd=(EditText) body.findViewById(R.id.pwd);
		 String usercode=et_username.getText().toString();
		 String pwd=et_pwd.getText().toString();
		 // Argument order matters: the login task reads usercode as params[0] and pwd as
		 // params[1].
		 new login().execute(usercode,pwd);
	 }
	 
	// 退出登录
	 public  void  quit_onclick(View v){
		 SharedPreferences settings = this.getSharedPreferences(
				 GlobalDefine.PREFS_NAME, MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		 // Keys are blanked rather than removed. LoadUserDate treats "" as logged out, the same as
		 // a missing key, because its getString default is "".
		 editor.putString("usercode", "");
		 editor.putString("pwd", "");
		 editor.putString("username", "");
		 editor.putString("userphone", "");
		 editor.putString("useremail", "");
		 editor.putString("userphoto", "");
		 editor.commit();
		 this.finish();
	 }
	 
		// 登录
	 public  void  login_onclick(View v){
		 // Each click makes a new popup and replaces the reference that the login task dismisses.
		 loginWindow = new LoginPopupWindow_wd(this, itemsOnClick);
		 loginWindow.showAtLocation((View) this.findViewById(R.id.main),
		 Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	 }
	 
	// 为弹出窗口实现监听类
		private View.OnClickListener itemsOnClick = new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				// Handles clicks from the popup's items; only the register and forgot-password ids
				// start a screen.
				switch (id) {
				// 注册
				case R.id.l_zhuc:
					Intent zhuce=new Intent(MainActivity_wd.this, UserZCActivity.class);
					MainActivity_wd.this.startActivity(zhuce);
					break;

				// 忘记密码
				case R.id.l_wjmm:
					Intent wangjimima=new Intent(MainActivity_wd.this, WJMMActivity.class);
					MainActivity_wd.this.startActivity(wangjimima);
				// The forgot-password case falls through to here, which only breaks.
				default:
					break;
				}
			}

		};
		
		
		
		public void LoadUserDate(){
			 SharedPreferences settings = MainActivity_wd.this.getSharedPreferences(
					 GlobalDefine.PREFS_NAME, MODE_PRIVATE);
			 //读取用户信息
			 uscode=settings.getString("usercode", "");
			 // A missing key also yields "" through the default value, so first use shows the
			 // login button.
			 if("".equals(uscode)){
				 //显示登录
				 btn_login.setVisibility(View.VISIBLE);
				 btn_logout.setVisibility(View.GONE);
				}else{
					 btn_login.setVisibility(View.GONE);
					 btn_logout.setVisibility(View.VISIBLE);
					 // Each call made with a stored code starts a new profile request; a
					 // successful login triggers one through LoadUserDate.
					 new MyMsg().execute(uscode);
				}
		}
		 
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
		}

		
		
		// 登录验证
		private class login extends AsyncTask<String, Integer, JSONObject> {
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected JSONObject doInBackground(String... params) {
						try {
							// An exception becomes null, so onPostExecute throws on it and shows
							// the login-failed toast.
							return TwmoaClient.Login(params[0],params[1]);
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}
					}

					@Override
					protected void onCancelled() {
					}

					@Override
					protected void onPostExecute(JSONObject data) {
						try {
							JSONArray jsonArry = data.getJSONArray("rows");
							// A login counts as successful only when rows is non-empty; only the
							// first row is used.
							if(jsonArry.length()>0){
								JSONObject jsonobj = jsonArry.getJSONObject(0);
								String usercode=jsonobj.getString("usercode");
								String username=jsonobj.getString("username");
								String userphone=jsonobj.getString("userphone");
								String useremail=jsonobj.getString("useremail");
								String userphoto=jsonobj.getString("userphoto");
								
								// 保存用户信息
								SharedPreferences settings = MainActivity_wd.this.getSharedPreferences(
										 GlobalDefine.PREFS_NAME, MODE_PRIVATE);
								 SharedPreferences.Editor editor = settings.edit();
								 editor.putString("usercode", usercode);
								 // The password is removed rather than stored; only the profile
								 // fields returned by the server are kept.
								 editor.remove("pwd");
								 editor.putString("username", username);
								 editor.putString("userphone", userphone);
								 editor.putString("useremail", useremail);
								 editor.putString("userphoto", userphoto);
								 editor.commit();
								 
								// 加载登陆数据
								LoadUserDate();
								 
								// 关闭登录窗口
								loginWindow.dismiss();
							}else
							{
								Toast.makeText(MainActivity_wd.this, "登录失败！" , Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(MainActivity_wd.this, "登录失败！" , Toast.LENGTH_SHORT).show();
						}
					}
				}
		
		// 请求个人信息
		private class MyMsg extends AsyncTask<String, Integer, JSONObject> {
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected JSONObject doInBackground(String... params) {
						try {
							return TwmoaClient.MyMsgServlet(params[0]);
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}
					}

					@Override
					protected void onCancelled() {
					}

					@Override
					protected void onPostExecute(JSONObject data) {
						try {
							// A null result or missing key is only logged. The views keep their
							// layout text and no toast is shown.
							JSONArray jsonArry = data.getJSONArray("rows");
							// An empty rows array leaves the views unchanged.
							if(jsonArry.length()>0){
								JSONObject jsonobj = jsonArry.getJSONObject(0);
								String username=jsonobj.getString("username");
								// The displayed name is always this fixed string. The getString
								// above still makes a missing username key abort the whole update.
								username = "匿名用户";
								String isinvalidstr=jsonobj.getString("isinvalidstr");
								String enddate=jsonobj.getString("enddate");
								String surpluschapternumber=jsonobj.getString("surpluschapternumber");
								
								MainActivity_wd.this.username.setText(username);
								MainActivity_wd.this.kaitong.setText(isinvalidstr);
								MainActivity_wd.this.shijian.setText(enddate);
								MainActivity_wd.this.zhangjie.setText(surpluschapternumber);
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
}
