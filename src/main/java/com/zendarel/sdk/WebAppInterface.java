/*
 * Bridges JavaScript in a WebView to native ordering, payment and navigation actions. The page
 * calls the annotated methods, mostly with pipe-separated strings. pay asks MiguSdk for an order
 * id and passes the result to the Handler as a Message. wappay collects a mobile number in a
 * dialog, creates an order on a background task, records it through RightsRestrict and loads the
 * returned pay URL into the same WebView. Every dialog flow shares mDialog, which dialogForMobile
 * sets and the button listeners dismiss and null, and UI work is posted with runOnUiThread because
 * bridge calls do not arrive on the main thread.
 */
package com.zendarel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmerio.R;
import com.zendarel.sdk.api.MiguSdk;
import com.zendarel.sdk.api.OrderIdBean;
import com.zendarel.sdk.api.OrderIdCallBack;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAppInterface {
	protected Logger logger = LoggerFactory.getLogger(getClass());

	protected Activity mContext;
	protected Handler mHandler;
	protected WebView mWebView;

	/**
	 * Dialog currently shown by dialogForMobile, or null once a button handler has dismissed it;
	 * handlers check for null so a tap after dismissal does nothing.
	 */
	protected DialogPlus mDialog = null;

	/**
	 * Keeps the activity for permissions, toasts and intents, the WebView that pay URLs and
	 * reloads target, and the Handler that receives order results.
	 */
	public WebAppInterface(Activity c, WebView w, Handler h) {
		mContext = c;
		mWebView = w;
		mHandler = h;
	}

	/**
	 * Expects buyType|paycode|amount|price|productId; for example 1|P01|1|6.00|A9 gives buyType 1,
	 * amount 1 and productId A9. Fewer than five fields throws ArrayIndexOutOfBoundsException, a
	 * non-numeric amount throws NumberFormatException, and null returns at once.
	 */
	@JavascriptInterface
	public void pay(String data) {

		String[] p = null;

		if (data == null)
			return;

		logger.debug(data);

		// The pipe is escaped because split takes a regular expression.
		p = data.split("\\|");

		final String buyType = p[0];
		final String paycode = p[1];
		final int amount = Integer.parseInt(p[2]);
		String price = p[3];
		final String productId = p[4];

		OrderIdBean oi = new OrderIdBean();
		oi.setOrderType(buyType);
		oi.setAppId(productId);
		oi.setChannelId("YOUR_CHANNEL_ID");
		oi.setPaycode(paycode);
		oi.setPayType("1002");

		logger.debug("productId:{}", productId);

		// the item price from the charge config overrides the passed-in price
		String tmp = FileUtil.readFromAssets(mContext, "Charge20.xml");
		// Each itemList child whose itemId equals paycode replaces price, so the last match wins;
		// with no match the price from data stays.
		Document doc = DomManager.parseData(tmp);
		java.util.List<Element> eles = doc.find("itemList").getChildren();
		for (Element ele : eles) {
			if (paycode.equals(ele.get("itemId")))
				price = ele.get("itemPrice");
		}

		if (buyType.equals("1")) {
			oi.setAppId(productId);
			oi.setOperType("0");
			oi.setCpId("YOUR_CP_ID");
		}

		// Without READ_PHONE_STATE the call only requests it together with SEND_SMS under request
		// code 1001 and returns, so the page has to call pay again after the grant.
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(mContext, new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS }, 1001);
			return;
		}
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// deviceId is only logged; it is not passed into the order request.
		String deviceId = telephonyManager.getDeviceId();
		logger.debug("imei={}", deviceId);

		// Copied to a final local because the anonymous callback can capture only effectively
		// final values and price is reassigned above.
		final String priceS = price;

		MiguSdk.getOrderId(mContext, oi, "", "", new OrderIdCallBack.IOrderIdCallback() {
			@Override
			public void onResult(int resultCode, String statusCode, String message, String bossid) {
				logger.debug("getOrderId: resultCode={}, statusCode={}, message={}, bossid={}", resultCode, statusCode, message, bossid);
				// resultCode 1 forwards the order to the Handler, 2 shows a toast with the
				// returned message, and any other code is ignored.
				switch (resultCode) {
				case 1: {
					Message msg = new Message();
					// buyType 1 routes to HANDLER_BAOYUE_SDK_PAY and any other buyType to
					// HANDLER_DIANBO_SDK_PAY.
					msg.what = buyType.equals("1") ? WapPayActivity.HANDLER_BAOYUE_SDK_PAY : WapPayActivity.HANDLER_DIANBO_SDK_PAY;

					Bundle b = new Bundle();
					// On success the message argument carries the order id.
					b.putString("orderId", message);
					b.putString("orderType", buyType);
					b.putString("productId", productId);

					if (buyType.equals("1")) {
						// For buyType 1 productId is replaced by bossid from the callback, while
						// productCode below keeps the productId from data.
						b.putString("productId", bossid);
					}
					b.putString("productCode", productId);

					b.putString("paycode", paycode);
					b.putString("price", priceS);
					b.putInt("amount", amount);

					msg.setData(b);
					mHandler.sendMessage(msg);
				}
					break;

				case 2: {
					String message2 = "获取订单失败！提示：" + message;
					Toast.makeText(mContext, message2, Toast.LENGTH_SHORT).show();
				}
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * Takes the same five-field format as pay, but uses price from data unchanged and pays by
	 * loading a URL into the WebView once the user has entered a mobile number.
	 */
	@JavascriptInterface
	public void wappay(String data) {

		String[] p = null;

		if (data == null)
			return;

		logger.debug(data);

		p = data.split("\\|");

		final String buyType = p[0];
		final String paycode = p[1];
		final int amount = Integer.parseInt(p[2]);
		final String price = p[3];
		final String productId = p[4];

		// _pc is paycode when buyType is 0 and productId otherwise; it becomes the product
		// argument of the pay URL.
		final String _pc = buyType.equals("0") ? paycode : p[4];

		final RightsRestrict rightsRestrict = new RightsRestrict(mContext);

		final String _p = _pc;

		mContext.runOnUiThread(new Runnable() {
			public void run() {
				dialogForMobile(new OnClickListener() {
					@Override
					public void onClick(View ev) {
						EditText et1 = (EditText) mDialog.getHolderView().findViewById(R.id.dialogplus_form_edittext1);
						final String mobile = et1.getText().toString().trim();

						// Anything other than exactly 11 characters after trimming is rejected
						// with a toast, and the dialog stays open.
						if (mobile.equals("") || mobile.length() != 11) {
							Toast.makeText(mContext, "请输入您的手机号", Toast.LENGTH_SHORT).show();
							return;
						}

						// createOrder runs on a background thread; onPostExecute runs on the main
						// thread, where the dialog, WebView and Handler are touched.
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... params) {

								OrderService os = new OrderService();
								String transactionId = null;

								try {
									transactionId = os.createOrder();
									logger.debug("transactionId: " + transactionId);

								} catch (Exception e) {
									// An exception is logged and yields null, which onPostExecute
									// treats as failure, leaving the dialog open.
									logger.error("订单请求异常", e);
								}

								return transactionId;
							}

							@Override
							protected void onPostExecute(String res) {
								if ((res != null) && (!res.equals(""))) {
									// If the dialog was cancelled meanwhile, the order result is
									// dropped without being recorded or paid.
									if (mDialog == null)
										return;
									mDialog.dismiss();
									mDialog = null;

									// the ordered rights are valid for one year
									Date dtBegin = new Date();
									Date dtEnd = DateTimeUtil.offsetDay(dtBegin, 365);
									// The order is recorded before the page navigates, with begin
									// and end times formatted by DateTimeUtil.
									rightsRestrict.prepareOrder(paycode, buyType, res, amount, DateTimeUtil.getLongFormat(dtBegin), DateTimeUtil.getLongFormat(dtEnd));

									// buyType is parsed to int here, so a non-numeric buyType
									// throws after the order and its record already exist.
									String url = AESUtil.toWapPayUrl(res, "YOUR_CHANNEL_ID", mobile, _p, paycode, Integer.parseInt(buyType));
									mWebView.loadUrl(url);

									Message msg = new Message();

									Bundle b = new Bundle();
									// what 6 marks a wap-pay order, which carries transactionId
									// where pay sends orderId.
									msg.what = 6;
									b.putString("transactionId", res);
									b.putString("orderType", buyType);
									b.putString("productId", productId);

									if (buyType.equals("1")) {
										b.putString("productId", productId);
									}
									b.putString("productCode", productId);

									b.putString("paycode", paycode);
									b.putString("price", price);
									b.putInt("amount", amount);

									msg.setData(b);
									mHandler.sendMessage(msg);

								}
							}
						}.execute();
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDialog == null)
							return;
						mDialog.dismiss();
						mDialog = null;
					}
				});
			}
		});

	}

	/**
	 * Opens the URL with ACTION_VIEW; startActivity throws ActivityNotFoundException if nothing
	 * can handle it.
	 */
	@JavascriptInterface
	public void onWapRegion(String url) {
		Intent intent = new Intent();
		intent.setData(Uri.parse(url));
		intent.setAction(Intent.ACTION_VIEW);
		mContext.startActivity(intent);
	}

	/**
	 * With a stored mobile, builds a member URL from it, the IMEI and stored member params and
	 * opens it; otherwise asks for a number, stores it and calls itself again.
	 */
	@JavascriptInterface
	public void onJumpMiguH5() {

		final RightsRestrict restrict = new RightsRestrict(mContext);
		final String mobile = restrict.getMobile();
		if ((mobile != null) && (!mobile.equals(""))) {
			// The stored mobile is cleared before use, so the next jump asks for the number again;
			// the value already read is still used below.
			new RightsRestrict(mContext).setMobile("");
			String imei = restrict.getIMEI();
			String productCode = restrict.getMemberParams("product_code");

			String watchNum = restrict.getMemberParams("watch_num");
			String url = AESUtil.toMemberUrl(mobile, imei, "YOUR_CP_ID", false, watchNum, productCode);

			Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			intent.setAction(Intent.ACTION_VIEW);
			mContext.startActivity(intent);
		} else {
			// ask for the mobile number first, then retry
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					dialogForMobile(new OnClickListener() {
						@Override
						public void onClick(View ev) {
							if (mDialog == null)
								return;
							EditText et1 = (EditText) mDialog.getHolderView().findViewById(R.id.dialogplus_form_edittext1);
							String mobile = et1.getText().toString().trim();
							if (mobile.equals("") || mobile.length() != 11) {
								Toast.makeText(mContext, "请输入您的手机号", Toast.LENGTH_SHORT).show();
							} else {
								new RightsRestrict(mContext).setMobile(mobile);
								mDialog.dismiss();
								mDialog = null;

								// The number was just stored, so this second call takes the first
								// branch.
								onJumpMiguH5();

							}
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mDialog == null)
								return;
							mDialog.dismiss();
							mDialog = null;
						}
					});
				}
			});

		}
	}

	@JavascriptInterface
	public void onJumpMiguBanner(String url) {
		Intent intent = new Intent();
		intent.setData(Uri.parse(url));
		intent.setAction(Intent.ACTION_VIEW);
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public void onJumpMiguQQ() {
		// Opens a fixed APK download URL through ACTION_VIEW, leaving the download to whichever
		// app handles it.
		String url = "http://203.0.113.13/attach/MiguQuanQuan_700005769.apk";
		Intent intent = new Intent();
		intent.setData(Uri.parse(url));
		intent.setAction(Intent.ACTION_VIEW);
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public void onJumpMiguVideo() {
		String url = "http://apk.miguvideo.com/apk/MiguVideo-miguqq0woaidongman.apk";
		Intent intent = new Intent();
		intent.setData(Uri.parse(url));
		intent.setAction(Intent.ACTION_VIEW);
		mContext.startActivity(intent);
	}

	/**
	 * Lets the page ask whether a promotion of this type is pending before it offers commitInc.
	 */
	@JavascriptInterface
	public boolean isWaitForCommitInc(String type) {
		RightsRestrict rightsRestrict = new RightsRestrict(mContext);
		return rightsRestrict.isWaitForCommitInc(type);
	}

	@JavascriptInterface
	public void commitInc(String type) {
		RightsRestrict rightsRestrict = new RightsRestrict(mContext);

		// The pending check comes first, so a repeated call shows the toast instead of committing
		// twice.
		if (!rightsRestrict.isWaitForCommitInc(type)) {
			Toast.makeText(mContext, "您未有促销权益可领取，可通过购买获取更多权益！", Toast.LENGTH_SHORT).show();
			return;
		}

		rightsRestrict.commitInc(type);

		Toast.makeText(mContext, "恭喜您，已成功领取促销权益！", Toast.LENGTH_SHORT).show();

		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reloaded on the main thread so the page shows the updated rights.
				mWebView.reload();
			}
		});

	}

	/**
	 * Has no effect; the page can call it without error.
	 */
	@JavascriptInterface
	public void close() {
	}

	@JavascriptInterface
	public void clearCache() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passing true also removes the disk cache, not only the in-memory one.
				mWebView.clearCache(true);
			}
		});
	}

	/**
	 * Must run on the main thread; builds and shows the centred form dialog, replaces any earlier
	 * mDialog reference, then binds the footer OK and cancel buttons to the given listeners,
	 * looking up the views after show().
	 */
	protected void dialogForMobile(OnClickListener onClickListener, OnClickListener onClickListenerCancel) {
		mDialog = DialogPlus.newDialog(mContext)
				.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT).setContentHolder(new ViewHolder(R.layout.dialogplus_form)).setHeader(R.layout.dialogplus_header).setFooter(R.layout.dialogplus_footer).setGravity(Gravity.CENTER).setExpanded(false)
				.create();

		mDialog.show();

		TextView titleTv = (TextView) mDialog.getHeaderView().findViewById(R.id.dialogplus_header_title);
		titleTv.setText("提示框");

		mDialog.getFooterView().findViewById(R.id.dialogplus_footer_button_cancel).setOnClickListener(onClickListenerCancel);

		mDialog.getFooterView().findViewById(R.id.dialogplus_footer_button_ok).setOnClickListener(onClickListener);

	}
}
