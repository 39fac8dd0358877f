package com.jalmerio.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.jalmerio.activity.VIPzfActivity;
import com.jalmerio.activity.ZJzfActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands its pay result to this screen. errCode 0 (paid), -1 (failed) or -2 (cancelled)
 * goes to methodB of the pay screen that is open, then this screen closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			// Each pay screen keeps itself in its static instance from onCreate.
			String errCode = String.valueOf(resp.errCode);
			if (ZJzfActivity.instance != null && !ZJzfActivity.instance.isFinishing()) {
				ZJzfActivity.methodB(errCode);
			} else if (VIPzfActivity.instance != null && !VIPzfActivity.instance.isFinishing()) {
				VIPzfActivity.methodB(errCode);
			}
		}
		finish();
	}
}
