// Stand-in for the carrier billing SDK's monthly-pay request (the real SDK cannot be had).
package com.zendarel.sdk.api;

public class PayBean {
	String productId, cpId, channelId, fee, orderId, spCode, operType, reservedParam2, platfromCode;
	boolean syn;

	public void setProductId(String v) { productId = v; }
	public void setCpId(String v) { cpId = v; }
	public void setChannelId(String v) { channelId = v; }
	public void setFee(String v) { fee = v; }
	public void setOrderId(String v) { orderId = v; }
	public void setSpCode(String v) { spCode = v; }
	public void setOperType(String v) { operType = v; }
	public void setSyn(boolean v) { syn = v; }
	public void setReservedParam2(String v) { reservedParam2 = v; }
	public void setPlatfromCode(String v) { platfromCode = v; }
}
