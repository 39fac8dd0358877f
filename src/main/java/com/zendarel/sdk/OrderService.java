package com.zendarel.sdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalmerio.utils.GlobalDefine;
import com.zendarel.sdk.http.HttpParameter;
import com.zendarel.sdk.http.HttpResp;
import com.zendarel.sdk.http.HttpUrlConn4Util;

import java.io.IOException;

/** The wap-pay orders at the pay server (GlobalDefine.weburl + "pay/..."). */
public class OrderService {
	private HttpUrlConn4Util http = new HttpUrlConn4Util();

	/** Creates an order; returns its transactionId. */
	public String createOrder() throws Exception {
		return body(http.doPost(GlobalDefine.weburl + "pay/createOrder", new HttpParameter(), "UTF-8")).get("transactionId").getAsString();
	}

	/** The order's state: resultCode and result (the paid order as JSON text, or "null"). */
	public JsonObject getOrder(String transactionId, String orderId) throws Exception {
		HttpParameter params = new HttpParameter().addParameter("transactionId", transactionId);
		if (orderId != null) params.addParameter("orderId", orderId);
		return body(http.doGet(GlobalDefine.weburl + "pay/getOrder", params, "UTF-8"));
	}

	private static JsonObject body(HttpResp resp) throws IOException {
		if (resp == null || resp.getStatusCode() != 200) throw new IOException("pay server: " + (resp == null ? "no answer" : resp.getStatusCode()));
		return JsonParser.parseString(resp.getString()).getAsJsonObject();
	}
}
