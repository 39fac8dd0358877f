/*
 * Signs a user in. login_click passes the two field values to the login task. When the reply
 * contains a non-empty "rows" array, the first row's profile fields are saved to the shared
 * preferences file and the activity finishes with RESULT_OK.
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

public class LoginActivity extends Activity{
	EditText eusercode=null;
	EditText epwd=null; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		eusercode=(EditText) findViewById(R.id.usercode);
		epwd=(EditText) findViewById(R.id.pwd);
	}
	/**
	 * The input is sent exactly as typed, including empty values.
	 */
	public void login_click(View v){
		String usercode=eusercode.getText().toString();
		String pwd=epwd.getText().toString();
		new login().execute(usercode,pwd);
	}

private class login extends AsyncTask<String, Integer, JSONObject> {

	protected JSONObject doInBackground(String... arg0) {
		try {
			return TwmoaClient.Login(arg0[0], arg0[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onCancelled() {

	}

	protected void onPreExecute() {

	}

	protected void onPostExecute(JSONObject result) {
		// 请求失败时没有返回结果
		if (result == null) {
			Toast.makeText(LoginActivity.this, "登录失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONArray rows = result.getJSONArray("rows");
			// Only the first row is used; an empty array means the credentials were rejected.
			if (rows.length() > 0) {
				
				JSONObject item = rows.getJSONObject(0);
				String usercode=item.getString("usercode");
				String username=item.getString("username");
				String userphone=item.getString("userphone");
				String useremail=item.getString("useremail");
				String userphoto=item.getString("userphoto");
				SharedPreferences settings = getSharedPreferences(GlobalDefine.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("usercode", usercode);
				// Drops any stored "pwd" entry, so no password stays in preferences after login.
				editor.remove("pwd");
				editor.putString("username", username);
				editor.putString("userphone", userphone);
				editor.putString("useremail", useremail);
				editor.putString("userphoto", userphoto);
				// A missing field throws before this point, so nothing is committed in that case.
				editor.commit();
				
				// Tells a caller that started this activity for a result that login succeeded.
				LoginActivity.this.setResult(RESULT_OK);
				LoginActivity.this.finish();
			} else {
				Toast.makeText(LoginActivity.this, "用户名或密码错误！", Toast.LENGTH_SHORT).show();
			} 
		} catch (JSONException e) {
			
			e.printStackTrace();
			Toast.makeText(LoginActivity.this, "登录失败！", Toast.LENGTH_SHORT).show();
		}
		
	}
}
}
