// Stand-in for the carrier billing SDK's order-id callback (the real SDK cannot be had).
package com.zendarel.sdk.api;

public class OrderIdCallBack {
	public interface IOrderIdCallback {
		/** resultCode 1 got an order (message is the order id), 2 failed. */
		void onResult(int resultCode, String statusCode, String message, String bossid);
	}
}
