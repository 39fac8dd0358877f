/*
 * Shows a payment web page in a WebView and completes membership purchases for it, recording each
 * success in the RightsRestrict ledger. Page scripts reach the app through a JavaScript bridge
 * named "app" that is given mHandler, and messages sent to mHandler pick a flow by msg.what. The
 * SDK flows call MiguSdk.pay directly and, on success, queue a pending credit valid for 365 days.
 * The WAP flow polls OrderService on a Timer until the server reports an orderId, then posts back
 * to the handler, which confirms the prepared order and reloads the page. One Timer serves all
 * polls and is cancelled in onDestroy.
 */
package com.zendarel.sdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalmerio.R;
import com.jalmerio.activity.BaseActivity;
import com.zendarel.sdk.api.MiguSdk;
import com.zendarel.sdk.api.PayBean;
import com.zendarel.sdk.api.PayCallBack;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WapPayActivity extends BaseActivity implements View.OnClickListener {
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	private WebView mWebView;

	private TextView mTitle;

	/**
	 * Values for msg.what; the two WAP codes both lead to allWapPay.
	 */
	public static final int HANDLER_DIANBO_SDK_PAY = 1;
	
	public static final int HANDLER_BAOYUE_SDK_PAY = 2;

	public static final int HANDLER_DIANBO_WAP_PAY = 3;
	
	public static final int HANDLER_BAOYUE_WAP_PAY = 5;

	/**
	 * Starts polling the order service for a WAP payment, and the poll later posts one of the WAP
	 * codes.
	 */
	public static final int HANDLER_TIMER_CHECK = 6;

	/**
	 * A single Timer thread runs every polling task; once onDestroy cancels it, nothing can be
	 * scheduled on it again.
	 */
	private Timer mTimer = new Timer();

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage and the WebView
	 * calls it makes run there, and the timer thread sends its results here for that reason.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();

			switch (msg.what) {
				case HANDLER_DIANBO_SDK_PAY:
				{
					dianboPay(msg);
				}
					break;
				case HANDLER_BAOYUE_SDK_PAY:
				{
					baoyuePay(msg);
				}
				break;
				case HANDLER_DIANBO_WAP_PAY:
				{
					allWapPay(msg);
				}
				break;
				case HANDLER_BAOYUE_WAP_PAY:
				{
					allWapPay(msg);
				}
				break;
				case HANDLER_TIMER_CHECK:
				{
					orderCheckTimer(msg);
				}
				break;
			}
		}

		// Single-purchase SDK flow: reads the Bundle fields and starts the pay SDK; the callback
		// shows a toast for every outcome, and only result 1 writes to the ledger.
		private void dianboPay(Message msg) {
			Bundle data = msg.getData();
			String orderId                = data.getString("orderId");
			String orderType                = data.getString("orderType");
			String productId                = data.getString("productId");
			String paycode                = data.getString("paycode");

			String price                 = data.getString("price");
			int amount                 = data.getInt("amount");
            MiguSdk.pay(WapPayActivity.this, orderId,
                    paycode, price, "YOUR_PLATFORM_CODE", "", "", new PayCallBack.IPayCallback() {
                        @Override
                        public void onResult(int resultCode, String cpOrderID, String message) {
							logger.debug("pay: resultCode={}, statusCode={}, message={}",resultCode,cpOrderID,message);
							RightsRestrict rr = new RightsRestrict(WapPayActivity.this);
							String toastMessage;
							switch (resultCode) {
								case 1: // 成功
								{
									
									// The credit runs from now to 365 days later; preInc only
									// queues it, so commitInc must still run before remainAmount
									// counts it.
									Date today = new Date();
									Date next = DateTimeUtil.offsetDay(today,365);
									rr.preInc(paycode,orderType,orderId, amount, DateTimeUtil.getLongFormat(today),DateTimeUtil.getLongFormat(next));									
									toastMessage = "会员购买成功！";
									reload();
								}
									break;
								case 2: // 失败
								{
									toastMessage = "会员购买失败！提示：" + message;
								}
									break;
								case 3: // 取消
									toastMessage = "会员购买取消！";
									break;
								default:
									toastMessage = "会员购买失败！提示：" + message;

							}
							Toast.makeText(WapPayActivity.this, toastMessage,
									Toast.LENGTH_SHORT).show();
                        }
			});
		}

		// Monthly flow: builds a PayBean for the SDK and, on success, queues the same 365-day
		// credit and also records the product code and amount through setMemberParams.
		private void baoyuePay(Message msg) {
			Bundle data = msg.getData();
			String orderId                = data.getString("orderId");
			String orderType                = data.getString("orderType");
			String productId                = data.getString("productId");
			String productCode                = data.getString("productCode");
			String paycode                = data.getString("paycode");
			String price                 = data.getString("price");
			int amount                 = data.getInt("amount");
			PayBean paybean = new PayBean();
			paybean.setProductId(productId);
			paybean.setCpId("YOUR_CP_ID");
			paybean.setChannelId("YOUR_CHANNEL_ID");
			paybean.setFee(price);
			paybean.setOrderId(orderId);
			paybean.setSpCode("YOUR_SP_CODE");//sp编号
			paybean.setOperType("0");
			paybean.setSyn(false);
			paybean.setReservedParam2("");//用户提示码
			paybean.setPlatfromCode("YOUR_PLATFORM_CODE");

			MiguSdk.pay(WapPayActivity.this, paybean,
						"", "", new PayCallBack.IPayCallback() {
						@Override
						public void onResult(int resultCode, String cpOrderID, String message) {
							logger.debug("pay: resultCode={}, statusCode={}, message={}",resultCode,cpOrderID,message);
							RightsRestrict rr = new RightsRestrict(WapPayActivity.this);
							String toastMessage;
							switch (resultCode) {
								case 1: // 成功
								{
									
									Date today = new Date();
									Date next = DateTimeUtil.offsetDay(today,365);
									rr.preInc(paycode,orderType,orderId, amount, DateTimeUtil.getLongFormat(today),DateTimeUtil.getLongFormat(next));									
									// Writes product_code, is_auth_controller as "true" and
									// watch_num under fixed keys, replacing the values from any
									// earlier monthly purchase.
									rr.setMemberParams(productCode, true,amount);
									toastMessage = "会员包月购买成功！";
									reload();
								}
									break;
								case 2: // 失败
								{
									toastMessage = "会员包月购买失败！提示：" + message;
								}
									break;
								case 3: // 取消
									toastMessage = "会员包月购买取消！";
									break;
								default:
									toastMessage = "会员包月购买失败！提示：" + message;

							}
							Toast.makeText(WapPayActivity.this, toastMessage,
									Toast.LENGTH_SHORT).show();
						}});
		}

		// Schedules a task that asks OrderService for the order by transactionId, first after 6000
		// ms and then every 2000 ms, stopping once an orderId arrives or the attempt limit is
		// reached.
		private void orderCheckTimer(Message msg) {
			Bundle data = msg.getData();
			String paytype                = data.getString("payType");
			String transactionId                = data.getString("transactionId");
			String orderType                = data.getString("orderType");
			String productId                = data.getString("productId");
			final String paycode                = data.getString("paycode");
			final String price                 = data.getString("price");
			final int amount                 = data.getInt("amount");
			
			final OrderService orderService = new OrderService();
			TimerTask task = new TimerTask() {
				int count = 0;

				// count goes from 0 to 300 through the check, giving 301 queries, and the next run
				// cancels. At one query every 2 seconds after a 6-second delay, the last query
				// comes about 606 seconds in, near ten minutes.
				public void run() {
					// 大约运行10分钟后自动结束定时任务。
					if (count++ > 300) {
						cancel();
						logger.debug("定时检测已经超300次");
						return;
					}

					// 执行定时查询并且更新界面的方法。
					try {
						// This runs on the timer thread; any exception, such as a missing field,
						// is printed and the next tick tries again.
						JsonObject rs = orderService.getOrder(transactionId,null);
						String resultCode = rs.get("resultCode").getAsString();
						logger.debug(rs.toString());
						String result = rs.get("result").getAsString();
						// Success needs code "00" and a result that is not the literal text
						// "null"; the result is itself a JSON string holding orderId.
						if (resultCode.equals("00") && !result.equals("null")) {

							JsonParser parser = new JsonParser();  //创建JSON解析器  
							JsonObject o = parser.parse(result).getAsJsonObject(); //创建JsonObject对象
							String orderId = o.get("orderId").getAsString();

							// UI work must not run on the timer thread, so the data is copied into
							// a fresh Message for mHandler; these locals shadow the outer msg and
							// data.
							Message msg = new Message();
							// Type "0" selects the single-purchase code and anything else the
							// monthly code, though both reach allWapPay.
							if (orderType.equals("0")){
								msg.what = HANDLER_DIANBO_WAP_PAY;
							}
							else{
								msg.what = HANDLER_BAOYUE_WAP_PAY;
							}
							Bundle data = new Bundle();
							data.putString("transactionId", transactionId);
							data.putString("payType", "wap_pay");
							data.putString("orderId", orderId);
							data.putString("orderType", orderType);
							data.putString("productId", productId);
							data.putString("paycode", paycode);
							data.putString("price", price);
							data.putInt("amount", amount);

							msg.setData(data);
							mHandler.sendMessage(msg);

							// Cancelling only this task stops its polling while the shared Timer
							// keeps running any other tasks.
							cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			mTimer.schedule(task, 6000, 2 * 1000);
		}

		// Completes a WAP purchase: confirmOrder moves the prepared entry for transactionId into
		// the pay code's pending queue with the server's orderId, then the page reloads and a
		// dialog offers the follow-up page. If no prepared entry matches, confirmOrder does
		// nothing and the dialog still appears.
		private void allWapPay(Message msg) {
			Bundle data = msg.getData();
			String paytype                = data.getString("payType");
			String transactionId                = data.getString("transactionId");
			String orderId                = data.getString("orderId");
			String orderType                = data.getString("orderType");
			String productId                = data.getString("productId");
			String paycode                = data.getString("paycode");

			String price                 = data.getString("price");
			int amount                 = data.getInt("amount");

			RightsRestrict rr = new RightsRestrict(WapPayActivity.this);
			rr.confirmOrder(transactionId, orderId, true);
			
			reload();
			new AlertDialog.Builder(WapPayActivity.this)
					.setTitle("提示")
					.setMessage("恭喜您，购买成功。请点击领取促销权益！")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Appending the current time makes each load a distinct URL.
									mWebView.loadUrl("http://pay.example/member_wadm_wappay.html?"
											+ System.currentTimeMillis());

								}
							}).create().show();
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		init();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling stops every polling task, so none posts to the handler after the activity is
		// gone.
		if(mTimer != null) {
			mTimer.cancel();
		}
	}

	/**
	 * 加载和初始化
	 */
	public void init() {

		// Makes the back area visible, with this activity as its click listener.
		View leftView = super.findViewById(R.id.ll_left);
		leftView.setVisibility(View.VISIBLE);
		leftView.setOnClickListener(this);
		this.mTitle = (TextView) super.findViewById(R.id.tvTitle);

		Intent intent = this.getIntent();
		// The start page comes from the launching intent's "url" extra; shouldOverrideUrlLoading
		// reads it again to allow its host.
		String url = intent.getStringExtra("url");

		initWebView(url);
	}

	private void initWebView(String url) {
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings settings = mWebView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		settings.setDefaultTextEncodingName("UTF-8");
		settings.setLoadsImagesAutomatically(true); // 是否自动加载图片

		mWebView.setWebViewClient(new webViewClient());
		mWebView.setWebChromeClient(new WebViewChromeClient());

		// 设置js支持
		settings.setJavaScriptEnabled(true);
		// Exposes the bridge to page scripts as the global "app" and gives it mHandler, the
		// handler whose codes are listed above.
		mWebView.addJavascriptInterface(new WebAppInterface(this, mWebView,mHandler),
				"app");

		// 远程js调试
		if (Build.VERSION.SDK_INT >= 19) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		logger.debug("网页加载url为： {}", url);
		mWebView.loadUrl(url);
	}

	public void reload(){
		mWebView.reload();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request 1001 with a granted first permission is handled; the device ID is then
		// cached through setIMEI, so getIMEI returns it without checking again.
		if (requestCode == 1001 && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) WapPayActivity.this.getSystemService(WapPayActivity.this.TELEPHONY_SERVICE);
			String IMEI = tm.getDeviceId();

			RightsRestrict rr = new RightsRestrict(WapPayActivity.this);
			rr.setIMEI(IMEI);
		}
	}

	public void onBackBtnClick(View view) {
		onCloseBtnClick(null);
	}

	public void onCloseBtnClick(View view) {
		this.finish();

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the activity rather than stepping back through WebView history;
		// returning true consumes the key, while other keys return false without calling the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackBtnClick(null);
			return true;
		}
		return false;
	}

	class WebViewChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

		}

		@Override
		// 当网页标题收到响应时，设置Activity的标题为网页的标题
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Empty titles are ignored, so the previous title stays.
			if (!title.isEmpty()) {
				mTitle.setText(title);
			}
		}
	}

	private class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.debug("加载的url: {}", url);
			// getHost is null for schemes such as tel: or mailto:, but the prefix checks below run
			// first and catch those.
			String host = Uri.parse(url).getHost();
			// mailto:, geo:0,0?q= and tel: targets, and any host that is neither the fixed payment
			// host nor the launch page's host, go to an external viewer; everything else loads in
			// place. Returning true in both cases stops the WebView from loading the URL by
			// itself.
			if (url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")
					|| url.startsWith("tel:") || !("pay.example".equals(host) || Uri.parse(getIntent().getStringExtra("url")).getHost().equals(host))) {
				// 如果是调用 邮件、地理位置、电话 等，或本应用页面（启动页面与支付页面的主机）以外的网页，调用相应的activity
				logger.debug("调用邮件、地理位置、电话或外站网页调用相应activity");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);

			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
