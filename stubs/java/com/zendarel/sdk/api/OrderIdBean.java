// Stand-in for the carrier billing SDK's order-id request (the real SDK cannot be had).
package com.zendarel.sdk.api;

public class OrderIdBean {
	String orderType, appId, channelId, paycode, payType, operType, cpId;

	public void setOrderType(String v) { orderType = v; }
	public void setAppId(String v) { appId = v; }
	public void setChannelId(String v) { channelId = v; }
	public void setPaycode(String v) { paycode = v; }
	public void setPayType(String v) { payType = v; }
	public void setOperType(String v) { operType = v; }
	public void setCpId(String v) { cpId = v; }
}
