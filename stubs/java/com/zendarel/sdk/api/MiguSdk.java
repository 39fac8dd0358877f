// Stand-in for the carrier billing SDK (the real SDK cannot be had). It bills nothing: getOrderId
// hands out a fresh order id, and every pay answers unpaid (resultCode 2, statusCode "2002",
// message "支付失败"). Callbacks come on the main thread, as the SDK's would.
package com.zendarel.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

public class MiguSdk {
	public static final int RESULT_OK = 1, RESULT_FAILED = 2, RESULT_CANCELLED = 3;
	public static final String STATUS_UNPAID = "2002", MESSAGE_UNPAID = "支付失败";

	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());

	public static void initializeApp(Activity activity, Object listener) {
	}

	public static void exitApp(Context context) {
	}

	/** Answers RESULT_OK with a fresh order id as the message and the bean's appId as bossid. */
	public static void getOrderId(Context context, final OrderIdBean bean, String s1, String s2, final OrderIdCallBack.IOrderIdCallback cb) {
		final String orderId = "MG" + SEQ.incrementAndGet();
		post(new Runnable() {
			public void run() {
				cb.onResult(RESULT_OK, "0", orderId, bean.appId);
			}
		});
	}

	/** Pay on demand: always unpaid. */
	public static void pay(Activity activity, String orderId, String paycode, String price, String platformCode, String s1, String s2, PayCallBack.IPayCallback cb) {
		unpaid(cb);
	}

	/** Monthly pay: always unpaid. */
	public static void pay(Activity activity, PayBean bean, String s1, String s2, PayCallBack.IPayCallback cb) {
		unpaid(cb);
	}

	private static void unpaid(final PayCallBack.IPayCallback cb) {
		post(new Runnable() {
			public void run() {
				cb.onResult(RESULT_FAILED, STATUS_UNPAID, MESSAGE_UNPAID);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
