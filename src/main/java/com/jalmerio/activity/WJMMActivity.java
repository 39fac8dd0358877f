/*
 * Password reset: the user enters a phone number, asks for a verification code, then submits the
 * number, a new password and the code. Two AsyncTasks call TwmoaClient off the main thread and
 * report on it with toasts, and a successful change closes the activity.
 */
package com.jalmerio.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WJMMActivity extends Activity {

	EditText t_usercode;
	EditText t_pwd;
	EditText t_yzm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wjmm);

		t_usercode = (EditText) findViewById(R.id.t_usercode);
		t_pwd = (EditText) findViewById(R.id.t_pwd);
		t_yzm = (EditText) findViewById(R.id.t_yzm);

	}

	/**
	 * Only an empty field is rejected; the number's format is not checked.
	 */
	public void zc_gtyzclick(View view) {
		String usercode = t_usercode.getText().toString();

		if ("".equals(usercode)) {
			Toast.makeText(WJMMActivity.this, "请先填写手机号码！！",
					Toast.LENGTH_SHORT).show();
		} else {
			new GetCodeTask().execute(usercode);
		}
	}

	/**
	 * Checks the number, the password and the code in that order and stops at the first empty one
	 * with its own toast. Text made only of spaces counts as filled.
	 */
	public void zc_click(View view) {
		/**
		 * 读取输入
		 */
		String usercode = t_usercode.getText().toString();

		if ("".equals(usercode)) {
			Toast.makeText(WJMMActivity.this, "请先填写手机号码！！",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String pwd = t_pwd.getText().toString();

		if ("".equals(pwd)) {
			Toast.makeText(WJMMActivity.this, "请先填密码！！",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String yzm = t_yzm.getText().toString();

		if ("".equals(yzm)) {
			Toast.makeText(WJMMActivity.this, "请先填写验证码！！",
					Toast.LENGTH_SHORT).show();
			return;
		}

		new ChangePasswordTask().execute(usercode, pwd, yzm);

	}

	/**
	 * 获取验证码
	 */
	private class GetCodeTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jo = null;
			try {
				jo = TwmoaClient.getyzm(params[0]);

			} catch (Exception e) {
				jo = null;
				e.printStackTrace();
			}

			return jo;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			// 请求失败时没有返回结果
			if (jo == null) {
				Toast.makeText(WJMMActivity.this, "获取验证码失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Any non-null reply counts as a sent code; its contents are not read.
			try {
				Toast.makeText(WJMMActivity.this, "请查收短信！！",
						Toast.LENGTH_SHORT).show();

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(WJMMActivity.this, "获取验证码失败！", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 修改密码
	 */
	private class ChangePasswordTask extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jo = null;
			try {
				// Parameters in order: user code, new password, verification code.
				jo = TwmoaClient.userxgmm(params[0], params[1], params[2]);

			} catch (Exception e) {
				jo = null;
				e.printStackTrace();
			}

			return jo;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			// 请求失败时没有返回结果
			if (jo == null) {
				Toast.makeText(WJMMActivity.this, "密码修改失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			try {

				// Success means rows has at least one element. A missing rows or msg key throws
				// JSONException, which shows the failure toast.
				if ((jo.getJSONArray("rows").length()) > 0) {
					/**
					 * 接口调用成功
					 */

					Toast.makeText(WJMMActivity.this, "密码修改该成功！",
							Toast.LENGTH_SHORT).show();
					WJMMActivity.this.finish();

				} else {

					String error = jo.getString("msg");

					// msg "1" means the user name does not exist and "2" means a wrong code;
					// "error" and any other value get the generic failure toast.
					if ("error".equals(error)) {
						Toast.makeText(WJMMActivity.this, "密码修改失败！",
								Toast.LENGTH_SHORT).show();
						return;
					}

					if ("1".equals(error)) {
						Toast.makeText(WJMMActivity.this, "用户名不存在！",
								Toast.LENGTH_SHORT).show();
						return;
					}

					if ("2".equals(error)) {
						Toast.makeText(WJMMActivity.this, "验证码错误！",
								Toast.LENGTH_SHORT).show();
						return;
					}

					Toast.makeText(WJMMActivity.this, "密码修改失败！",
							Toast.LENGTH_SHORT).show();

				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(WJMMActivity.this, "密码修改失败！", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
