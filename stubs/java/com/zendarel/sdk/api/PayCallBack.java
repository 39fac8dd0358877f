// Stand-in for the carrier billing SDK's pay callback (the real SDK cannot be had).
package com.zendarel.sdk.api;

public class PayCallBack {
	public interface IPayCallback {
		/** resultCode 1 paid, 2 failed, 3 cancelled; statusCode the SDK's code; message its text. */
		void onResult(int resultCode, String statusCode, String message);
	}
}
