package com.zendarel.sdk.http;

import java.nio.charset.StandardCharsets;

/** An answer's status code and body (the body only for a 200). */
public class HttpResp {
	private int statusCode;
	private byte[] bytes;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The body as UTF-8 text, or null when there is none. */
	public String getString() {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
