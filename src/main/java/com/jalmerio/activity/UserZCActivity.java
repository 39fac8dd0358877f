/*
 * Registers a user by phone number, SMS verification code and password, then saves the returned
 * profile. zc_gtyzclick sends the phone number through the yzm task to request a code; zc_click
 * checks the three fields and starts the zc task with the phone number reused as user ID, user
 * name and phone. When a profile row comes back, zc writes it to the same shared preferences the
 * splash screen seeds, removes any stored password and finishes with RESULT_OK; otherwise a toast
 * explains the failure from the server's msg code.
 */
package com.jalmerio.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.GlobalDefine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserZCActivity extends Activity {
	EditText t_usercode = null;
	EditText t_yzm = null;
	EditText t_pwd = null;
	String x = "0";

	
	@Override
	protected void onCreate (Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zc);

		t_usercode = (EditText)findViewById(R.id.t_usercode);
		t_yzm = (EditText) findViewById(R.id.t_yzm);
		t_pwd = (EditText) findViewById(R.id.t_pwd);
	}
	
	
	//注册
	public void zc_click(View v)
	{
		// Fields are checked in the order phone, password, code, and only the first empty one is
		// reported.
		String usercode = t_usercode.getText().toString();
		if("".equals(usercode))
		{
			Toast.makeText(UserZCActivity.this, "请先填写手机号码！！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String pwd = t_pwd.getText().toString();
		if("".equals(pwd))
		{
			Toast.makeText(UserZCActivity.this, "请先填写密码！！", Toast.LENGTH_SHORT).show();
			return;
		}
		// A new task per click, since an AsyncTask instance can run only once; if the code check
		// below fails, this task is never executed.
		zc registerTask = new zc();
		
		
		String yzm = t_yzm.getText().toString();
		if("".equals(yzm))
		{
			Toast.makeText(UserZCActivity.this, "请先填写验证码！！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Argument order must match the indices read in zc.doInBackground: ID, name, password,
		// phone, email, code.
		registerTask.execute(
				usercode, // 用户ID
				usercode,//用户名
				pwd,//密码
				usercode,//电话
				"",//email
				yzm
		);
	}
	//获验证码
	public void zc_gtyzclick (View v) {
		String usercode = t_usercode.getText().toString();
		if("".equals(usercode))
		{
			Toast.makeText(UserZCActivity.this, "请先填写手机号码！！", Toast.LENGTH_SHORT).show();
			return;
		}
		else
		{
			yzm codeTask = new yzm();
			codeTask.execute(
					usercode // 用户ID
				
			);
		}
	}
	
	private class yzm extends AsyncTask<String, Integer, JSONObject> {

	       @Override
	        protected void onCancelled() {
	        	
	        }
	 
	        
	        @Override
	        protected JSONObject doInBackground(String... params) {
	            try {
					// Exceptions are logged and become a null result, reported as failure in
					// onPostExecute.
					return TwmoaClient.getyzm(params[0]);
	                
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(JSONObject result) {
	            // 请求失败时没有返回结果
	            if (result == null) {
	                Toast.makeText(UserZCActivity.this, "获取验证码失败！", Toast.LENGTH_SHORT).show();
	                return;
	            }
	            try {
	            	
					// Any non-null reply counts as success; its contents are not inspected.
					Toast.makeText(UserZCActivity.this, "请查收短信！！", Toast.LENGTH_SHORT).show();
					
	            } catch (Exception e) {
	                e.printStackTrace();
	                Toast.makeText(UserZCActivity.this, "注册失败！", Toast.LENGTH_SHORT).show();
	            }

	        }

	        @Override
	        protected void onPreExecute() {
	        }
	        
	        

	        
	    }

	// 注册
	private class zc extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onCancelled() {

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				// Indices follow the execute call in zc_click; fewer than six arguments would
				// throw here and yield null.
				String usercode = params[0];
				String username = params[1];
				String pwd = params[2];
				String userphone = params[3];
				String useremail = params[4];
				String yzm = params[5];
				return TwmoaClient.userZC(usercode, username, pwd, userphone, useremail,yzm);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// 请求失败时没有返回结果
			if (result == null) {
				Toast.makeText(UserZCActivity.this, "注册失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
		
				// A missing rows key throws JSONException and ends in the generic failure toast.
				JSONArray m_jArry = result.getJSONArray("rows");
				if(m_jArry.length()>0){
					// Only the first row is used.
					JSONObject jo = m_jArry.getJSONObject(0);
						
					String usercode = jo.getString("usercode");
					String username = jo.getString("username");
					String userphone = jo.getString("userphone");
					String useremail = jo.getString("useremail");
					String userphoto = jo.getString("userphoto"); 
					
					
					SharedPreferences ssp = getSharedPreferences(GlobalDefine.PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor suser = ssp.edit();
					suser.putString("usercode", usercode);
					// No password is kept locally; this also clears any pwd saved earlier.
					suser.remove("pwd");
					suser.putString("username", username);
					suser.putString("userphone", userphone);
					suser.putString("useremail", useremail);
					suser.putString("userphoto", userphoto);
					// commit writes synchronously, so the profile is stored before the activity
					// finishes.
					suser.commit();
					
					
					setResult(RESULT_OK);
					finish();
					
				}
				else{
					// "1" means the name already exists and "2" a wrong verification code; "error"
					// and any other value give the generic failure toast.
					String msg = result.getString("msg"); 
					if("error".equals(msg))
					{
						Toast.makeText(UserZCActivity.this, "注册失败！", Toast.LENGTH_SHORT).show();
					}
					else if("1".equals(msg))
					{
						Toast.makeText(UserZCActivity.this, "用户名已存在！", Toast.LENGTH_SHORT).show();
					}
					else if("2".equals(msg))
					{
						Toast.makeText(UserZCActivity.this, "验证码错误！", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(UserZCActivity.this, "注册失败！", Toast.LENGTH_SHORT).show();
					}
					
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(UserZCActivity.this, "注册失败！", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
		}

	}
	

	
}
