/*
 * Lets the user pick a VIP plan and one of three payment channels, creates an order on the server
 * through TwmoaClient, then hands that order to the matching payment SDK. onCreate reads the
 * stored user code and fills l_vipmsg from getVipMSG, preselecting the first plan. The onclick_*
 * handlers set paymentchannel, and tijiao_onclick starts the order task for that channel. Each
 * order task saves the server's recordnumber in a static field. On success, mHandler (channels 1
 * and 3) runs setinfoMSG with that number, while the static methodB acts on the last created
 * instance from a string result code.
 */
package com.jalmerio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.CustomProgressDialog;
import com.jalmerio.utils.GlobalDefine;
import com.jalmerio.utils.MD5;
import com.jalmerio.utils.PayResult;
import com.jalmerio.utils.WxUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zendarel.sdk.api.MiguSdk;
import com.zendarel.sdk.api.PayCallBack;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class VIPzfActivity extends Activity {

	/**
	 * Set to this in onCreate; the tasks and mHandler use it for toasts, inflating and resources.
	 */
	Context context;

	/**
	 * Rows for channels 1, 2 and 3; the onclick_* handlers keep exactly one of them drawn with
	 * check_true, matching paymentchannel.
	 */
	LinearLayout l_zfzfb;
	LinearLayout l_zfwx;
	LinearLayout l_zfmgdm;
	/**
	 * Holds one inflated vipms_item per plan; selectviptype_onclick walks its children to move the
	 * check mark.
	 */
	LinearLayout l_vipmsg;

	/**
	 * Read from shared preferences in LoadUserDate, so it is "" when no usercode was stored.
	 */
	String uscode = "";
	/**
	 * Selected plan code, set to the first plan when the list loads and changed by
	 * selectviptype_onclick; stays "" if the list never loads or is empty.
	 */
	String vipcode = "";

	/**
	 * Created lazily and set back to null on stop, so the next start builds a new dialog with its
	 * own message.
	 */
	private CustomProgressDialog progressDialog = null;

	/**
	 * 支付切换
	 */
	String paymentchannel = "1";

	// 支付宝
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Message what codes for mHandler: SDK_PAY_FLAG carries the result map from PayTask.payV2, and
	 * this one carries the statusCode string from the MiguSdk callback.
	 */
	private static final int MIGU_PAY_FLAG = 2;
	/**
	 * Set in each onCreate and read by methodB, so it always points at the most recently created
	 * activity.
	 */
	public static VIPzfActivity instance = null;
	/**
	 * Static and shared by all instances; overwritten by each successful order reply and read when
	 * a payment succeeds, so it refers to the latest order created.
	 */
	static String recordnumber = "";

	/**
	 * Created on the main thread with the activity, so messages from the pay thread or the SDK
	 * callback are handled there, where toasts and AsyncTask.execute may run.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT)
							.show();
					// Confirms the order on the server; the activity closes only if that reply's
					// type is "ok".
					new setinfoMSG().execute(recordnumber);

				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT)
							.show();

				}
				break;
			}
			case MIGU_PAY_FLAG: {
				String resultCode = (String) msg.obj;
				// "1000" is treated as success and "2001" as a cancel; anything else, including
				// null, shows the failure toast, since TextUtils.equals accepts null.
				if (TextUtils.equals(resultCode, "1000")) {
					Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
					new setinfoMSG().execute(recordnumber);
				} else if (TextUtils.equals(resultCode, "2001")) {
					Toast.makeText(context, "支付取消", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}
		}

	};

	/**
	 * Created only when the channel-2 order succeeds, before WxPayTask starts, because
	 * WxPayTask.onPostExecute calls registerApp and sendReq on it.
	 */
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vipzf);

		context = this;
		instance = this;

		l_zfzfb = (LinearLayout) findViewById(R.id.l_zfzfb);
		l_zfwx = (LinearLayout) findViewById(R.id.l_zfwx);
		l_zfmgdm = (LinearLayout) findViewById(R.id.l_zfmgdm);
		l_vipmsg = (LinearLayout) findViewById(R.id.l_vipmsg);

		// Must run before any order task, since uscode is the first parameter of every order
		// request.
		LoadUserDate();

		// The argument is ignored; getVipMSG takes no input.
		new getVipMSG().execute("");

	}

	/**
	 * Checks the l_zfzfb row, clears the other two and selects channel "1"; onclick_wx and
	 * onclick_mgdm do the same for "2" and "3".
	 */
	public void onclick_zfb(View v) {
		l_zfzfb.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_true));
		l_zfwx.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_false));
		l_zfmgdm.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_false));

		paymentchannel = "1";
	}

	public void onclick_wx(View v) {
		l_zfzfb.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_false));
		l_zfwx.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_true));
		l_zfmgdm.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_false));

		paymentchannel = "2";
	}

	public void onclick_mgdm(View v) {
		l_zfzfb.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_false));
		l_zfwx.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_false));
		l_zfmgdm.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_true));

		paymentchannel = "3";
	}

	public void selectviptype_onclick(View view) {
		// Reads the plan code from the t_vipcode text of the clicked row, which getVipMSG filled.
		vipcode = ((TextView) view.findViewById(R.id.t_vipcode)).getText()
				.toString();

		LinearLayout l_onbiand = ((LinearLayout) view
				.findViewById(R.id.l_onbiand));

		ViewGroup gp1 = l_vipmsg;
		// Every row is cleared first so that only the clicked row ends up checked; each child must
		// be a vipms_item containing l_onbiand, or the cast or lookup throws.
		for (int i = 0; i < gp1.getChildCount(); i++) {
			((LinearLayout) gp1.getChildAt(i).findViewById(R.id.l_onbiand))
					.setBackgroundDrawable(context.getResources().getDrawable(
							R.drawable.check_false));

		}
		l_onbiand.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.check_true));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.zjzf, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 加载用户信息
	 */
	private void LoadUserDate() {
		SharedPreferences mSharedPreferences = getSharedPreferences(
				GlobalDefine.PREFS_NAME, MODE_PRIVATE);

		// Falls back to "" when the key is missing.
		uscode = mSharedPreferences.getString("usercode", "");
	}

	public void tijiao_onclick(View view) {
		// The three ifs cannot both match, since paymentchannel holds one value. Every branch
		// sends (uscode, vipcode, channel, extra) to TwmoaClient.getinfoMSG, and vipcode is sent
		// as is, even if empty.
		if ("1".equals(paymentchannel)) {
			new getinfoMSG().execute(uscode, vipcode, paymentchannel, "");
		}

		if ("2".equals(paymentchannel)) {

			// Only channel 2 fills the fourth parameter, with the device IP from WxUtil.
			String mIp = WxUtil.getIPAddress(context);
			new getinfowxMSG().execute(uscode, vipcode, paymentchannel, mIp);
		}

		if ("3".equals(paymentchannel)) {
			new GetPayInfoMsg().execute(uscode, vipcode, paymentchannel, "");
		}

	}

	/**
	 * 显示dialog
	 */
	private void startProgressDialog(String mess) {
		// The message is applied only when the dialog is created, so calling this again while a
		// dialog is showing keeps the first message.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(mess);
		}

		progressDialog.show();
	}

	/**
	 * 关闭dialog
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulling the field lets the next startProgressDialog create a fresh dialog and set
			// its new message.
			progressDialog = null;
		}
	}

	/**
	 * Loads the plan list in the background; onPostExecute inflates one vipms_item per entry of
	 * the reply's rows array.
	 */
	private class getVipMSG extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jo = null;
			try {
				jo = TwmoaClient.getVipMSG();

			} catch (Exception e) {
				jo = null;
				e.printStackTrace();
			}

			return jo;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {

			try {
				// A null reply or a missing field throws here and is only logged, leaving l_vipmsg
				// empty and vipcode unchanged.
				JSONArray json = jo.getJSONArray("rows");

				for (int i = 0; i < json.length(); i++) {
					// This local shadows the field, so the field is written through
					// VIPzfActivity.this below.
					String vipcode = json.getJSONObject(i).getString("vipcode");
					String vipname = json.getJSONObject(i).getString("vipname");

					View frlcom = LayoutInflater.from(context).inflate(
							R.layout.vipms_item, null);

					LinearLayout l_onbiand = ((LinearLayout) frlcom
							.findViewById(R.id.l_onbiand));

					((TextView) frlcom.findViewById(R.id.t_vipname))
							.setText(vipname);

					((TextView) frlcom.findViewById(R.id.t_vipcode))
							.setText(vipcode);

					// Preselects the first plan so that a submit without tapping a plan still
					// sends a code. Example: rows [{vipcode "A"}, {vipcode "B"}] leaves vipcode
					// "A" with the first row checked.
					if (i == 0) {
						VIPzfActivity.this.vipcode = vipcode;
						l_onbiand.setBackgroundDrawable(context.getResources()
								.getDrawable(R.drawable.check_true));
					}

					l_vipmsg.addView(frlcom);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 创建信息
	 */
	private class getinfoMSG extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			startProgressDialog("生成订单..");
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jo = null;
			try {
				// Parameters in order: user code, plan code, channel "1", empty extra.
				jo = TwmoaClient.getinfoMSG(params[0], params[1], params[2],
						params[3]);

			} catch (Exception e) {
				jo = null;
				e.printStackTrace();
			}

			return jo;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			try {

				String ms = jo.getString("type");

				// On "ok", msg is the order string for PayTask.payV2 and recordnumber is kept for
				// the later confirmation; any other type only shows a toast.
				if ("ok".equals(ms)) {
					/**
					 * 接口调用成功
					 */
					final String msg = jo.getString("msg");
					recordnumber = jo.getString("recordnumber");
					

					// The result goes back through mHandler because this thread cannot touch
					// views.
					Runnable payRunnable = new Runnable() {

						@Override
						public void run() {
							PayTask alipay = new PayTask(VIPzfActivity.this);
							Map<String, String> result = alipay.payV2(msg, true);
							Log.i("msp", result.toString());

							// This Message shadows the order string msg; payV2 has already used
							// that string by this point.
							Message msg = new Message();
							msg.what = SDK_PAY_FLAG;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					};

					// 必须异步调用
					Thread payThread = new Thread(payRunnable);
					payThread.start();

				} else {

					String error = jo.getString("msg");

					Toast.makeText(context, "订单生产失败,请稍后再试！",
							Toast.LENGTH_SHORT).show();

				}

				// Closes the dialog as soon as the pay thread starts, not when the payment
				// finishes.
				stopProgressDialog();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 创建信息
	 */
	private class getinfowxMSG extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			startProgressDialog("生成订单..");
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jo = null;
			try {
				jo = TwmoaClient.getinfoMSG(params[0], params[1], params[2],
						params[3]);

			} catch (Exception e) {
				jo = null;
				e.printStackTrace();
			}

			return jo;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			// Closed before the result is read, so WxPayTask's onPreExecute creates a new dialog
			// showing its own message.
			stopProgressDialog();

			try {

				String ms = jo.getString("type");

				if ("ok".equals(ms)) {
					/**
					 * 接口调用成功
					 */
					final String msg = jo.getString("msg");
					recordnumber = jo.getString("recordnumber");
					

					// Must be set before WxPayTask reaches onPostExecute, which uses api.
					api = WXAPIFactory.createWXAPI(context,
							"YOUR_WX_APP_ID");

					// The server's msg string is passed on to TwmoaClient.unifiedorder, which
					// returns XML.
					new WxPayTask().execute(msg);

				} else {

					String error = jo.getString("msg");

					Toast.makeText(context, "订单生产失败,请稍后再试！",
							Toast.LENGTH_SHORT).show();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Turns the server order string into a signed PayReq and hands it to the IWXAPI created in
	 * getinfowxMSG.
	 */
	private class WxPayTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String xml = null;
			try {
				xml = TwmoaClient.unifiedorder(params[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return xml;
		}

		@Override
		protected void onPreExecute() {
			startProgressDialog("支付启动中..");
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				if (result != null && result.length() > 0) {

					JSONObject json = null;

					// CDATA markers are stripped so XML.toJSONObject yields plain values. Example:
					// <prepay_id><![CDATA[abc]]></prepay_id> becomes <prepay_id>abc</prepay_id>.
					result = result.replaceAll("<!\\[CDATA\\[", "");
					result = result.replaceAll("\\]\\]>", "");
					try {
						json = XML.toJSONObject(result);
					} catch (JSONException e) {
						Log.e("JSON exception", e.getMessage());
						e.printStackTrace();
					}

					Map<String, String> resultunifiedorder = new HashMap<String, String>();

					// A top-level retcode key marks an error reply read from retmsg; otherwise the
					// fields sit under the root element "xml".
					if (json != null && !json.has("retcode")) {
						JSONObject r = (JSONObject) json.get("xml");

						PayReq req = new PayReq();
						req.appId = "YOUR_WX_APP_ID"; // appid
						req.partnerId = "YOUR_WX_MCH_ID"; // 商户号
						req.prepayId = r.getString("prepay_id");// 这里就是后台返回的，微信服务下单时需要的prepay_id
						req.nonceStr = WxUtil.genNonceStr();
						req.packageValue = "Sign=WXPay";
						// Seconds, not milliseconds. Example: 123456789 ms gives "123456".
						req.timeStamp = String.valueOf(Calendar
								.getInstance().getTimeInMillis() / 1000);

						// The map repeats the six request fields under the lower-case names used
						// for signing, with the same values, so the signature matches what the
						// request carries.
						resultunifiedorder.put("appid", "YOUR_WX_APP_ID");
						resultunifiedorder.put("partnerid", "YOUR_WX_MCH_ID");
						resultunifiedorder.put("prepayid", req.prepayId);
						resultunifiedorder.put("package", "Sign=WXPay");
						resultunifiedorder.put("noncestr", req.nonceStr);
						resultunifiedorder.put("timestamp", req.timeStamp);

						// sign is the MD5 of WxUtil.formatUrlMap's output over the map above.
						req.sign = MD5.getMessageDigest(WxUtil
								.formatUrlMap(resultunifiedorder, false,
										false).getBytes());

						Toast.makeText(VIPzfActivity.this, "正常调起支付",
								Toast.LENGTH_SHORT).show();// 提示语
						// 调用微信支付api处理接下来支付
						api.registerApp("YOUR_WX_APP_ID");
						api.sendReq(req);

					} else {
						Log.d("PAY_GET",
								"返回错误" + json.getString("retmsg"));

						Toast.makeText(VIPzfActivity.this,
								"返回错误" + json.getString("retmsg"),
								Toast.LENGTH_SHORT).show();
					}

				} else {
					Log.d("PAY_GET", "服务器请求错误");
					Toast.makeText(VIPzfActivity.this, "服务器请求错误",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Outside the try, so the dialog closes on every path, including after a caught
			// exception.
			stopProgressDialog();
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Channel 3: the same order request as getinfoMSG, then MiguSdk.pay with recordnumber and the
	 * order string.
	 */
	private class GetPayInfoMsg extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			startProgressDialog("生成订单..");
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jo = null;
			try {
				jo = TwmoaClient.getinfoMSG(params[0], params[1], params[2],
						params[3]);

			} catch (Exception e) {
				jo = null;
				e.printStackTrace();
			}

			return jo;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			try {

				String ms = jo.getString("type");

				if ("ok".equals(ms)) {
					/**
					 * 接口调用成功
					 */
					final String msg = jo.getString("msg");
					recordnumber = jo.getString("recordnumber");

					Runnable payRunnable = new Runnable() {

						@Override
						public void run() {
							MiguSdk.pay(VIPzfActivity.this, recordnumber, msg, "", "YOUR_PLATFORM_CODE", "", "", new PayCallBack.IPayCallback() {
								@Override
								public void onResult(int resultCode, String statusCode, String message) {
									// The callback posts statusCode to mHandler, so the result is
									// handled on the main thread whatever thread the SDK calls
									// back on.
									mHandler.obtainMessage(MIGU_PAY_FLAG, statusCode).sendToTarget();
								}
							});
						}
					};
					// run() is called directly, so MiguSdk.pay starts on the main thread inside
					// onPostExecute, unlike the channel-1 path, which starts a Thread.
					payRunnable.run();

				} else {

					String error = jo.getString("msg");

					Toast.makeText(context, "订单生产失败,请稍后再试！",
							Toast.LENGTH_SHORT).show();

				}

				stopProgressDialog();

			} catch (Exception e) {
				// A null or malformed reply also ends here, so the user still sees the failure
				// toast.
				Toast.makeText(context, "订单生产失败,请稍后再试！", Toast.LENGTH_SHORT)
						.show();
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				// Closes the dialog if the task is cancelled before onPostExecute.
				stopProgressDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 修改信息
	 */
	public class setinfoMSG extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jo = null;
			try {
				jo = TwmoaClient.setinfoMSG(params[0]);

			} catch (Exception e) {
				jo = null;
				e.printStackTrace();
			}

			return jo;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			// Only type "ok" sets RESULT_OK with an empty Intent and finishes; any other reply
			// leaves the activity open without a message.
			try {

				String ms = jo.getString("type");

				if ("ok".equals(ms)) {
					/**
					 * 接口调用成功
					 */

					Intent resultIntent = new Intent();

					setResult(RESULT_OK, resultIntent);
					VIPzfActivity.this.finish();

				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 处理支付结果
	 */
	public static void methodB(String jzfcg) {
		// Acts on instance. "0" toasts success, sets RESULT_OK and finishes, "-1" and "-2" only
		// toast, and any other code does nothing. Unlike mHandler, this path does not run
		// setinfoMSG.
		if ("0".equals(jzfcg)) {
			Toast.makeText(VIPzfActivity.instance, "支付成功", Toast.LENGTH_SHORT)
					.show();

			Intent resultIntent = new Intent();

			VIPzfActivity.instance.setResult(RESULT_OK,
					resultIntent);
			VIPzfActivity.instance.finish();
		}

		if ("-1".equals(jzfcg)) {
			Toast.makeText(VIPzfActivity.instance, "支付失败", Toast.LENGTH_SHORT)
					.show();
		}

		if ("-2".equals(jzfcg)) {
			Toast.makeText(VIPzfActivity.instance, "用户取消vip", Toast.LENGTH_SHORT)
					.show();
		}

	}
}
